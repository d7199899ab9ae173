package fr.belmerix.gind.workflow.engine.variable;

import static org.junit.Assert.assertEquals;

import fr.belmerix.gind.workflow.engine.Execution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class VariableValueTest {

	/**
	 * Three children merge into one parent from their own threads; each merge takes 300 ms, and the
	 * third starts while the second runs, after the first has replaced the parent's value.
	 */
	@Test
	public void concurrentMergesIntoOneParentKeepEveryChildsValue() throws Exception {
		VariableValue items = new VariableValue("items", VariableDefinition.Mode.CLONED, (child, childValue, parent, parentValue, numberOfMerge) -> {
			Thread.sleep(300);
			TreeSet<Object> union = new TreeSet<Object>((List<?>) parentValue);
			union.addAll((List<?>) childValue);
			return new ArrayList<Object>(union);
		}, null);
		Execution parent = new Execution("p_main");
		items.assignValue(new ArrayList<Object>(), parent);
		List<Thread> merges = new ArrayList<Thread>();
		for (String name : new String[] { "c1", "c2", "c3" }) {
			Execution child = new Execution("p_" + name);
			items.assignValue(new ArrayList<Object>(Arrays.asList(name)), child);
			merges.add(new Thread(() -> {
				try {
					items.merge(child, parent, 1);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}));
		}
		merges.get(0).start();
		Thread.sleep(100);
		merges.get(1).start();
		Thread.sleep(350);
		merges.get(2).start();
		for (Thread merge : merges) {
			merge.join();
		}
		assertEquals(Arrays.asList("c1", "c2", "c3"), items.getValue(parent));
	}
}
