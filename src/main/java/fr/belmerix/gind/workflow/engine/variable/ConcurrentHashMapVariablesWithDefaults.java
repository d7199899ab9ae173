package fr.belmerix.gind.workflow.engine.variable;

import fr.belmerix.gind.workflow.engine.Execution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Variable values of an execution in one scope. A name not found here is looked up in the
 * defaults, the map of the enclosing scope.
 */
public class ConcurrentHashMapVariablesWithDefaults extends ConcurrentHashMap<VariableDefinition, VariableValue> {

    private static final long serialVersionUID = 1L;

    private ConcurrentHashMapVariablesWithDefaults defaults = null;

    /**
     * The root map, with no defaults.
     */
    public ConcurrentHashMapVariablesWithDefaults() {
    }

    public ConcurrentHashMapVariablesWithDefaults(ConcurrentHashMapVariablesWithDefaults defaults) {
	this.defaults = defaults;
    }

    public ConcurrentHashMapVariablesWithDefaults getDefaults() {
	return defaults;
    }

    /**
     * The entry whose definition has that name, or null.
     */
    public static Entry<VariableDefinition, VariableValue> findVariableValueByName(
	    Set<Entry<VariableDefinition, VariableValue>> entries, String name) {
	for (Entry<VariableDefinition, VariableValue> entry : entries) {
	    if (entry.getKey().getName().equals(name)) {
		return entry;
	    }
	}
	return null;
    }

    /**
     * The value of that name here, else from the defaults outward, else null.
     */
    public VariableValue getValueOrDefault(String name) {
	Entry<VariableDefinition, VariableValue> entry = findVariableValueByName(entrySet(), name);
	if (entry != null) {
	    return entry.getValue();
	}
	return defaults == null ? null : defaults.getValueOrDefault(name);
    }

    /**
     * Gives the forked child the parent's value of every CLONED variable, through the definition's
     * cloner when it has one.
     */
    public void clonedAllVariablesValues(Execution child, Execution parent) throws Exception {
	for (Entry<VariableDefinition, VariableValue> entry : getClonedVariables()) {
	    Object parentValue = entry.getValue().getValue(parent);
	    VariableValueCloner cloner = entry.getKey().getCloner();
	    if (cloner != null && parentValue != null) {
		parentValue = cloner.clone(child, parent, parentValue);
	    }
	    entry.getValue().assignValue(parentValue, child);
	}
    }

    /**
     * At a join, merges each child's value of every CLONED variable into the parent's, when both
     * hold one. numberOfMerge counts the merges of this join into the parent, 1 for the first.
     */
    public void mergeAllClonedVariablesValues(List<Execution> children, Execution parent) throws Exception {
	for (Entry<VariableDefinition, VariableValue> entry : getClonedVariables()) {
	    VariableValue value = entry.getValue();
	    int numberOfMerge = 0;
	    for (Execution child : children) {
		if (value.getValue(child) != null && value.getValue(parent) != null) {
		    value.merge(child, parent, ++numberOfMerge);
		}
	    }
	}
    }

    private List<Entry<VariableDefinition, VariableValue>> getClonedVariables() {
	List<Entry<VariableDefinition, VariableValue>> cloned = new ArrayList<Entry<VariableDefinition, VariableValue>>();
	for (ConcurrentHashMapVariablesWithDefaults map = this; map != null; map = map.defaults) {
	    for (Entry<VariableDefinition, VariableValue> entry : map.entrySet()) {
		if (entry.getKey().getMode() == VariableDefinition.Mode.CLONED) {
		    cloned.add(entry);
		}
	    }
	}
	return cloned;
    }
}
