/*
 * A built dimension keeps its members in a map by id for lookup, and in a tree of root list, child
 * lists and sibling links for ordered walks. createMemberIterator walks the tree depth first,
 * visiting each member before its children and its children before its next sibling. It skips the
 * subtree of any member the filter rejects and can add the total member first or last.
 */
package kd.bos.algox.cube.a;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.algo.util.ObjectRef;
import kd.bos.algox.cube.Dimension;
import kd.bos.algox.cube.DimensionMeta;
import kd.bos.algox.cube.Member;

public class ADimension implements Dimension {

	private static final long serialVersionUID = -2032972273356669105L;
	private DimensionMeta meta;
	private HashMap<Object, AMember> memberMap;
	private ArrayList<AMember> rootMembers;
	/**
	 * Kept out of memberMap, so getMember never returns it; the no-argument AMember constructor
	 * marks it as total with a null id.
	 */
	private Member totalMember;

	public ADimension(DimensionMeta meta, HashMap<Object, AMember> memberMap, ArrayList<AMember> rootMembers) {
		this.meta = meta;
		this.memberMap = memberMap;
		this.rootMembers = rootMembers;
		this.totalMember = new AMember();
	}

	@Override
	public DimensionMeta getMeta() {
		return meta;
	}

	@Override
	public Iterator<? extends Member> rootMemberIterator() {
		return rootMembers.iterator();
	}

	@Override
	public Iterator<? extends Member> allMemberIterator() {
		// Yields members in HashMap order, not tree order.
		return memberMap.values().iterator();
	}

	@Override
	public Member getMember(Object id) {
		return memberMap.get(id);
	}

	@Override
	public String getId() {
		return meta.getId();
	}

	@Override
	public Member getTotalMember() {
		return totalMember;
	}

	@Override
	public Iterator<Member> createMemberIterator(boolean includeTotal, boolean totalFirst, Predicate<Member> filter) {
		// The total member is added outside the filter and is never tested against it.
		if (!includeTotal) {
			return createMemberIterator(filter);
		}
		if (totalFirst) {
			return Iterators.concat(Iterators.singletonIterator(totalMember), createMemberIterator(filter));
		} else {
			return Iterators.concat(createMemberIterator(filter), Iterators.singletonIterator(totalMember));
		}
	}

	/**
	 * Starts at the first root's sibling chain; rootMembers.get(0) throws if the dimension has no
	 * roots.
	 */
	public Iterator<Member> createMemberIterator(Predicate<Member> filter) {
		ObjectRef<AMember> memberPoint = new ObjectRef<AMember>();
		AMember m;
		List<AMember> currentMembers = rootMembers;
		// first matching member among the root siblings
		for (m = currentMembers.get(0); m != null; m = m.next()) {
			if (filter == null || filter.test(m)) {
				break;
			}
		}
		// If every root fails the filter, the walk is empty even when deeper members would pass,
		// because a rejected root's subtree is skipped.
		if (m == null) {
			return kd.bos.algo.dataset.Iterators.createEmpty();
		}

		memberPoint.set(m);
		// memberPoint holds the member to return next, and each next() call computes the following
		// one in advance.
		return new Iterator<Member>() {

			@Override
			public boolean hasNext() {
				return !memberPoint.isNull();
			}

			@Override
			public Member next() {
				AMember ret = memberPoint.remove();
				AMember next = moveNext(ret, filter);
				memberPoint.set(next);
				return ret;
			}
		};
	}

	/**
	 * Tries the first child, then the next sibling, then the next sibling of the nearest ancestor
	 * that has one. Once a
	 * candidate fails the filter, ignoreChildren stays set and later steps move across siblings
	 * only, so a rejected member's subtree is never visited.
	 */
	private AMember moveNext(AMember member, Predicate<Member> filter) {
		AMember next = null;
		boolean ignoreChildren = false;
		for (;;) {
			AMember cursor = next != null ? next : member;
			if (member == null && next == null) {
				next = rootMembers.get(0);
			} else {
				if (next != null && ignoreChildren) {
					next = next.next();
				} else {
					if (!ignoreChildren && member.children != null) {
						next = member.children.get(0);
					} else {
						next = member.next();
					}
				}
			}
			if (next == null) {
				// Example: roots A (children A1, A2) and B. If A2 is the last child and has no
				// children, the climb reaches A and returns B.
				for (AMember p = (AMember) cursor.getParentMember(); next == null && p != null; p = (AMember) p.getParentMember()) {
					next = p.next();
				}
			}
			if (next == null) {
				return null;
			}
			if (filter == null) {
				return next;
			}
			if (filter.test(next)) {
				return next;
			}
			// Example: after A, A1 is rejected, so the next pass tries A1's sibling A2 instead of
			// A1's children.
			ignoreChildren = true;
		}

	}

	@Override
	public String toString() {
		return meta.toString();
	}

}
