package com.garmin.monkeybrains.compiler2.optimizer.optimizations;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.assignment.ObjectMemberAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.expressions.LocalAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ModuleAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.expressions.TypeCast;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.ArrayRegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveDataValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.TypeCastExpression;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.optimizer.QuietCompilerContext;
import com.garmin.monkeybrains.compiler2.optimizer.StylesArray;
import com.garmin.monkeybrains.compiler2.optimizer.Utils;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This optimization finds lexically-used only constants in constructors or local static variables.  For example:
 * 
 * <pre>
 * const MY_CONST_0 = 0 as Lang.Number; // lexically-used only
 * const MY_CONST_1 = MY_CONST_0 + 1; // lexically-used only
 * const MY_CONST_2 = MY_CONST_1 + 1; // used at run-time; so save in constants array
 * </pre>
 * 
 * In the above case, the compiler will record MY_CONST_0 as a lexically-used only constant.  As such, it will remove the step initializing MY_CONST_0
 * to 0 as a Number.  Instead it will store the value of 0 directly in the program and do not store it in the constant array.  However, MY_CONST_1 uses
 * MY_CONST_0 at compile time.  As such, we remove the intermediate step of 'MY_CONST_1 = MY_CONST_0 + 1' and replace it with 'MY_CONST_1 = 1'.  Finally,
 * as MY_CONST_2 is generated at run-time, we can't lexically-evaluate it.  Therefore, we evaluate its value at run-time and store the value in the
 * constants array.
 */
public class LexicalOnlyConstants implements Optimization {

	private static final String OPTIMIZATION_ID = Optimizer.OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS.getId();

	private static final String UNSUPPORTED_API_ERROR_FORMAT = 
			"Personality UI requires the removal of the Rez.Styles module. "
			+ "'%s' is not supported by device '%s'%s and the '%s' optimization could not be applied. "
			+ "Please update the style class or enable '--no-gen-styles' to remove Rez.Styles.";

	private Namespace mNamespace;
	private Device mDevice;
	private String mPartNumber;
	private ConnectIQVersion mDeviceVersion;

	private Map<RegisterValue, NamespaceId> mNamespaceMap;
	private Map<RegisterValue, NamespaceId> mClassDefinitions;
	private Map<RegisterValue, PrimitiveValue> mValueReferences;

	// following are passed-in to optimizer context
	private final HashSet<SymbolValue> mUnknownSymbols = new HashSet<SymbolValue>();
	private final HashSet<NamespaceId> mIncludedConstants = new HashSet<NamespaceId>();
	private final HashSet<String> mRezStylesModules = new HashSet<String>();

