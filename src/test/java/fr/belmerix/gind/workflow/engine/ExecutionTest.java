/*
 * Tests how an Execution walks a process built with Flow: node order through a nested scope and
 * variable visibility across it, crashing on a failing node, and fork and join with CLONED
 * variables cloned into branches and merged back. It also covers nested forks, exclusive and
 * inclusive choices with defaults, where assignments run around a node and on a transition, and
 * stepping one step at a time. Fork tests run each graph with the withoutThread header both true
 * and false.
 */
package fr.belmerix.gind.workflow.engine;

import static fr.belmerix.gind.workflow.engine.Flow.assign;
import static fr.belmerix.gind.workflow.engine.Flow.behaviour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import fr.belmerix.gind.workflow.engine.behaviours.AbstractComplexBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ExclusiveConditionalBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ForkBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.InclusiveConditionalBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.JoinBehaviour;
import fr.belmerix.gind.workflow.engine.expression.Expression;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class ExecutionTest {

	@Test
	public void nodesRunInOrderThroughANestedScope() throws Exception {
		Flow flow = new Flow();
		// "inner" is defined on the nested scope, not on the process.
		behaviour(flow.scope).addVariableDefinition(new VariableDefinition("inner", null));
		List<Object> seen = new ArrayList<Object>();
		Node a = flow.node("a", true);
		Node b = flow.node("b", false, e -> seen.add(e.getVariableValue("inner")));
		flow.link(a, b);
		flow.link(b, null);
		// After the scope, the process goes on to c instead of ending.
		flow.scope.removeOutgoingTransitions("scopeToEnd");
		// c belongs to the process, outside the scope, so "inner" is not visible there and its
		// lookup gives null.
		Node c = new Node(flow.process, "c", flow.new Visit(e -> seen.add(e.getVariableValue("inner"))));
		flow.process.addChildNodes(c);
		flow.link(flow.scope, c);
		flow.link(c, null);

		assertEquals(Execution.Status.ENDED, flow.run(true).getStatus());
		assertEquals(Arrays.asList("a", "b", "c"), flow.visited);
		assertNotNull(seen.get(0));
		assertNull(seen.get(1));
	}

	@Test
	public void aFailingNodeCrashesTheExecution() throws Exception {
		Flow flow = new Flow();
		Node a = flow.node("a", true, e -> {
			throw new IllegalStateException("out of stock");
		});
		flow.link(a, null);

		// The exception thrown by a's behaviour ends the execution as CRASHED rather than ENDED.
		assertEquals(Execution.Status.CRASHED, flow.run(true).getStatus());
	}

	/**
	 * The initial fork of the flow, which sets the CLONED list "items" empty; a join gives it the
	 * union of the branches' lists.
	 */
	private static Node forkWithItems(Flow flow) {
		// The fourth argument merges and the fifth clones. The merger's TreeSet makes a sorted
		// union without duplicates, e.g. parent [a] and child [b, a] give [a, b], so the result
		// does not depend on which branch reaches the join first. The cloner gives each branch its
		// own copy of the list.
		behaviour(flow.scope).addVariableDefinition(new VariableDefinition("items", null, VariableDefinition.Mode.CLONED,
				(child, childValue, parent, parentValue, numberOfMerge) -> {
					TreeSet<Object> union = new TreeSet<Object>((List<?>) parentValue);
					union.addAll((List<?>) childValue);
					return new ArrayList<Object>(union);
				}, (child, parent, parentValue) -> new ArrayList<Object>((List<?>) parentValue)));
		Node fork = flow.node("fork", true, new ForkBehaviour());
		// Runs before the fork, so every branch starts from a clone of the empty list.
		fork.getBehaviour().addAssignementExpressionBefore(assign(e -> new ArrayList<Object>(), "items"));
		return fork;
	}

	/** A transition that adds the name of its target to "items". */
	private static void linkAdding(Flow flow, Node from, Node to) {
		flow.link(from, to).addAssignementExpression(assign(e -> {
			// Copies the list before adding to it, so the value being replaced is left unchanged.
			List<Object> items = new ArrayList<Object>((List<?>) e.getVariableValue("items").getValue(e));
			items.add(to.getName());
			return items;
		}, "items"));
	}

	@Test
	public void forkedBranchesJoinAndMergeTheirClonedValues() throws Exception {
		// Each graph runs once with withoutThread true and once with it false; both runs must give
		// the same result.
		for (boolean withoutThread : new boolean[] { true, false }) {
			Flow flow = new Flow();
			Node fork = forkWithItems(flow);
			List<Object> joined = new ArrayList<Object>();
			Node join = flow.node("join", false, new JoinBehaviour());
			for (String branch : new String[] { "a", "b" }) {
				Node node = flow.node(branch, false);
				linkAdding(flow, fork, node);
				flow.link(node, join);
			}
			Node end = flow.node("end", false, e -> joined.add(e.getVariableValue("items").getValue(e)));
			flow.link(join, end);
			flow.link(end, null);

			Execution execution = flow.run(withoutThread);

			assertEquals(Execution.Status.ENDED, execution.getStatus());
			// Fork sets []; the transitions give branch a [a] and branch b [b]; the join merges
			// both, one at a time, into the parent's [], giving [a, b].
			assertEquals(Arrays.asList(Arrays.asList("a", "b")), joined);
			// Compared as sets because the branches may visit in either order; fork and join are
			// not Visits, so they are not recorded.
			assertEquals(new TreeSet<String>(Arrays.asList("a", "b", "end")), new TreeSet<String>(flow.visited));
		}
	}

	/**
	 * Branch a forks again; two of its branches meet in an inner join while the third goes on to
	 * the outer join. After the inner join, branch a holds its two branches' items.
	 */
	@Test
	public void aNestedJoinMergesIntoTheBranchThatForked() throws Exception {
		for (boolean withoutThread : new boolean[] { true, false }) {
			Flow flow = new Flow();
			Node fork = forkWithItems(flow);
			List<Object> seen = new ArrayList<Object>();
			Node a = flow.node("a", false, new ForkBehaviour());
			Node b = flow.node("b", false);
			Node innerJoin = flow.node("innerJoin", false, new JoinBehaviour());
			Node after = flow.node("after", false, e -> seen.add(e.getVariableValue("items").getValue(e)));
			Node join = flow.node("join", false, new JoinBehaviour());
			Node end = flow.node("end", false, e -> seen.add(e.getVariableValue("items").getValue(e)));
			linkAdding(flow, fork, a);
			linkAdding(flow, fork, b);
			for (String branch : new String[] { "a1", "a2", "a3" }) {
				Node node = flow.node(branch, false);
				linkAdding(flow, a, node);
				flow.link(node, branch.equals("a3") ? join : innerJoin);
			}
			flow.link(innerJoin, after);
			flow.link(after, join);
			flow.link(b, join);
			flow.link(join, end);
			flow.link(end, null);

			assertEquals(Execution.Status.ENDED, flow.run(withoutThread).getStatus());
			// Trace: a holds [a] and forks a1 [a, a1], a2 [a, a2] and a3 [a, a3]. The inner join
			// merges a1 and a2 into a, so after sees [a, a1, a2]. The outer join merges that, a3
			// and b [b] into the root's [], so end sees [a, a1, a2, a3, b].
			assertEquals("withoutThread " + withoutThread, Arrays.asList(Arrays.asList("a", "a1", "a2"), Arrays.asList("a", "a1", "a2", "a3", "b")), seen);
		}
	}

	/**
	 * A choice between x and y, with z as its default. An inclusive choice's branches meet in a
	 * join.
	 */
	private List<String> choose(boolean inclusive, boolean xHolds, boolean yHolds) throws Exception {
		Flow flow = new Flow();
		Map<Expression, Transition> conditions = new HashMap<Expression, Transition>();
		AbstractComplexBehaviour choice = inclusive ? new InclusiveConditionalBehaviour(conditions, null)
				: new ExclusiveConditionalBehaviour(conditions, null);
		Node node = flow.node("choice", true, choice);
		Node join = flow.node("join", false, new JoinBehaviour());
		Node x = flow.node("x", false), y = flow.node("y", false), z = flow.node("z", false);
		// Keys are Fn conditions that EVALUATOR reads as booleans; each maps to the transition it
		// enables.
		conditions.put((Flow.Fn) e -> xHolds, flow.link(node, x));
		conditions.put((Flow.Fn) e -> yHolds, flow.link(node, y));
		// z's transition is only the default and is never a key of the conditions.
		Transition toDefault = flow.link(node, z);
		if (inclusive) {
			((InclusiveConditionalBehaviour) choice).setDefaultTransition(toDefault);
			// An inclusive choice can take several branches, so they meet in a join; an exclusive
			// one takes a single branch, which ends the scope directly.
			flow.link(x, join);
			flow.link(y, join);
			flow.link(join, null);
		} else {
			((ExclusiveConditionalBehaviour) choice).setDefaultTransition(toDefault);
			flow.link(x, null);
			flow.link(y, null);
		}
		flow.link(z, null);
		assertEquals(Execution.Status.ENDED, flow.run(true).getStatus());
		return flow.visited;
	}

	@Test
	public void exclusiveChoiceFollowsTheTrueConditionElseItsDefault() throws Exception {
		// With only y true, only y runs; with nothing true, only the default z runs.
		assertEquals(Arrays.asList("y"), choose(false, false, true));
		assertEquals(Arrays.asList("z"), choose(false, false, false));
	}

	@Test
	public void inclusiveChoiceFollowsEveryTrueConditionElseItsDefault() throws Exception {
		// With both conditions true, both branches run; with none true, only z runs.
		assertEquals(Arrays.asList("x", "y"), choose(true, true, true));
		assertEquals(Arrays.asList("z"), choose(true, false, false));
	}

	@Test
	public void assignmentsRunBeforeAndAfterANodeAndOnATransition() throws Exception {
		Flow flow = new Flow();
		behaviour(flow.scope).addVariableDefinition(new VariableDefinition("log", null));
		List<Object> seen = new ArrayList<Object>();
		Node a = flow.node("a", true, e -> seen.add(e.getVariableValue("log").getValue()));
		a.getBehaviour().addAssignementExpressionBefore(assign(e -> "before", "log"));
		a.getBehaviour().addAssignementExpressionAfter(assign(e -> e.getVariableValue("log").getValue() + " after", "log"));
		Node b = flow.node("b", false, e -> seen.add(e.getVariableValue("log").getValue()));
		flow.link(a, b).addAssignementExpression(assign(e -> e.getVariableValue("log").getValue() + " transition", "log"));
		flow.link(b, null);

		flow.run(true);
		// Shows the order of assignments: the before-assignment, then a's action, then the
		// after-assignment, then the transition's assignment before b runs, giving "before", then
		// "before after", then "before after transition".
		assertEquals(Arrays.asList("before", "before after transition"), seen);
	}

	@Test
	public void stepByStepAdvancesOneStepAtATime() throws Exception {
		Flow flow = new Flow();
		Node a = flow.node("a", true);
		Node b = flow.node("b", false);
		flow.link(a, b);
		flow.link(b, null);
		Execution execution = flow.engine.createExecution(flow.process);
		// From here on, the execution advances only when newStep is called.
		execution.runStepByStep();

		List<Integer> visitedAfterEachStep = new ArrayList<Integer>();
		while (execution.getStatus() != Execution.Status.ENDED) {
			execution.newStep();
			visitedAfterEachStep.add(flow.visited.size());
		}
		// Six steps reach ENDED: a is visited in the third step and b in the fourth, and the other
		// steps visit no node.
		assertEquals(Arrays.asList(0, 0, 1, 2, 2, 2), visitedAfterEachStep);
	}
}
