package fr.belmerix.gind.transport.protocols.soap.handler;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the SOAP transport module of the larger program: reads the Header and the Body of a
 * SOAP 1.1 or 1.2 envelope.
 */
public class SOAPHandler {

	/**
	 * Each element child of the envelope's Header, keyed by its QName and valued by its text.
	 */
	public static SOAPHeader getHeaderMap(Document envelope) {
		SOAPHeader header = new SOAPHeader();
		Element headerElement = findEnvelopeChild(envelope, "Header");
		if (headerElement != null) {
			for (Node n = headerElement.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					header.getHeaders().put(new QName(n.getNamespaceURI(), n.getLocalName()), n.getTextContent().trim());
				}
			}
		}
		return header;
	}

	/**
	 * The first element child of the envelope's Body, or null.
	 */
	public static Element getPayload(Document envelope) {
		Element body = findEnvelopeChild(envelope, "Body");
		return body == null ? null : firstElementChild(body);
	}

	/**
	 * The child of the envelope with that local name, in the envelope's namespace, whatever the
	 * SOAP version.
	 */
	private static Element findEnvelopeChild(Document envelope, String localName) {
		Element root = envelope.getDocumentElement();
		for (Node n = firstElementChild(root); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName()) && root.getNamespaceURI().equals(n.getNamespaceURI())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Element firstElementChild(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}
}