	@Override
	public boolean doOptimization(OptimizerContext context) {
		
		mNamespace = context.getNamespace();
		
		CompilerContext compilerContext = context.getCompilerContext();
		// Non-PRG builds also rewrite modules under Toybox; PRG builds leave every Toybox
		// namespace untouched in both passes.
		final boolean isApiBuild = compilerContext.getBuildType() != Compiler2.BuildType.PRG;
		mDevice = compilerContext.getDevice();
		mPartNumber = compilerContext.getPartNumber();
		
		if (mDevice != null) {
			mDeviceVersion = mDevice.getConnectIQVersion(mPartNumber);
		} else {
			mDeviceVersion = null;
		}

		// Order matters: the first pass stores folded initial values and styles arrays on the
		// Variabledefs, and the second pass reads them to inline constant reads in ordinary
		// functions.
		Set<NamespaceId> namespaces = mNamespace.getNamespaces();

		List<Classdef> staticClasses = new ArrayList<Classdef>();
		
		for (NamespaceId id : namespaces) {
			Type value = mNamespace.find(id);
			
			if ((isApiBuild || !id.startsWith(NamespaceId.TOYBOX)) 
					&& value instanceof Moduledef) {
				Moduledef moduledef = (Moduledef)value;
				for (Functiondef initializer : moduledef.getInitializers()) {
					processInitializer(context, initializer, moduledef);
				}

				if (value instanceof Classdef) {
					Classdef classdef = (Classdef)value;
					if (classdef.hasStatics()) {
						staticClasses.add(classdef);
						for (Functiondef initializer : classdef.getStatics().getInitializers()) {
							processInitializer(context, initializer, moduledef);
						}
					}
				}

			}
		}

		// In the second pass process all other functiondefs
		for (NamespaceId id : namespaces) {
			Type type = mNamespace.find(id);

			if ((isApiBuild || !id.startsWith(NamespaceId.TOYBOX)) 
					&& type instanceof Moduledef) {
				Moduledef moduledef = (Moduledef)type;
				
				for (String name : moduledef.getMemberNames()) {
					Valuedef value = moduledef.getMember(name);
					if (value instanceof Functiondef) {
						processFunction(context, ((Functiondef)value), moduledef);
					}
				}
				
			}
		}

		// Remove any now-empty statics classes
		for (Classdef classdef : staticClasses) {
			Moduledef statics = classdef.getStatics();
			boolean isStaticEmpty = true;
			for (String member : statics.getMemberNames()) {
				Valuedef v = classdef.getMember(member);
				if (v instanceof Variabledef) {
					Variabledef variabledef = ((Variabledef)v);
					if (variabledef.getInitialValue() != null) {
						// A member stays in the program if it is not const, its name was ever
						// unresolved (matched by name only), it was marked for inclusion, or its
						// properties forbid removal.
						boolean write = 
								   !variabledef.isConstVal()
								|| mUnknownSymbols.contains(new SymbolValue(member))
								|| mIncludedConstants.contains(variabledef.getId())
								|| !PropertiesHandler.removeLexicalOnlyConstant(variabledef.getProperties());

						if (!write) {
							// this value is not written, keep checking
							continue;
						}
					} 
				}
				// Any member that is not a Variabledef, has no initial value, or must be written
				// keeps the statics module.
				isStaticEmpty = false;
				break;
			}

			if (isStaticEmpty) {
				classdef.removeStatics();
			}
		}
		
		// inform optimizer of values we can't lexically determine
		context.setUnknownSymbols(mUnknownSymbols);
		// maintain list of constants we can't lexically determine
		context.setIncludedConstants(mIncludedConstants);
		// inform the optimizer of Rez.Styles module uses
		context.setRezStylesModules(mRezStylesModules);

		return true;
	}

