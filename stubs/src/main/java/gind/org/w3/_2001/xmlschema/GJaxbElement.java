package gind.org.w3._2001.xmlschema;

import org.apache.xmlbeans.SchemaGlobalElement;

/**
 * Stand-in for the schema model of the larger program: a global element declaration, here the one
 * that Apache XMLBeans compiled.
 */
public class GJaxbElement {

	private final SchemaGlobalElement declaration;

	public GJaxbElement(SchemaGlobalElement declaration) {
		this.declaration = declaration;
	}

	public SchemaGlobalElement getDeclaration() {
		return declaration;
	}
}
