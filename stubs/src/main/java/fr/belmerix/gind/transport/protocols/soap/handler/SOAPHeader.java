package fr.belmerix.gind.transport.protocols.soap.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Stand-in for the SOAP transport module of the larger program: the entries of an envelope's
 * Header, each element keyed by its QName and valued by its text.
 */
public class SOAPHeader {

	private final Map<QName, Object> headers = new LinkedHashMap<QName, Object>();

	public Map<QName, Object> getHeaders() {
		return headers;
	}
}
