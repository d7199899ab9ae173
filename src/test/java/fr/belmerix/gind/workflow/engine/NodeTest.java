/*
 * Checks that isAfter on a node is true for each node that reaches it through links, across two
 * joined branches and a loop back, and false for an unlinked node.
 */
package fr.belmerix.gind.workflow.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NodeTest {

	@Test
	public void isAfterFollowsEveryIncomingTransitionThroughALoop() {
		Flow flow = new Flow();
		Node start = flow.node("start", true), other = flow.node("other", false);
		Node a = flow.node("a", false), b = flow.node("b", false), join = flow.node("join", false);
		flow.link(start, a);
		flow.link(other, b);
		flow.link(a, join);
		flow.link(b, join);
		assertTrue(join.isAfter(start));
		assertTrue(join.isAfter(other));

		// join loops back to a.
		flow.link(join, a);
		// The loop makes join an incoming node of a, so other reaches a through b and then join.
		assertTrue(a.isAfter(other));
		assertFalse(a.isAfter(flow.node("elsewhere", false)));
	}
}
