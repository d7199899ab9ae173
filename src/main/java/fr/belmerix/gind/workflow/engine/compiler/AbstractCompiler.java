/*
 * Base for compilers that turn a WSDL or archive URL, plus schema or type-definition URLs, into an
 * array of executable processes. Subclasses choose default collaborators in initByDefault, which
 * the constructor calls. init can later replace the expression evaluator, the partner evaluator
 * and the two message adapter classes held in the protected fields. Subclasses also supply the
 * deployer that goes with the compiled output.
 */
package fr.belmerix.gind.workflow.engine.compiler;

import fr.belmerix.gind.repository.deployer.server.AbstractDeployer;
import fr.belmerix.gind.workflow.engine.expression.ExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.message.BindingInputMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.BindingOutputMessageAdapter;
import fr.belmerix.gind.workflow.engine.partners.PartnerEvaluator;

import java.net.URL;

public abstract class AbstractCompiler {

    protected ExpressionEvaluator expressionEvaluator;
    protected PartnerEvaluator partnerEvaluator;
    protected Class<? extends BindingInputMessageAdapter> inputMessageAdapterClass;
    protected Class<? extends BindingOutputMessageAdapter> outputMessageAdapterClass;

    /**
     * initByDefault runs here, before any subclass field initializers, so a subclass's default
     * setup must not rely on its own initialized fields.
     */
    public AbstractCompiler() throws Exception {
	initByDefault();
    }

    public void init(ExpressionEvaluator expressionEvaluator, PartnerEvaluator partnerEvaluator,
	    Class<? extends BindingInputMessageAdapter> inputMessageAdapterClass,
	    Class<? extends BindingOutputMessageAdapter> outputMessageAdapterClass) {
	this.partnerEvaluator = partnerEvaluator;
	this.expressionEvaluator = expressionEvaluator;
	this.inputMessageAdapterClass = inputMessageAdapterClass;
	this.outputMessageAdapterClass = outputMessageAdapterClass;
    }

    public abstract void initByDefault() throws Exception;

    public ExpressionEvaluator getExpressionEvaluator() {
	return expressionEvaluator;
    }

    public abstract AbstractDeployer getDeployer();

    public abstract fr.belmerix.gind.workflow.engine.Process[] compile(URL wsdlOrArchiveURL, URL[] schemaOrDefinitionOfTypesURLs) throws Exception;

}
