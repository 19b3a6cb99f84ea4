package com.valnetix.tutor;

/**
 * A binary tree whose leaves hold weighted items and whose inner nodes hold the sum of the
 * weights beneath them, so that finding a leaf by weight and adjusting it follow one path.
 */
public class ProbabilityTree<T> {

	public enum FlashAction { REWARD_ACTION, PUNISH_ACTION }

	public interface Visitor<T> {
		void visit(T item, double weight);
	}

	private static class Node<T> {
		final T item;
		double weight;
		int count = 1;
		Node<T> left, right;

		Node(T item, double weight) {
			this.item = item;
			this.weight = weight;
		}

		Node(Node<T> left, Node<T> right) {
			this(null, 0);
			this.left = left;
			this.right = right;
			sum();
		}

		void sum() {
			count = left.count + right.count;
			weight = left.weight + right.weight;
		}
	}

	private Node<T> root = null;

	public void addLeaf(T item, double weight) {
		root = add(root, new Node<T>(item, weight));
	}

	// Leaves are appended on the right; a full subtree (a power of two leaves) gets a new parent,
	// so the tree stays balanced and keeps the order in which the leaves were added.
	private Node<T> add(Node<T> node, Node<T> leaf) {
		if (node == null) return leaf;
		if ((node.count & (node.count - 1)) == 0) return new Node<T>(node, leaf);
		node.right = add(node.right, leaf);
		node.sum();
		return node;
	}

	/**
	 * @param at a fraction in [0,1) of the total weight
	 * @return the item whose stretch of the cumulative weights holds it, or null when empty
	 */
	public T findLeafAt(double at) {
		return root == null ? null : follow(root, at * root.weight, 1).item;
	}

	/**
	 * Halves (reward) or doubles (punish) the weight of the leaf found at the same point.
	 */
	public void adjustTreeWeights(double at, FlashAction action) {
		if (root != null)
			follow(root, at * root.weight, action == FlashAction.REWARD_ACTION ? 0.5 : 2);
	}

	// Walks down to the leaf holding the point, multiplies its weight by factor and renews the
	// sums on the way back up.
	private Node<T> follow(Node<T> node, double point, double factor) {
		if (node.left == null) {
			node.weight *= factor;
			return node;
		}
		final Node<T> leaf = point < node.left.weight ? follow(node.left, point, factor)
				: follow(node.right, point - node.left.weight, factor);
		node.sum();
		return leaf;
	}

	/**
	 * Visits every leaf with its weight, in the order the leaves were added.
	 */
	public void walk(Visitor<T> visitor) {
		walk(root, visitor);
	}

	private void walk(Node<T> node, Visitor<T> visitor) {
		if (node == null) return;
		if (node.left == null) visitor.visit(node.item, node.weight);
		else {
			walk(node.left, visitor);
			walk(node.right, visitor);
		}
	}
}
