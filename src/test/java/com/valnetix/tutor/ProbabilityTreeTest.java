/*
 * Checks the weighted tree by sampling findLeafAt at a thousand evenly spaced points in [0,1), so
 * an item's share of hits estimates its weight over the total, and by walking the leaves after an
 * adjustment.
 */
package com.valnetix.tutor;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ProbabilityTreeTest {

	/** The share of [0,1) over which the tree finds item. */
	private static double share(ProbabilityTree<String> tree, String item) {
		int found = 0;
		for (int i = 0; i < 1000; i++) if (item.equals(tree.findLeafAt(i / 1000.0))) found++;
		return found / 1000.0;
	}

	@Test public void punishedLeavesComeMoreOftenRewardedLess() {
		final ProbabilityTree<String> tree = new ProbabilityTree<String>();
		for (String s : new String[] { "a", "b", "c" }) tree.addLeaf(s, 1);
		assertEquals(1 / 3.0, share(tree, "b"), 0.01);
		// Three leaves of weight 1 give a root over (a,b) and c. The point 0.5 times 3 is 1.5,
		// which is past a's weight of 1, so b doubles to give weights 1,2,1 and a total of 4. Both
		// rewards then land on b again, leaving b at 0.5 of 2.5.
		tree.adjustTreeWeights(0.5, ProbabilityTree.FlashAction.PUNISH_ACTION);
		assertEquals(2 / 4.0, share(tree, "b"), 0.01);
		tree.adjustTreeWeights(0.5, ProbabilityTree.FlashAction.REWARD_ACTION);
		tree.adjustTreeWeights(0.5, ProbabilityTree.FlashAction.REWARD_ACTION);
		assertEquals(0.5 / 2.5, share(tree, "b"), 0.01);
	}

	@Test public void emptyFindsNothingAndWalkKeepsOrderAndWeights() {
		final ProbabilityTree<String> tree = new ProbabilityTree<String>();
		assertNull(tree.findLeafAt(0.5));
		for (int i = 0; i < 6; i++) tree.addLeaf("w" + i, i + 1);
		// Weights 1 to 6 total 21, so the point is 20.79. The root's left four leaves hold 10 and
		// w4 holds 5, so the point falls in w5, which doubles from 6 to 12.
		tree.adjustTreeWeights(0.99, ProbabilityTree.FlashAction.PUNISH_ACTION);
		final List<String> walked = new ArrayList<String>();
		tree.walk((item, weight) -> walked.add(item + "=" + weight));
		assertEquals("[w0=1.0, w1=2.0, w2=3.0, w3=4.0, w4=5.0, w5=12.0]", walked.toString());
	}
}