	/**
	 * Folds constant reads and module or class member initializations in an initializer. When a
	 * member is set from a value that evaluates to primitive data, that value becomes the member's
	 * initial value and its statement is dropped.
	 */
	private void processInitializer(OptimizerContext context, Functiondef functiondef, Moduledef moduledef) {

		CompilerContext compilerContext = context.getCompilerContext();
		Function function = functiondef.getFunction();
		final List<BaseNode> oldOps = function.getOperations();
		List<BaseNode> newOps = new LinkedList<BaseNode>();
		boolean modified = false;
		
		// get file location for later use
		Properties props = functiondef.getProperties();
		// parseInt throws NumberFormatException if @line is present but not numeric; the "-1"
		// default only covers a missing property.
		String file = props.getProperty("@file", "Unknown");
		String line = props.getProperty("@line", "-1");
		FileInfo errorInfo = new FileInfo(file, Integer.parseInt(line));

		boolean isClass = moduledef instanceof Classdef;
		compilerContext.logFunctiondef(functiondef, isClass);

		ExpressionEvaluator evaluator = new ExpressionEvaluator(new QuietCompilerContext(compilerContext));

		NamespaceId parentId = moduledef.getId();
		boolean isStatic = functiondef.isStatic();
		// Starting index for registers used when a stored styles array is expanded inline; it
		// moves after each expansion.
		int arrayRegIndex = function.getArrayRegisterIndex();
		boolean isRezStyles = context.isRezStylesModule(parentId);

		// Register maps are per function, since registers are function-local; the fields are reset
		// for each initializer and function.
		mNamespaceMap = new HashMap<RegisterValue, NamespaceId>();
		mClassDefinitions = new HashMap<RegisterValue, NamespaceId>();
		mValueReferences = new HashMap<RegisterValue, PrimitiveValue>();
		Set<RegisterValue> selfRegisters = new HashSet<RegisterValue>();

		// Single forward pass: the maps describe only the assignments seen so far in this
		// function.
		for (int pc = 0; pc < oldOps.size(); ++pc) {
			BaseNode op = oldOps.get(pc);

			// try to evaluate value if it is immediate
			evaluator.evaluate(op);
			
			// The latest FileInfo marks the start of the current statement. It is also copied into
			// newOps, so lastIndexOf finds it later and truncating there drops the whole
			// statement.
			if (op instanceof FileInfo) {
				errorInfo = (FileInfo)op;
				
			} else if (op instanceof RegisterAssignment) {
				RegisterAssignment assign = (RegisterAssignment)op;
				RegisterValue reg = assign.getResult();
				BaseNode regOp = assign.getOperation();

				// Registers holding literal values are passed to lookupSymbol.
				if (regOp instanceof PrimitiveValue) {
					// this register is set to a value, this might be blocking
					mValueReferences.put(reg, (PrimitiveValue)regOp);
				}

				if (regOp instanceof ObjectMemberAccess) {
					
					ObjectMemberAccess access = (ObjectMemberAccess)regOp;
					RegisterValue object = access.getObject();
					PrimitiveValue pv = access.getSymbol();

					if (pv instanceof SymbolValue) {

						boolean unknownSymbol = true;
						SymbolValue symbolValue = (SymbolValue)pv;
						// The last argument is true when the object register is not known to hold
						// a class definition.
						Namespace.SymbolLookupResult lookupResult = 
								Utils.lookupSymbol(mNamespace, mNamespaceMap, mValueReferences, selfRegisters,
														  symbolValue, object, parentId, isStatic, 
														  !mClassDefinitions.containsKey(object));

						// Only an unambiguous match is resolved; no match or several matches leave
						// the symbol unknown.
						if (lookupResult != null && lookupResult.hasSingleResult()) {
							
							Type symbolType = (Type)lookupResult.getTypes().get(0);
							unknownSymbol = false;

							// Records which module or class the register refers to, so later
							// member accesses through it can be resolved.
							if (symbolType instanceof Moduledef) {

								NamespaceId id = symbolType.getId();
								if (symbolType instanceof Classdef) {
									mClassDefinitions.put(reg, id);
								}

								mNamespaceMap.put(reg, id);

							} else if (symbolType instanceof Variabledef) {

								Variabledef variabledef = (Variabledef)symbolType;
								NamespaceId variableId = variabledef.getId();
								
								props = (variabledef).getProperties();
								if (variabledef.isConstVal()) {
									PrimitiveValue constant = variabledef.getInitialValue(); // e.g. RED: FFFFFF
									// Inlined only when the constant has a primitive initial value
									// and its properties allow removal.
									boolean remove = PropertiesHandler.removeLexicalOnlyConstant(props);
									if (constant != null && remove) {

										// with Personality UI, we may find uses of unsupported API symbols here
										// in this case an informative error is written
										// this only applies while processing Rez.Styles (isRezStyles)
										boolean isApi = variableId.startsWith(NamespaceId.TOYBOX);
										boolean isUnsupportedApi = PropertiesHandler.isSdkExcluded(props, mDeviceVersion, null);
										// An unsupported Toybox constant is never inlined: the
										// run-time access stays, and an error is added only while
										// processing Rez.Styles.
										if (isApi && isUnsupportedApi) { 
											if (isApi && isUnsupportedApi && isRezStyles) {

												// add error message and do *not* remove op from op list
												ConnectIQVersion version = PropertiesHandler.getMinSdkAnnotation(Compiler2.BuildType.API, props);

												// The part number is named in the error only when
												// the worldwide part number does support the
												// required minimum version.
												boolean hasWWSupport = mDevice.getConnectIQVersion(mDevice.getWorldwidePartNumber()).greaterThanOrEqualTo(version);
												String partNumberStr = "";
												if (hasWWSupport && mPartNumber != null && !mPartNumber.isEmpty()) {
													partNumberStr = String.format(" with part number '%s'", mPartNumber);
												}

												String error = String.format(UNSUPPORTED_API_ERROR_FORMAT, 
														variableId, 
														mDevice.getId(), 
														partNumberStr,
														OPTIMIZATION_ID);

												compilerContext.addError(errorInfo, error);

											}
											
										} else {
											// Seeding the evaluator lets later arithmetic fold.
											// For example, with MY_CONST_0 = 0, the expression
											// MY_CONST_0 + 1 evaluates to 1.
											evaluator.setRegister(reg, constant);
											
											// replace the operation to set the constant directly instead of referencing it at run-time
											op = new RegisterAssignment(reg, constant);
											
											modified = true;
										}
									} else {
										
										// Reached when there is no primitive initial value or
										// removal is not allowed; a stored styles array may still
										// be inlined.
										StylesArray initialArray = variabledef.getInitialArrayValue(); // e.g. RED: "FFFFFF"
										if (initialArray != null) {
											
											// replace the operation to set the constant directly instead of referencing it at run-time
											List<RegisterAssignment> arrayOps = initialArray.getArrayNodes(arrayRegIndex);
											
											// need the last op in case nested symbols are referenced
											RegisterAssignment last = arrayOps.remove(arrayOps.size()-1);
											op = new RegisterAssignment(reg, last.getOperation());
											
											// add other (leading) array ops to new function operations
											newOps.addAll(arrayOps);
											
											modified = true;
											
											RegisterValue lastVal = last.getResult();
											if (lastVal instanceof ArrayRegisterValue) {
												// Example: if the last array register has index 7,
												// the next expansion starts at index 6.
												arrayRegIndex = ((ArrayRegisterValue)lastVal).getIndex() - 1;
											}
											
										} else {
											// add to included constants so that this variabledef is included
											// in the generated program 
											mIncludedConstants.add(variableId);
										}
									}
								}
							}
						}

						// Unknown symbols are recorded by name only, so this also keeps any
						// same-named statics member written.
						if (unknownSymbol) {
							// this symbol is not knowable from a lexical standpoint
							mUnknownSymbols.add(symbolValue);
							
							// If we are indexing into Rez.Styles with a symbol we cannot lexically
							// determine, we should specifically mark Rez.Styles and its modules
							// as unknown symbols. THis can happen in layouts.
							NamespaceId objectId = mNamespaceMap.get(object);
							// Example: for an object in Rez.Styles.<module>, both that module's
							// last name and the last name of Rez.Styles are recorded.
							if (objectId != null) {
								if (objectId.getParent().equals(NamespaceId.REZ_STYLES)) {
									mRezStylesModules.add(objectId.getLastModule());
									mRezStylesModules.add(NamespaceId.REZ_STYLES.getLastModule());
								}
							}
							
						}

					} 
				} else if (regOp instanceof ModuleAccess) {
					ModuleAccess ma = (ModuleAccess)regOp;
					mNamespaceMap.put(reg,  ma.getModule());
					
				} else if (regOp instanceof LocalAccess){

					LocalAccess local = ((LocalAccess)regOp);
					RegisterValue r = local.getLocal();
					// A read of the self register is treated like Self.
					if (SELF_REGISTER.equals(r)) {
						mNamespaceMap.put(reg, parentId);
						selfRegisters.add(reg);
					}
					
				} else if (regOp instanceof Self){

					mNamespaceMap.put(reg, parentId);
					selfRegisters.add(reg);
					
				} else if (regOp instanceof TypeCast) {

					TypeCast cast = (TypeCast)regOp;
					if (cast.hasCastExpression()) {
						TypeCastExpression castExpr = cast.getCastExpression();
						PrimitiveValue v = cast.getValue();
						if (v != null && v instanceof RegisterValue) {
							RegisterValue pr = (RegisterValue)v;
							if (mNamespaceMap.containsKey(pr)) {

								Type parent = mNamespace.find(mNamespaceMap.get((RegisterValue)v));
								Set<Type> toProcess = new HashSet<Type>();

								// A poly type is split into its member types so that the cast
								// expression can narrow them.
								if (parent instanceof PolyType) {
									PolyType poly = (PolyType)parent;
									toProcess.addAll(poly.getTypes());
								} else {
									toProcess.add(parent);
								}

								Set<Type> exprResult = castExpr.process(toProcess, mNamespace);
								
								List<Type> types = new ArrayList<Type>();
								types.addAll(exprResult);
								// The register is mapped only if the cast narrows to exactly one
								// module or class.
								if (types.size() == 1) {
									Type t = types.get(0);
									if (t instanceof Moduledef) {
										mNamespaceMap.put(reg, t.getId());
									}
								}
							}
						}
					}

				} else if (regOp instanceof Creation) {

					Creation creation = (Creation)regOp;
					Creation.CreationType type = creation.getCreationType();

					switch (type) {
					// An instance created from a register known to hold a class is mapped to that
					// class, so its members can be looked up.
					case NEWC:
						PrimitiveValue v = creation.getArgument();
						if (v != null && v instanceof RegisterValue) {
							RegisterValue pr = (RegisterValue)v;
							if (mClassDefinitions.containsKey(pr)) {
								Type parent = mNamespace.find(mClassDefinitions.get((RegisterValue)v));
								mNamespaceMap.put(reg, parent.getId());
							}
						}
						break;
					default:
						break;
					}
				}
			} else if (op instanceof ObjectMemberAssignment) {

				ObjectMemberAssignment assign = (ObjectMemberAssignment)op;
				RegisterValue object = assign.getObject();
				PrimitiveValue pv = assign.getSymbol();
				PrimitiveValue value = assign.getValue();

				Variabledef variabledef = null;
				if (pv instanceof SymbolValue) {
					SymbolValue symbolValue = (SymbolValue)pv;
					Namespace.SymbolLookupResult lookupResult = 
							Utils.lookupSymbol(mNamespace, mNamespaceMap, mValueReferences, selfRegisters,
													  symbolValue, object, parentId, isStatic, 
													  !mClassDefinitions.containsKey(object));

					if (lookupResult != null && lookupResult.hasSingleResult()) {
						Type symbolType = (Type)lookupResult.getTypes().get(0);
						if (symbolType instanceof Variabledef) {
							variabledef = (Variabledef)symbolType;
						}
					}
				}

				if (variabledef != null && value instanceof RegisterValue) {
					RegisterValue reg = (RegisterValue)value;
					{
						// Only values the evaluator fully resolved to primitive data can become
						// the member's initial value.
						PrimitiveValue evaluated = evaluator.getRegister(reg);
						if (evaluated instanceof PrimitiveDataValue) {
							variabledef.setInitialValue(evaluated);
							
							// replace the operation to set the constant directly instead of referencing it at run-time
							// this is done by removing all the operations that lead up to setting the object member
							int beginIndex = newOps.lastIndexOf(errorInfo);
							// If no FileInfo has been emitted yet, only this op is dropped, and
							// the drop takes effect only if something else sets modified.
							if (beginIndex != -1) {
								newOps = newOps.subList(0, beginIndex);
								modified = true;
							} 
							
							// remove this op
							op = null;
							
						} else {
							
							if (isRezStyles) {
								// try to evaluate as a Rez.Styles array style
								int beginIndex = newOps.lastIndexOf(errorInfo);
								if (beginIndex != -1) {
									StylesArray array = StylesArray.createStylesArray(newOps.subList(beginIndex + 1, newOps.size()));
									if (array != null) {
										
										newOps = newOps.subList(0, beginIndex);
										modified = true;

										variabledef.setInitialArrayValue(array);
										
										// remove this op
										op = null;
									}
								} 
							}
							
							// The value could not be folded, so the member must be initialized at
							// run time.
							if (op != null) {
								// the value you are trying to initialize is not primitive
								// add variable def to included constants in order to initialize properly
								mIncludedConstants.add(variabledef.getId());
							}
						}
					}
				} 

			}
			
			if (op != null) {
				newOps.add(op);
			}
		}

		// The function is rebuilt only when something was inlined or truncated; cloneSignature
		// keeps the signature and the ops are appended in order.
		if (modified) {
			Function result = function.cloneSignature();
			for (BaseNode op : newOps) {
				result.add(op);
			}

			functiondef.setFunction(result);
		}
	}

