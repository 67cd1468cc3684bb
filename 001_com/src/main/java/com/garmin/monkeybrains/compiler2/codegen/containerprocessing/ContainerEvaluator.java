/*
 * Follows the compile-time contents of registers and of the containers built in IR (byte arrays,
 * arrays and dictionaries), so callers can learn what constant value a register or container
 * holds. Callers pass nodes to evaluate in order. FileInfo nodes set the location used for errors.
 * RegisterAssignment nodes update three maps: register values, container values, and the creation
 * register each container comes from. A creation with a known size starts a tracked container, and
 * an element write with a known index and value updates it or reports a type, range or bounds
 * error to the CompilerContext. DUP carries the creation link along, and anything not followed
 * becomes UnknownValue.UNKNOWN.
 */
package com.garmin.monkeybrains.compiler2.codegen.containerprocessing;

import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.assignment.ArrayAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.TypeCast;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;
import com.garmin.monkeybrains.compiler2.ir.values.ArrayValue;
import com.garmin.monkeybrains.compiler2.ir.values.ByteArrayValue;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.DictionaryValue;
import com.garmin.monkeybrains.compiler2.ir.values.NullValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveDataValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.values.UnknownValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContainerEvaluator {
	private final CompilerContext mContext;
	/**
	 * Latest value assigned to each register; a register that is absent reads as UNKNOWN.
	 */
	private final Map<RegisterValue, PrimitiveValue> mRegisterMap;
	/**
	 * Container value each register holds after a creation or element write.
	 */
	private final Map<RegisterValue, PrimitiveValue> mContainerMap;
	/**
	 * Links a register to the register whose Creation made its container; a creation register maps
	 * to itself.
	 */
	private final Map<RegisterValue, RegisterValue> mCreationMap;
	/**
	 * Creation registers whose container has taken at least one successful element write.
	 */
	private final Set<RegisterValue> mCreationEvaluatedSet;
	/**
	 * Latest FileInfo seen; it stays null until one arrives and is passed as-is to addError.
	 */
	private FileInfo mErrorInfo;
	
	public static NamespaceId getTypeName( PrimitiveValue val ) {
		return TypeUtils.getTypeFromValue(val);
	}
	
	/**
	 * The error text is a format string with one %s, filled with the type name of the offending
	 * value.
	 */
	public static void addTypeError( CompilerContext context, FileInfo errorInfo, String error, PrimitiveValue value ) {
		String message = String.format(
				error,
				getTypeName(value) );
		context.addError(errorInfo, message);
	}
	
	public static void addValueError( CompilerContext context, FileInfo errorInfo, String error, String value ) {
		String message = String.format(
				error,
				value );
		context.addError(errorInfo, message);
	}

	public ContainerEvaluator(CompilerContext context) {
		mContext = context;
		mRegisterMap = new HashMap<RegisterValue, PrimitiveValue>();
		mContainerMap = new HashMap<RegisterValue, PrimitiveValue>();
		mCreationMap = new HashMap<RegisterValue, RegisterValue>();
		mCreationEvaluatedSet = new HashSet<RegisterValue>();
	}
	
	/**
	 * Nodes other than register assignments and FileInfo do not change any state.
	 */
	public void evaluate( BaseNode node ) {
		if( node instanceof RegisterAssignment ) {
			evaluateRegisterAssignment( (RegisterAssignment)node );
		} else if( node instanceof FileInfo ) {
			mErrorInfo = (FileInfo)node;
		}
	}
	
	public PrimitiveValue getRegister( RegisterValue reg ) {
		if( mRegisterMap.containsKey(reg) ) {
			return mRegisterMap.get(reg);
		}
		return UnknownValue.UNKNOWN;
	}
	
	public void setRegister( RegisterValue reg, PrimitiveValue value ) {
		mRegisterMap.put(reg, value);
	}
	
	public PrimitiveValue getContainer( RegisterValue reg ) {
		if( mContainerMap.containsKey(reg) ) {
			return mContainerMap.get(reg);
		}
		return UnknownValue.UNKNOWN;
	}
	
	/**
	 * Returns null when the register has no creation link.
	 */
	public RegisterValue getCreator( RegisterValue reg ) {
		if( mCreationMap.containsKey(reg) ) {
			return mCreationMap.get(reg);
		}
		return null;
	}
	
	public boolean isCreatorEvaluated( RegisterValue reg ) {
		return mCreationEvaluatedSet.contains(reg);
	}
	
	/**
	 * Every assignment overwrites the register value, with UNKNOWN for operations that are not
	 * handled, so a stale value never survives reassignment.
	 */
	private void evaluateRegisterAssignment( RegisterAssignment node ) {
		RegisterValue register = node.getResult();
		PrimitiveValue result = UnknownValue.UNKNOWN;
		BaseNode op = node.getOperation();
		if( op instanceof PrimitiveValue  ) {
			result = (PrimitiveValue)op;
		} else if( op instanceof Creation ) {
			result = evaluateCreation( (Creation)op, register );
			// A creation always records its container value, even when it is UNKNOWN.
			mContainerMap.put(register, result);
		} else if( op instanceof ArrayAssignment ) {
			result = evaluateArrayAssignment( (ArrayAssignment)op, register );
			// Only a write that was applied updates the container map and marks its creation
			// register as evaluated.
			if( !(result instanceof UnknownValue) ) {
				mContainerMap.put(register, result);
				if( mCreationMap.containsKey(register) ) {
					mCreationEvaluatedSet.add( mCreationMap.get(register) );
				}
			}
		} else if( op instanceof TypeCast ) {
			result = evaluateTypeCast( (TypeCast)op );
		} else if( op instanceof StackOperation ) {
			result = evaluateStackOperation( (StackOperation)op, register );
		}
		setRegister( register, result );
	}
	
	/**
	 * A prebuilt container value is used directly. Otherwise the size must be a positive Integer
	 * literal, or no container is tracked and no creation link is set. Example: NEWA with 3 gives
	 * [null, null, null], and NEWBA with 4 gives four zero bytes. For NEWD the size only gates
	 * creation, and the dictionary starts empty.
	 */
	private PrimitiveValue evaluateCreation( Creation node, RegisterValue register ) {
		PrimitiveValue containerValue = node.getContainerValue();
		if ( containerValue != null ) {
			mCreationMap.put(register, register);
			return containerValue;
		}
		
		int size = 0;
		PrimitiveValue v = node.getArgument();
		if( v instanceof NumberValue ) {
			Number n = ((NumberValue)v).getValue();
			if( n instanceof Integer ) {
				size = ((Integer)n);
			}
		}
		if( size > 0 ) {
			switch( node.getCreationType() ) {
				case NEWBA:
					mCreationMap.put(register, register);
					byte[] byteArray = new byte[size]; // initialised to 0s
					return new ByteArrayValue( byteArray );
				case NEWA:
					mCreationMap.put(register, register);
					List<Object> array = new ArrayList<Object>( Collections.nCopies(size, null)); // to be filled with nulls
					return new ArrayValue(array);
				case NEWD:
					mCreationMap.put(register, register);
					Map<Object,Object> hash = new HashMap<Object, Object>();
					return new DictionaryValue(hash);
				default:
					break;
			}
		}
		return UnknownValue.UNKNOWN;
	}
	
	/**
	 * The tracked value of the object register picks the path. The method returns the updated
	 * container only when the write was applied, and UNKNOWN otherwise, including after a reported
	 * error.
	 */
	private PrimitiveValue evaluateArrayAssignment( ArrayAssignment node, RegisterValue register ) {
		
		RegisterValue o = node.getObject();
		PrimitiveValue i = node.getIndex();
		PrimitiveValue v = node.getValue();
		
		PrimitiveValue object = getRegister( o );
		
		boolean isByteArray = ( object instanceof ByteArrayValue );
		boolean isArray = ( object instanceof ArrayValue );
		boolean isDictionary = ( object instanceof DictionaryValue );
		if( isByteArray || isArray ) {
			// The element-write result inherits its object's creation link, so the link follows a
			// chain of writes back to the creation.
			if( mCreationMap.containsKey(o) ) {
				// we would want to return the creation register for array values and byte array values
				mCreationMap.put(register, mCreationMap.get(o));
			}
			int index = -1;
			PrimitiveValue value = null;
			// On this path the index must be a NumberValue literal and the value a register; a
			// non-Integer index leaves index at -1, so nothing is written.
			if( i instanceof NumberValue && v instanceof RegisterValue ) {
				Number n = ((NumberValue)i).getValue();
				if( n instanceof Integer ) {
					index = ((Integer)n);
				}
				value = getRegister( (RegisterValue)v );
				
				// Only data values or NullValue can be written; anything else counts as unknown.
				if( ! ( value instanceof PrimitiveDataValue || value instanceof NullValue ) ) {
					value = null;
				}
			}
			
			if( index >= 0 && value != null ) {
				if( isByteArray ) {
					// Can only be a number or char
					boolean typeError = false;
					int byteValue = 0;
					byte[] byteArray = ((ByteArrayValue)object).getValue();
					// Integer numbers are accepted as they are, and characters are converted to
					// their char code; other values are type errors.
					if( value instanceof NumberValue ) {
						Number number = ((NumberValue)value).getValue();
						if( number instanceof Integer ) {
							byteValue = ((Integer)number);
						}
						else {
							typeError = true;
						}
					} else if( value instanceof CharacterValue ) {
						byteValue = ((CharacterValue)value).getValue().charValue();
					}
					else {
						typeError = true;
					}
					
					String message;
					if( typeError ) {
						message = "Byte array instantiated with type '%s'.";
						addTypeError( mContext, mErrorInfo, message, value );
						return UnknownValue.UNKNOWN;
					}
					// Example: 200 passes and is stored as (byte)200, which is -56, while 256 or
					// -129 is rejected.
					if( (byteValue < -128) || (byteValue > 255) ) {
						message = "Byte array instantiated with value '%s', which is not >= -128 and <= 255.";
						addValueError( mContext, mErrorInfo, message, Integer.toString(byteValue) );
						return UnknownValue.UNKNOWN;
					}
					// The bounds check comes after the type and range checks; a negative index
					// never reaches this point.
					if( index >= byteArray.length ) {
						message = "Array index '%s' is out of bounds.";
						addValueError( mContext, mErrorInfo, message, Integer.toString(index) );
						return UnknownValue.UNKNOWN;
					}
					byteArray[index] = (byte)byteValue;
					return new ByteArrayValue( byteArray );
				}
				else {
					// Can get any PrimitiveDataValue
					Object arrayValue = null;
					List<Object> array = ((ArrayValue)object).getValue();
					// A NullValue is stored as Java null.
					if( value instanceof PrimitiveDataValue ) {
						arrayValue = ((PrimitiveDataValue)value).getValue();
					}
					if( index >= array.size() ) {
						addValueError( mContext, mErrorInfo, "Array index '%s' is out of bounds.", Integer.toString(index) );
						return UnknownValue.UNKNOWN;
					}
					array.set( index, arrayValue );
					return new ArrayValue( array );
				}
			} else {
				// When the write cannot be followed, the register still holds the unchanged
				// container, so later lookups through it find the container.
				mContainerMap.put(register, object);
			}
			
		} else if( isDictionary ) {
			// Unlike arrays, a dictionary key must be a register whose value is known, not a
			// literal.
			if( mCreationMap.containsKey(o) ) {
				mCreationMap.put(register, mCreationMap.get(o));
			}
			PrimitiveValue index = null;
			PrimitiveValue value = null;
			// Can get any PrimitiveDataValue for key and value, value can also be NullValue
			
			if ( i instanceof RegisterValue && v instanceof RegisterValue ) {
				index = getRegister( (RegisterValue)i );
				if( ! ( index instanceof PrimitiveDataValue ) ) {
					index = null;
				}
	
				value = getRegister( (RegisterValue)v );
				
				if( ! ( value instanceof PrimitiveDataValue || value instanceof NullValue ) ) {
					value = null;
				}
			}
			
			if( index != null && value != null ) {
				Object hashKey = null; 
				Object hashValue = null;
				Map<Object, Object> hash = ((DictionaryValue)object).getValue();
				hashKey = ((PrimitiveDataValue)index).getValue();
				// A NullValue value is stored as a null map value.
				if( value instanceof PrimitiveDataValue ) {
					hashValue = ((PrimitiveDataValue)value).getValue();
				}
				hash.put( hashKey, hashValue );
				return new DictionaryValue( hash );
			}
			else if( index != null ) {
				// Key known but value unknown: the key is stored with a null value, and the method
				// still returns UNKNOWN.
				Object hashKey = null;
				Object hashValue = null;
				Map<Object, Object> hash = ((DictionaryValue)object).getValue();
				hashKey = ((PrimitiveDataValue)index).getValue();
				hash.put( hashKey, hashValue );
				object = new DictionaryValue( hash );
			}
			// Reached whenever the dictionary write is not fully known, so the register keeps the
			// dictionary as it now stands.
			mContainerMap.put(register, object);
		}
		// Also reached when the object is not a tracked container, so nothing is written.
		return UnknownValue.UNKNOWN;
	}
	
	private PrimitiveValue evaluateTypeCast( TypeCast node ) {
		// A cast does not change the value; it only resolves its operand.
		return getArgument( node.getValue() );
	}
	
	/**
	 * DUP copies both the value and the creation link of its argument; other stack operations give
	 * UNKNOWN.
	 */
	private PrimitiveValue evaluateStackOperation( StackOperation node, RegisterValue register ) {
		switch( node.getOperation() ) {
			case DUP:
				if( mCreationMap.containsKey(node.getArgument()) ) {
					mCreationMap.put(register, mCreationMap.get(node.getArgument()));
				}
				return getRegister( node.getArgument() );
			default:
				return UnknownValue.UNKNOWN;
		}
	}
	
	/**
	 * Data literals and symbols are their own value, registers are looked up, and anything else is
	 * unknown.
	 */
	private PrimitiveValue getArgument( PrimitiveValue value ) {
		if( value instanceof PrimitiveDataValue || value instanceof SymbolValue ) {
			return value;
		} else if( value instanceof RegisterValue) {
			return getRegister( (RegisterValue)value );
		} else {
			return UnknownValue.UNKNOWN;
		}
	}

}
