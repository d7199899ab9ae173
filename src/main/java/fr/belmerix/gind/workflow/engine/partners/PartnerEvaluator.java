package fr.belmerix.gind.workflow.engine.partners;

import javax.xml.namespace.QName;

/**
 * Reads a partner's value, as Partner.getValue returns it.
 */
public interface PartnerEvaluator {

	public String getEndpointName(Object partnerValue) throws Exception;

	public QName getServiceName(Object partnerValue) throws Exception;

	/**
	 * @return the address that messages to the partner are sent to
	 */
	public String getAddress(Object partnerValue) throws Exception;
}