	/**
	 * Works like processInitializer but only inlines constant reads. It does not fold member
	 * assignments or report unsupported Rez.Styles APIs.
	 */
	private void processFunction(OptimizerContext context, Functiondef functiondef, Moduledef moduledef) {

		CompilerContext compilerContext = context.getCompilerContext();
		Function function = functiondef.getFunction();
		final List<BaseNode> oldOps = function.getOperations();
		List<BaseNode> newOps = new LinkedList<BaseNode>();
		boolean modified = false;
		
		// get file location for later use
		Properties props = functiondef.getProperties();
		String file = props.getProperty("@file", "Unknown");
		String line = props.getProperty("@line", "-1");
		FileInfo errorInfo = new FileInfo(file, Integer.parseInt(line));

		boolean isClass = moduledef instanceof Classdef;
		compilerContext.logFunctiondef(functiondef, isClass);

		ExpressionEvaluator evaluator = new ExpressionEvaluator(new QuietCompilerContext(compilerContext));

		NamespaceId parentId = moduledef.getId();
		boolean isStatic = functiondef.isStatic();
		int arrayRegIndex = function.getArrayRegisterIndex();

		mNamespaceMap = new HashMap<RegisterValue, NamespaceId>();
		mClassDefinitions = new HashMap<RegisterValue, NamespaceId>();
		mValueReferences = new HashMap<RegisterValue, PrimitiveValue>();
		Set<RegisterValue> selfRegisters = new HashSet<RegisterValue>();

		for (int pc = 0; pc < oldOps.size(); ++pc) {
			BaseNode op = oldOps.get(pc);

			// try to evaluate value if it is immediate
			evaluator.evaluate(op);
			
			if (op instanceof FileInfo) {
				errorInfo = (FileInfo)op;
				
			} else if (op instanceof RegisterAssignment) {
				RegisterAssignment assign = (RegisterAssignment)op;
				RegisterValue reg = assign.getResult();
				BaseNode regOp = assign.getOperation();

				if (regOp instanceof PrimitiveValue) {
					// this register is set to a value, this might be blocking
					mValueReferences.put(reg, (PrimitiveValue)regOp);
				}

				if (regOp instanceof ObjectMemberAccess) {

					ObjectMemberAccess access = (ObjectMemberAccess)regOp;
					RegisterValue object = access.getObject();
					PrimitiveValue pv = access.getSymbol();

					if (pv instanceof SymbolValue) {

						boolean unknownSymbol = true;
						SymbolValue symbolValue = (SymbolValue)pv;
						Namespace.SymbolLookupResult lookupResult = 
								Utils.lookupSymbol(mNamespace, mNamespaceMap, mValueReferences, selfRegisters,
														  symbolValue, object, parentId, isStatic, 
														  !mClassDefinitions.containsKey(object));

						if (lookupResult != null && lookupResult.hasSingleResult()) {

							Type symbolType = (Type)lookupResult.getTypes().get(0);
							unknownSymbol = false;

							if (symbolType instanceof Moduledef) {

								NamespaceId id = symbolType.getId();
								if (symbolType instanceof Classdef) {
									mClassDefinitions.put(reg, id);
								}

								mNamespaceMap.put(reg, id);

							} else if (symbolType instanceof Variabledef) {

								Variabledef variabledef = (Variabledef)symbolType;

								props = (variabledef).getProperties();
								if (variabledef.isConstVal()) {
									PrimitiveValue constant = variabledef.getInitialValue(); // e.g. RED: FFFFFF
									boolean remove = PropertiesHandler.removeLexicalOnlyConstant(props);
									if (constant != null && remove) {

										// Never remove unsupported Toybox APIs here, the compiler will error for those
										if (!variabledef.getId().startsWith(NamespaceId.TOYBOX)
												|| !PropertiesHandler.isSdkExcluded(props, mDeviceVersion, null)) {
											evaluator.setRegister(reg, constant);
											
											// replace the operation to set the constant directly instead of referencing it at run-time
											op = new RegisterAssignment(reg, constant);
											
											modified = true;
										}
									} else {
										StylesArray initialArray = variabledef.getInitialArrayValue(); // e.g. RED: "FFFFFF"
										if (initialArray != null) {
											
											// replace the operation to set the constant directly instead of referencing it at run-time
											List<RegisterAssignment> arrayOps = initialArray.getArrayNodes(arrayRegIndex);
											
											// need the last op in case nested symbols are referenced
											RegisterAssignment last = arrayOps.remove(arrayOps.size()-1);
											op = new RegisterAssignment(reg, last.getOperation());
											
											// add other (leading) array ops to new function operations
											newOps.addAll(arrayOps);
											
											modified = true;
											
											RegisterValue lastVal = last.getResult();
											if (lastVal instanceof ArrayRegisterValue) {
												arrayRegIndex = ((ArrayRegisterValue)lastVal).getIndex() - 1;
											}
											
										} else {
											// add to included constants so that this variabledef is included
											// in the generated program 
											mIncludedConstants.add(variabledef.getId());
										}
									}
								}
							}
						}

						if (unknownSymbol) {
							// this symbol is not knowable from a lexical standpoint
							mUnknownSymbols.add(symbolValue);
							
							// If we are indexing into Rez.Styles with a symbol we cannot lexically
							// determine, we should specifically mark Rez.Styles and its modules
							// as unknown symbols. THis can happen in layouts.
							NamespaceId objectId = mNamespaceMap.get(object);
							if (objectId != null) {
								if (objectId.getParent().equals(NamespaceId.REZ_STYLES)) {
									mRezStylesModules.add(objectId.getLastModule());
									mRezStylesModules.add(NamespaceId.REZ_STYLES.getLastModule());
								}
							}
							
						}

					} 
				} else if (regOp instanceof ModuleAccess) {
					ModuleAccess ma = (ModuleAccess)regOp;
					mNamespaceMap.put(reg,  ma.getModule());
					
				} else if (regOp instanceof LocalAccess){

					LocalAccess local = ((LocalAccess)regOp);
					RegisterValue r = local.getLocal();
					if (SELF_REGISTER.equals(r)) {
						mNamespaceMap.put(reg, parentId);
						selfRegisters.add(reg);
					}
					
				} else if (regOp instanceof Self){

					mNamespaceMap.put(reg, parentId);
					selfRegisters.add(reg);
					
				} else if (regOp instanceof TypeCast) {

					TypeCast cast = (TypeCast)regOp;
					if (cast.hasCastExpression()) {
						TypeCastExpression castExpr = cast.getCastExpression();
						PrimitiveValue v = cast.getValue();
						if (v != null && v instanceof RegisterValue) {
							RegisterValue pr = (RegisterValue)v;
							if (mNamespaceMap.containsKey(pr)) {

								Type parent = mNamespace.find(mNamespaceMap.get(pr));
								Set<Type> toProcess = new HashSet<Type>();

								if (parent instanceof PolyType) {
									PolyType poly = (PolyType)parent;
									toProcess.addAll(poly.getTypes());
								} else {
									toProcess.add(parent);
								}

								Set<Type> exprResult = castExpr.process(toProcess, mNamespace);
								
								List<Type> types = new ArrayList<Type>();
								types.addAll(exprResult);
								if (types.size() == 1) {
									Type t = types.get(0);
									if (t instanceof Moduledef) {
										mNamespaceMap.put(reg, t.getId());
									}
								}
							}
						}
					}

				} else if (regOp instanceof Creation) {

					Creation creation = (Creation)regOp;
					Creation.CreationType type = creation.getCreationType();

					switch (type) {
					case NEWC:
						PrimitiveValue v = creation.getArgument();
						if (v != null && v instanceof RegisterValue) {
							RegisterValue pr = (RegisterValue)v;
							if (mClassDefinitions.containsKey(pr)) {
								Type parent = mNamespace.find(mClassDefinitions.get((RegisterValue)v));
								mNamespaceMap.put(reg, parent.getId());
							}
						}
						break;
					default:
						break;
					}
				}
			} 
			
			if (op != null) {
				newOps.add(op);
			}
		}

		if (modified) {
			Function result = function.cloneSignature();
			for (BaseNode op : newOps) {
				result.add(op);
			}

			functiondef.setFunction(result);
		}
	}
}
