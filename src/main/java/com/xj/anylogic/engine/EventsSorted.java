/*
 * Keeps pending event entries ordered by time in a red-black tree whose nodes are the EventEntry
 * objects themselves, with entries of equal time hung in a doubly linked list behind the single
 * tree node for that time. add and remove keep tree links, list links and colors consistent, while
 * a lazily refilled earliestNode cache lets getEarliestNode, getTimeOfEarliest and removeEarliest
 * skip the leftmost walk. removeEarliest picks among simultaneous entries either by a fixed rule
 * or at random with the owner engine's default generator. Serialization writes the entries in time
 * order and rebuilds the tree by re-adding them.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.SnapshotInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Implemented as a red-black tree; events with equal time are chained
 * in a list starting at the tree node.
 */
class EventsSorted implements Serializable {

	private static final long serialVersionUID = 3976793930562184006L;

	/**
	 * Colors follow the convention true for black and false for red.
	 */
	transient private EventEntry root;

	/**
	 * Cached earliest tree node; null means unknown rather than empty, and it is refilled from the
	 * tree on demand.
	 */
	transient private EventEntry earliestNode;

	/**
	 * Adjusted by add and remove without checking membership; eventCount recounts by walking the
	 * structure.
	 */
	transient private long size = 0;
	
	/**
	 * The only non-static field not marked transient, so it is the one field defaultWriteObject
	 * stores.
	 */
	boolean deterministicSimultaneousSelectionMode = true;

	transient private Engine owner;

	public EventsSorted(final Engine owner) {
		this.owner = owner;
	}

	void add(EventEntry newEvent) {
		size++;
		// A null cache stays null here; an entry with the same time as the cached node is chained
		// behind it instead of replacing it.
		if (earliestNode != null && newEvent.time < earliestNode.time)
			earliestNode = newEvent;

		EventEntry entry = root;
		// All links of the new entry are overwritten so that no stale values on the object reach
		// the tree.
		if (entry == null) {
			root = newEvent;
			entry = root;
			entry.parent = null;
			entry.left = null;
			entry.right = null;
			entry.next = null;
			entry.prev = null;
			entry.color = true;
		} else {
			while (true) {
				if (newEvent.time < entry.time) {
					if (entry.left != null)
						entry = entry.left;
					else {
						entry.left = newEvent;
						newEvent.parent = entry;
						entry = newEvent;
						entry.left = null;
						entry.right = null;
						entry.next = null;
						entry.prev = null;
						// New tree nodes are set black here, then fixAfterInsertion turns them red
						// before rebalancing.
						entry.color = true;
						fixAfterInsertion(entry);
						break;
					}
				} else if (newEvent.time > entry.time) {
					if (entry.right != null)
						entry = entry.right;
					else {
						entry.right = newEvent;
						newEvent.parent = entry;
						entry = newEvent;
						entry.left = null;
						entry.right = null;
						entry.next = null;
						entry.prev = null;
						entry.color = true;
						fixAfterInsertion(entry);
						break;
					}
				} else { // same time: chain right after the tree node
					// A chained entry has a non-null prev and no parent or children; it goes
					// directly after the tree node, so adding A, B, C at one time gives the chain
					// A, C, B.
					newEvent.parent = null;
					newEvent.left = null;
					newEvent.right = null;
					newEvent.next = entry.next;
					newEvent.prev = entry;
					newEvent.color = true;
					entry.next = newEvent;
					if (newEvent.next != null)
						newEvent.next.prev = newEvent;
					break;
				}
			}
		}
	}

