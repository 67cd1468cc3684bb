package com.garmin.monkeybrains.compiler2.optimizer;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.assignment.ArrayAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.Creation;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.values.ArrayRegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The assignments needed to build one array value, taken from a node list and re-targetable onto
 * ArrayRegisterValues.
 */
public class StylesArray
{
	private final List<RegisterAssignment> mRegAssignments;
	private final List<RegisterValue> mRegValues;

	/**
	 * Get a styles array constructed from a list of nodes
	 * @param nodes Nodes to construct the array from
	 * @return The styles array, or null if the nodes are not an array of primitive initializations
	 */
	public static StylesArray createStylesArray(List<BaseNode> nodes)
	{
		// Insertion order keeps the output assignments in source order. A register assigned twice
		// keeps its first position but holds the later assignment.
		LinkedHashMap<RegisterValue, RegisterAssignment> map = new LinkedHashMap<>();

		RegisterValue lastRegister = null;
		for (BaseNode node : nodes)
		{
			if (node instanceof RegisterAssignment)
			{
				RegisterAssignment assignNode = (RegisterAssignment)node;
				lastRegister = assignNode.getResult();
				map.put(lastRegister, assignNode);
			}
			else
			{
				// Any node that is not a register assignment rejects the whole list.
				return null;
			}
		}

		List<RegisterValue> toVisit = new ArrayList<>();
		Set<RegisterValue> visited = new HashSet<>();
		// The last assigned register is taken as the finished array and is the root of the walk.
		toVisit.add(lastRegister);

		while (!toVisit.isEmpty())
		{
			// Breadth-first walk; the visited set stops a register shared by several operations,
			// such as a DUP source, from being expanded twice.
			RegisterValue visiting = toVisit.remove(0);
			if (visited.add(visiting))
			{
				RegisterAssignment visitingAssign = map.get(visiting);
				if (null == visitingAssign)
				{
					return null;
				}
				BaseNode op = visitingAssign.getOperation();
				// Only array element stores, primitives, DUP and NEWA may appear in the chain;
				// anything else means the nodes are not a plain styles array.
				if (op instanceof ArrayAssignment || op instanceof PrimitiveValue
					|| ((op instanceof StackOperation) && (StackOperation.Operation.DUP == ((StackOperation)op).getOperation()))
					|| ((op instanceof Creation) && (Creation.CreationType.NEWA == ((Creation)op).getCreationType())))
				{
					toVisit.addAll(op.getDependencies());
				}
				else
				{
					return null;
				}
			}
		}

		List<RegisterValue> registers = new ArrayList<>();
		List<RegisterAssignment> assignments = new ArrayList<>();

		// Assignments the root does not depend on are dropped, in their original order.
		for (Map.Entry<RegisterValue, RegisterAssignment> entry : map.entrySet())
		{
			RegisterValue reg = entry.getKey();
			if (visited.contains(reg))
			{
				registers.add(reg);
				assignments.add(entry.getValue());
			}
		}

		return new StylesArray(assignments, registers);
	}

	/**
	 * Constructor
	 * @param regAssignments assignments that build the array
	 * @param regValues registers assigned by those assignments
	 */
	public StylesArray(List<RegisterAssignment> regAssignments, List<RegisterValue> regValues)
	{
		mRegAssignments = regAssignments;
		mRegValues = regValues;
	}

	/**
	 * Get the nodes necessary to construct this array, using ArrayRegisterValues, starting a specific index.
	 * @param index Index to start assigning ArrayRegisterValues at
	 * @return List of assignments
	 */
	public List<RegisterAssignment> getArrayNodes(int index)
	{
		Map<RegisterValue, RegisterValue> registerMap = new HashMap<>();
		for (RegisterValue reg : mRegValues)
		{
			// Pre-increment, so numbering starts after index. For example, index 3 with three
			// registers gives 4, 5 and 6.
			registerMap.put(reg, new ArrayRegisterValue(++index));
		}

		List<RegisterAssignment> result = new ArrayList<>();
		for (RegisterAssignment assign : mRegAssignments)
		{
			BaseNode operation = assign.getOperation();
			BaseNode updatedOp = operation.cloneWithDependencyReplacement(registerMap);

			// When no replaced clone is returned, a plain clone is used instead.
			if (null == updatedOp)
			{
				updatedOp = (BaseNode)operation.clone();
			}

			// Every assignment's result is in mRegValues when built by createStylesArray, so a
			// mapping is found.
			RegisterValue newReg = registerMap.get(assign.getResult());
			result.add(new RegisterAssignment(newReg, updatedOp));
		}

		return result;
	}
}
