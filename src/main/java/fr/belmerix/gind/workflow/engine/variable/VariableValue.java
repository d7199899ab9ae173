/*
 * Holds a variable's runtime value by mode. A CLONED variable keeps one value per execution in a
 * synchronized map, and a SHARED variable keeps one field. Callers pass the execution as an
 * optional vararg. merge folds a child execution's value into its parent's value.
 */
package fr.belmerix.gind.workflow.engine.variable;

import fr.belmerix.gind.workflow.engine.Execution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableValue {

    private String name = null;
    private VariableDefinition.Mode mode = null;
    private Map<Execution, Object> clonedValues = Collections.synchronizedMap(new HashMap<Execution, Object>());
    private Object sharedValue = null;
    VariableValueMerger merger = null;
    VariableValueCloner cloner = null;

    public VariableValue(String name, VariableDefinition.Mode mode) {
	this(name, mode, null, null);
    }

    public VariableValue(String name, VariableDefinition.Mode mode, VariableValueMerger merger,
	    VariableValueCloner cloner) {
	this.name = name;
	this.mode = mode;
	this.merger = merger;
	this.cloner = cloner;
    }

    public VariableDefinition.Mode getMode() {
	return mode;
    }

    public VariableValueCloner getCloner() {
	return cloner;
    }

    /**
     * At most one execution may be passed. CLONED mode needs exactly one, since execution[0] is
     * read, while SHARED mode ignores it.
     */
    public void assignValue(Object value, Execution... execution) {
	assert execution.length <= 1;
	if (mode == VariableDefinition.Mode.CLONED) {
	    clonedValues.put(execution[0], value);
	} else {
	    sharedValue = value;
	}
    }

    public Object getValue(Execution... execution) {
	assert execution.length <= 1;
	if (mode == VariableDefinition.Mode.CLONED) {
	    return clonedValues.get(execution[0]);
	} else {
	    return sharedValue;
	}
    }

    /**
     * In CLONED mode this returns a copy of the per-execution values in no fixed order. In SHARED
     * mode it returns a fixed-size list of one element, even when that element is null.
     */
    public List<Object> getAllValues() {
	if (mode == VariableDefinition.Mode.CLONED) {
	    return new ArrayList<Object>(clonedValues.values());
	} else {
	    return Arrays.asList(sharedValue);
	}
    }

    /**
     * Holds the lock of the values, which assignValue does not replace, so merges into one parent
     * run one at a time. Without a merger, nothing changes.
     */
    public void merge(Execution childExecution, Execution parentExecution, int numberOfMerge) throws Exception {
	synchronized (clonedValues) {
	    if (merger != null) {
		// The merger receives both executions, their current values and the merge count. In SHARED
		// mode the map is empty, so both values are null and the result goes into the shared
		// field.
		Object newValue = merger.merge(childExecution, clonedValues.get(childExecution), parentExecution,
			clonedValues.get(parentExecution), numberOfMerge);
		assignValue(newValue, parentExecution);
	    }
	}
    }

    @Override
    public String toString() {
	return "VariableValue [name=" + name + ", mode=" + mode + ", clonedValues=" + clonedValues + ", sharedValue="
		+ sharedValue + "]";
    }
}