	void remove(EventEntry entry) {
		size--;
		if (entry == earliestNode)
			earliestNode = null;

		if (entry.prev != null) {
			entry.prev.next = entry.next;
			if (entry.next != null)
				entry.next.prev = entry.prev;
			return;
		} else if (entry.next != null) {
			if (entry.parent != null) {
				if (entry.parent.left == entry)
					entry.parent.left = entry.next;
				else
					entry.parent.right = entry.next;
				entry.next.parent = entry.parent;
			} else {
				root = entry.next;
			}
			entry.next.prev = null;
			if (entry.left != null) {
				entry.left.parent = entry.next;
				entry.next.left = entry.left;
			}
			if (entry.right != null) {
				entry.right.parent = entry.next;
				entry.next.right = entry.right;
			}
			entry.next.color = entry.color;
			return;
		}

		// With two children, entry and its in-order successor swap positions by relinking rather
		// than copying fields, so the entry object itself ends with at most one child and each
		// node's chain moves with it.
		if (entry.left != null && entry.right != null) {
			EventEntry newEntry = successor(entry);

			EventEntry tmp = entry.parent;
			entry.parent = newEntry.parent;
			newEntry.parent = tmp;
			if (entry.parent.left == newEntry)
				entry.parent.left = entry;
			else
				entry.parent.right = entry;
			if (newEntry.parent != null) {
				if (newEntry.parent.left == entry)
					newEntry.parent.left = newEntry;
				else
					newEntry.parent.right = newEntry;
			}

			newEntry.left = entry.left;
			newEntry.left.parent = newEntry;

			entry.left = null;

			tmp = entry.right;
			entry.right = newEntry.right;
			newEntry.right = tmp;
			if (entry.right != null)
				entry.right.parent = entry;
			newEntry.right.parent = newEntry;

			boolean tmp2 = entry.color;
			entry.color = newEntry.color;
			newEntry.color = tmp2;

			if (root == entry)
				root = newEntry;
		}

		EventEntry replacement = (entry.left != null ? entry.left : entry.right);

		if (replacement != null) {
			// Replace entry with replacement
			replacement.parent = entry.parent;
			if (entry.parent == null)
				root = replacement;
			else if (entry == entry.parent.left)
				entry.parent.left = replacement;
			else
				entry.parent.right = replacement;

			// fix replacement
			if (entry.color)
				fixAfterDeletion(replacement);
		} else if (entry.parent == null) { // we are the only node
			root = null;
		} else { // No children. Use self as phantom replacement and unlink.
			if (entry.color)
				fixAfterDeletion(entry);

			if (entry.parent != null) {
				if (entry == entry.parent.left)
					entry.parent.left = null;
				else if (entry == entry.parent.right)
					entry.parent.right = null;
			}
		}
	}

	EventEntry getEarliestNode() {
		if (earliestNode == null && !isEmpty())
			earliestNode = earliest();
		return earliestNode;
	}

	double getTimeOfEarliest() {
		if (earliestNode == null) {
			if (isEmpty())
				return Double.NEGATIVE_INFINITY;
			earliestNode = earliest();
		}
		return earliestNode.time;
	}

	EventEntry removeEarliest() {
		if (earliestNode == null) {
			if (isEmpty())
				return null;
			earliestNode = earliest();
		}

		EventEntry earliest = earliestNode;
		// In deterministic mode the entry right after the tree node is taken first, so the chain
		// A, C, B is removed as C, then B, then A.
		if (earliest.next != null) {
			if (!deterministicSimultaneousSelectionMode) {
				// count is the number of chained entries, so positions run from 0 (the tree node)
				// to count (the last entry); the drawn position is reached from the nearer end,
				// e.g. count 4 and draw 3 start at position 4 and step back once.
				int count = 1;
				EventEntry last = earliest.next;
				while (last.next != null) {
					last = last.next;
					count++;
				}

				int uniform = uniform_discr(count);
				
				if (uniform <= count / 2) {
					while (uniform > 0) {
						earliest = earliest.next;
						uniform--;
					}
				} else {
					earliest = last;
					while (uniform < count) {
						earliest = earliest.prev;
						uniform++;
					}
				}
			} else
				earliest = earliest.next;
		}

		// Removing a chained entry leaves the cached tree node valid; removing the tree node
		// clears the cache for the next call to refill.
		remove(earliest);
		return earliest;
	}
	
	/**
	 * Emptiness is judged from root, not from the size counter.
	 */
	boolean isEmpty() {
		if (root == null)
			return true;
		return false;
	}

	void clear() {
		size = 0;
		root = null;
		earliestNode = null;
	}

	long size() {
		return size;
	}

