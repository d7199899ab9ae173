package fr.belmerix.gind.workflow.engine.partners;

import fr.belmerix.gind.workflow.engine.Execution;

/**
 * A named partner that a process sends messages to.
 */
public interface Partner {

	public String getName();

	/**
	 * @return what the PartnerEvaluator reads the endpoint, service and address from
	 */
	public Object getValue(Execution execution) throws Exception;
}
