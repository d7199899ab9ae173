package fr.belmerix.gind.schema10;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;

import gind.org.w3._2001.xmlschema.GJaxbElement;

import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Stand-in for the schema tools module of the larger program: the global elements of XSD files,
 * compiled by Apache XMLBeans.
 */
public class XSDSchemaManager {

	private final SchemaTypeSystem typeSystem;

	public XSDSchemaManager(URL... xsdFiles) throws SOAException {
		try {
			XmlOptions options = new XmlOptions().setLoadLineNumbers().setCompileNoUpaRule();
			XmlObject[] schemas = new XmlObject[xsdFiles.length];
			for (int i = 0; i < xsdFiles.length; i++) {
				schemas[i] = XmlObject.Factory.parse(xsdFiles[i], options);
			}
			typeSystem = XmlBeans.compileXsd(schemas, XmlBeans.getBuiltinTypeSystem(), options);
		} catch (Exception e) {
			throw new SOAException(e);
		}
	}

	/**
	 * The declaration of that global element; a SOAException names an element that the schemas do
	 * not declare.
	 */
	public GJaxbElement getElement(QName elementQName) throws SOAException {
		SchemaGlobalElement declaration = typeSystem.findElement(elementQName);
		if (declaration == null) {
			throw new SOAException("Element not declared in the schemas: " + elementQName);
		}
		return new GJaxbElement(declaration);
	}
}