	/**
	 * Walks every tree node in time order plus its chain, in linear time, giving a count
	 * independent of size().
	 */
	long eventCount() {
		long count = 0;
		EventEntry entry = earliest();
		while (entry != null) {
			count++;

			EventEntry next = entry.next;
			while (next != null) {
				count++;
				next = next.next;
			}

			entry = successor(entry);
		}

		return count;
	}

	/**
	 * Linear scan comparing by identity, not by time.
	 */
	boolean contains(EventEntry entry) {
		EventEntry eventEntry = earliest();
		while (eventEntry != null) {
			if (eventEntry == entry)
				return true;

			EventEntry next = eventEntry.next;
			while (next != null) {
				if (next == entry)
					return true;
				next = next.next;
			}

			eventEntry = successor(eventEntry);
		}

		return false;
	}

	/**
	 * Returns the black height of the subtree (null counts as 0) and asserts that the root is
	 * black, that red nodes have no red children, and that both sides have equal black height; the
	 * checks run only with assertions enabled.
	 */
	int checkTree(EventEntry node) {
		if (node == null)
			return 0;

		assert node != root || node.color;

		assert node.color || node.left == null || node.left.color;

		assert node.color || node.right == null || node.right.color;

		int left = checkTree(node.left);
		int right = checkTree(node.right);
		assert left == right;

		return left + (node.color ? 1 : 0);
	}

	/**
	 * Passing true switches removeEarliest to random selection among simultaneous entries.
	 */
	void setRandomSimultaneousSelectionMode(boolean val) {
		deterministicSimultaneousSelectionMode = !val;
	}
	
	private EventEntry earliest() {
		EventEntry entry = root;
		if (entry != null) {
			while (entry.left != null)
				entry = entry.left;
		}
		return entry;
	}

	/**
	 * A null child counts as black.
	 */
	private static boolean colorOf(EventEntry p) {
		return (p == null ? true : p.color);
	}

	private static EventEntry parentOf(EventEntry p) {
		return (p == null ? null : p.parent);
	}

	private static void setColor(EventEntry p, boolean c) {
		if (p != null)
			p.color = c;
	}

	private static EventEntry leftOf(EventEntry p) {
		return (p == null) ? null : p.left;
	}

	private static EventEntry rightOf(EventEntry p) {
		return (p == null) ? null : p.right;
	}

	/**
	 * In-order successor among tree nodes; a chained entry has no parent or right child, so it
	 * yields null, and the callers here pass only tree nodes.
	 */
	static EventEntry successor(EventEntry t) {
		if (t == null)
			return null;
		else if (t.right != null) {
			EventEntry p = t.right;
			while (p.left != null)
				p = p.left;
			return p;
		} else {
			EventEntry p = t.parent;
			EventEntry ch = t;
			while (p != null && ch == p.right) {
				ch = p;
				p = p.parent;
			}
			return p;
		}
	}

	/**
	 * Standard red-black insert rebalancing; the null-tolerant helpers let grandparent and uncle
	 * lookups near the root return null instead of throwing.
	 */
	private void fixAfterInsertion(EventEntry x) {
		x.color = false;

		while (x != null && x != root && !x.parent.color) {
			if (parentOf(x) == leftOf(parentOf(parentOf(x)))) {
				EventEntry y = rightOf(parentOf(parentOf(x)));
				if (!colorOf(y)) {
					setColor(parentOf(x), true);
					setColor(y, true);
					setColor(parentOf(parentOf(x)), false);
					x = parentOf(parentOf(x));
				} else {
					if (x == rightOf(parentOf(x))) {
						x = parentOf(x);
						rotateLeft(x);
					}
					setColor(parentOf(x), true);
					setColor(parentOf(parentOf(x)), false);
					if (parentOf(parentOf(x)) != null)
						rotateRight(parentOf(parentOf(x)));
				}
			} else {
				EventEntry y = leftOf(parentOf(parentOf(x)));
				if (!colorOf(y)) {
					setColor(parentOf(x), true);
					setColor(y, true);
					setColor(parentOf(parentOf(x)), false);
					x = parentOf(parentOf(x));
				} else {
					if (x == leftOf(parentOf(x))) {
						x = parentOf(x);
						rotateRight(x);
					}
					setColor(parentOf(x), true);
					setColor(parentOf(parentOf(x)), false);
					if (parentOf(parentOf(x)) != null)
						rotateLeft(parentOf(parentOf(x)));
				}
			}
		}
		root.color = true;
	}

