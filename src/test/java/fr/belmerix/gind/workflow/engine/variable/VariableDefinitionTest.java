/*
 * Checks that createDefaultValue uses the schemas compiled from order.xsd to build a sample
 * {urn:test}order element, with one quantity and a city nested under address.
 */
package fr.belmerix.gind.workflow.engine.variable;

import static org.junit.Assert.assertEquals;

import fr.belmerix.gind.schema10.XSDSchemaManager;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.w3c.dom.Element;

public class VariableDefinitionTest {

	@Test
	public void defaultValueIsASampleOfTheDeclaredElement() throws Exception {
		XSDSchemaManager schemas = new XSDSchemaManager(getClass().getResource("/order.xsd"));
		Element order = VariableDefinition.createDefaultValue(new QName("urn:test", "order"), schemas);

		assertEquals("urn:test", order.getNamespaceURI());
		assertEquals("order", order.getLocalName());
		assertEquals(1, order.getElementsByTagNameNS("urn:test", "quantity").getLength());
		Element city = (Element) order.getElementsByTagNameNS("urn:test", "city").item(0);
		// city must sit inside address, so the nested element types are expanded as well.
		assertEquals("address", city.getParentNode().getLocalName());
	}
}
