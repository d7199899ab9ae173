package fr.belmerix.gind.workflow.engine.variable;

import fr.belmerix.gind.workflow.engine.Execution;

/**
 * Copies the value of a CLONED variable for a child execution when a branch is forked.
 */
public interface VariableValueCloner {

	/**
	 * @return the child's copy of the parent's value
	 */
	public Object clone(Execution childExecution, Execution parentExecution, Object parentValue) throws Exception;
}
