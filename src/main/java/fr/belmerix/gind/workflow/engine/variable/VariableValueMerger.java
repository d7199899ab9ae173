package fr.belmerix.gind.workflow.engine.variable;

import fr.belmerix.gind.workflow.engine.Execution;

/**
 * Merges the value of a CLONED variable from a joined child execution into its parent.
 */
public interface VariableValueMerger {

	/**
	 * @param numberOfMerge 1 for the first child merged into the parent at a join, then 2, ...
	 * @return the parent's new value
	 */
	public Object merge(Execution childExecution, Object childValue, Execution parentExecution, Object parentValue,
			int numberOfMerge) throws Exception;
}
