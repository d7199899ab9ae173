/*
 * Holds one message handled by the workflow engine: a definition keyed by a QName, a payload of
 * any type, and addressing data (endpoint string, interface and service QNames, endpoint URL) that
 * is set after construction. The string constructor parses XML text into a DOM document payload.
 * Other payloads arrive through setPayload.
 */
package fr.belmerix.gind.workflow.engine.message;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.xml.namespace.QName;

public class Message {
	private MessageDefinition messageDefinition;
	private Object payload;

	private String endpoint;
	private QName interfaceQName;
	private QName serviceQName;
	private URL endpointURL;

	public Message(QName qName) {
		this.messageDefinition = new MessageDefinition(qName);
	}

	/**
	 * The text is turned into bytes with the platform default charset and parsed by the shared
	 * DocumentBuilderFactory. Any parse or configuration failure is rethrown as an
	 * UncheckedException, so the constructor never returns a message without its parsed payload.
	 */
	public Message(QName qName, String payload) {
		this(qName);
		try {
			this.payload = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder()
					.parse(new ByteArrayInputStream(payload.getBytes()));
		} catch (Exception e) {
			throw new UncheckedException(e);
		}
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public QName getInterfaceQName() {
		return interfaceQName;
	}

	public void setInterfaceQName(QName interfaceQName) {
		this.interfaceQName = interfaceQName;
	}

	public QName getServiceQName() {
		return serviceQName;
	}

	public void setServiceQName(QName serviceQName) {
		this.serviceQName = serviceQName;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public MessageDefinition getMessageDefinition() {
		return messageDefinition;
	}

	public QName getQName() {
		return messageDefinition.getQName();
	}

	/**
	 * setURL and setEndpointURL write the same field, so whichever is called last wins.
	 */
	public void setURL(URL url) {
		this.endpointURL = url;
	}

	public URL getEndpointURL() {
		return endpointURL;
	}

	public void setEndpointURL(URL endpointURL) {
		this.endpointURL = endpointURL;
	}

	@Override
	public String toString() {
		return "Message [messageDefinition=" + messageDefinition + ", payload=" + payload + ", endpoint=" + endpoint
				+ ", interfaceQName=" + interfaceQName + ", serviceQName=" + serviceQName + ", endpointURL="
				+ endpointURL + "]";
	}

}
