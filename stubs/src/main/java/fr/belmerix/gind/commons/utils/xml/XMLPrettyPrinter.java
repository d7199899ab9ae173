package fr.belmerix.gind.commons.utils.xml;

/**
 * Stand-in for the commons utilities module of the larger program: an element serialized with
 * indentation.
 */
public class XMLPrettyPrinter {

	public static String print(org.w3c.dom.Element element) {
		return XMLCompactPrinter.print(element, true);
	}
}
