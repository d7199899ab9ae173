/*
 * Describes a workflow variable: its name, a JAXB model object, and whether its value is SHARED by
 * all executions or CLONED per execution, with an optional merger and cloner. The short
 * constructor gives SHARED mode with neither. createDefaultValue builds a default XML element for
 * a schema element QName.
 */
package fr.belmerix.gind.workflow.engine.variable;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.schema10.XSD2XML;
import fr.belmerix.gind.schema10.XSDSchemaManager;

import gind.org.w3._2001.xmlschema.GJaxbElement;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class VariableDefinition {

    /**
     * VariableValue uses the same modes to decide between one value and one value per execution.
     */
    public static enum Mode {
	SHARED, CLONED
    }

    private String name;
    private AbstractJaxbObject model;
    private Mode mode;

    private VariableValueMerger merger = null;
    private VariableValueCloner cloner = null;

    public VariableDefinition(String name, AbstractJaxbObject model) {
	this(name, model, Mode.SHARED, null, null);
    }

    public VariableDefinition(String name, AbstractJaxbObject model, Mode mode, VariableValueMerger merger,
	    VariableValueCloner cloner) {
	this.name = name;
	this.model = model;
	this.mode = mode;
	this.merger = merger;
	this.cloner = cloner;
    }

    public String getName() {
	return name;
    }

    public AbstractJaxbObject getModel() {
	return model;
    }

    public Mode getMode() {
	return mode;
    }

    public VariableValueMerger getMerger() {
	return merger;
    }

    public VariableValueCloner getCloner() {
	return cloner;
    }

    /**
     * Looks the element declaration up in the schema manager, then has XSD2XML generate a matching
     * DOM element. The element is also printed to standard output before it is returned.
     */
    public static Element createDefaultValue(QName elementQName, XSDSchemaManager schemaManager)
	    throws SOAException {
	GJaxbElement eIn = schemaManager.getElement(elementQName);
	Element elmt = XSD2XML.newInstance().generateElement(eIn, null, null, schemaManager);
	System.out.println("elmt = " + XMLPrettyPrinter.print(elmt));
	return elmt;
    }

    @Override
    public String toString() {
	return "VariableDefinition [name=" + name + ", mode=" + mode + "]";
    }

}