	/**
	 * x carries an extra black that the loop either pushes up toward the root or absorbs through
	 * recoloring and rotation; setting x to root ends the loop.
	 */
	private void fixAfterDeletion(EventEntry x) {
		while (x != root && colorOf(x)) {
			if (x == leftOf(parentOf(x))) {
				EventEntry sib = rightOf(parentOf(x));

				if (!colorOf(sib)) {
					setColor(sib, true);
					setColor(parentOf(x), false);
					rotateLeft(parentOf(x));
					sib = rightOf(parentOf(x));
				}

				if (colorOf(leftOf(sib)) && colorOf(rightOf(sib))) {
					setColor(sib, false);
					x = parentOf(x);
				} else {
					if (colorOf(rightOf(sib))) {
						setColor(leftOf(sib), true);
						setColor(sib, false);
						rotateRight(sib);
						sib = rightOf(parentOf(x));
					}
					setColor(sib, colorOf(parentOf(x)));
					setColor(parentOf(x), true);
					setColor(rightOf(sib), true);
					rotateLeft(parentOf(x));
					x = root;
				}
			} else { 
				// symmetric
				EventEntry sib = leftOf(parentOf(x));

				if (!colorOf(sib)) {
					setColor(sib, true);
					setColor(parentOf(x), false);
					rotateRight(parentOf(x));
					sib = leftOf(parentOf(x));
				}

				if (colorOf(rightOf(sib)) && colorOf(leftOf(sib))) {
					setColor(sib, false);
					x = parentOf(x);
				} else {
					if (colorOf(leftOf(sib))) {
						setColor(rightOf(sib), true);
						setColor(sib, false);
						rotateLeft(sib);
						sib = leftOf(parentOf(x));
					}
					setColor(sib, colorOf(parentOf(x)));
					setColor(parentOf(x), true);
					setColor(leftOf(sib), true);
					rotateRight(parentOf(x));
					x = root;
				}
			}
		}
		setColor(x, true);
	}

	/**
	 * Updates root when the rotated node was the root.
	 */
	private void rotateLeft(EventEntry p) {
		EventEntry r = p.right;
		p.right = r.left;
		if (r.left != null)
			r.left.parent = p;
		r.parent = p.parent;
		if (p.parent == null)
			root = r;
		else if (p.parent.left == p)
			p.parent.left = r;
		else
			p.parent.right = r;
		r.left = p;
		p.parent = r;
	}

	private void rotateRight(EventEntry p) {
		EventEntry l = p.left;
		p.left = l.right;
		if (l.right != null)
			l.right.parent = p;
		l.parent = p.parent;
		if (p.parent == null)
			root = l;
		else if (p.parent.right == p)
			p.parent.right = l;
		else
			p.parent.left = l;
		l.right = p;
		p.parent = l;
	}

	/**
	 * Draws with the owner engine's default generator, so owner must be set, which readObject
	 * restores after deserialization.
	 */
	private int uniform_discr(int n) {
		return Utilities.uniform_discr(0, n, owner.getDefaultRandomGenerator());
	}

	/**
	 * After the default fields, writes each tree node in time order followed by its chain, then a
	 * null that marks the end for readObject.
	 */
	private void writeObject(final ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();

		EventEntry entry = getEarliestNode();
        while (entry != null) {
        	EventEntry tmp = entry;
            do {
            	s.writeObject(tmp);
            	tmp = tmp.next;
            } while (tmp != null);
            entry = EventsSorted.successor(entry);
        }
        
        s.writeObject(null);
    }

    /**
     * Transient fields start at their defaults after reading (root and cache null, size 0), so
     * re-adding each entry rebuilds the tree and the count, and owner is restored first.
     */
    private void readObject(final ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		
		owner = SnapshotInputStream.getEngine(s);
		EventEntry entry;
		while ((entry = (EventEntry) s.readObject()) != null) 
			add(entry);
    }
}
