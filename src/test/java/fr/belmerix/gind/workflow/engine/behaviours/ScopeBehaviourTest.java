/*
 * Builds three nested scope behaviours: the flow's process, its scope, and an inner scope added
 * here. It then checks what happens when the inner one redefines names that outer scopes already
 * hold. Each variable or partner redefined from inner replaces the definition in the scope that
 * holds that name. Lookups from inner then return the new objects. A name no scope holds is added
 * to inner itself.
 */
package fr.belmerix.gind.workflow.engine.behaviours;

import static fr.belmerix.gind.workflow.engine.Flow.behaviour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Flow;
import fr.belmerix.gind.workflow.engine.Scope;
import fr.belmerix.gind.workflow.engine.partners.Partner;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ScopeBehaviourTest {

	/**
	 * Both partners made under the name "bank" share that name, so assertSame tells them apart
	 * only by identity; getValue is never read here.
	 */
	private static Partner partner(String name) {
		return new Partner() {
			public String getName() {
				return name;
			}

			public Object getValue(Execution execution) {
				return null;
			}
		};
	}

	private static List<Object> variableNames(ScopeBehaviour scope) {
		// The names of the scope's own definitions in array order, as a list that assertEquals can
		// compare.
		return Arrays.asList(Arrays.stream(scope.getVariablesDefinitions()).map(VariableDefinition::getName).toArray());
	}

	@Test
	public void aRedefinitionReplacesTheDefinitionInTheScopeThatHoldsTheName() throws Exception {
		// Three scopes deep: the process "orders" holds "input", its scope "scope" holds "v" and the
		// partner "bank", and "inner" redefines all three.
		Flow flow = new Flow();
		ScopeBehaviour process = behaviour(flow.process), scope = behaviour(flow.scope);
		// Registering inner among the child nodes of flow.scope gives the nesting that the lookups
		// and assertions below rely on.
		Scope innerScope = new Scope(flow.scope, "inner");
		flow.scope.addChildNodes(innerScope);
		ScopeBehaviour inner = behaviour(innerScope);
		scope.addVariableDefinition(new VariableDefinition("v", null, VariableDefinition.Mode.SHARED, null, null));
		scope.addPartner(partner("bank"));
		VariableDefinition v = new VariableDefinition("v", null, VariableDefinition.Mode.CLONED, null, null);
		VariableDefinition input = new VariableDefinition("input", null);
		Partner bank = partner("bank");

		inner.addVariableDefinition(v);
		inner.addVariableDefinition(input);
		inner.addPartner(bank);
		// A name that no scope holds goes into the scope that defines it.
		inner.addVariableDefinition(new VariableDefinition("fresh", null));

		// The lookups return the new objects, and each name stays in exactly one scope: input in
		// process, v in scope, fresh in inner.
		assertSame(v, inner.findVariableDefinition("v"));
		assertSame(input, inner.findVariableDefinition("input"));
		assertSame(bank, inner.findPartner("bank"));
		assertEquals(Arrays.asList("input"), variableNames(process));
		assertEquals(Arrays.asList("v"), variableNames(scope));
		assertEquals(Arrays.asList("fresh"), variableNames(inner));
		// bank replaced the partner held by scope, so neither process nor inner gains one.
		assertEquals(Set.of(), process.getPartners().keySet());
		assertEquals(Set.of(), inner.getPartners().keySet());
	}
}
