/*
 * A dimension member with an id, a parent id, attribute values and a global order number, also
 * linked into a tree. ADimensionBuilder sets its parent and child list, and ADimension walks the
 * children list and next links.
 */
package kd.bos.algox.cube.a;

import java.util.ArrayList;

import kd.bos.algox.cube.Member;

public class AMember implements Member {
	private static final long serialVersionUID = 5768308048544005547L;
	private Object id;
	private Object parentId;
	private AMember parentMember;
	/**
	 * Null until the first child is added; navigation treats null as a leaf.
	 */
	ArrayList<AMember> children;
	AMember next;
	private Object[] attValues;
	private boolean isTotal;

	public int globalOrder;

	/**
	 * Used only for the total member: id, parent and attributes stay null, and globalOrder stays
	 * 0.
	 */
	AMember() {
		isTotal = true;
	}

	public AMember(Object id, Object parentId) {
		this(id, parentId, null);
	}

	public AMember(Object id, Object[] attValues) {
		this(id, null, attValues);
	}

	public AMember(Object id, Object parentId, Object[] attValues) {
		this.id = id;
		this.parentId = parentId;
		this.attValues = attValues;
	}

	@Override
	public int getGlobalOrder() {
		return globalOrder;
	}

	@Override
	public boolean isTotal() {
		return isTotal;
	}

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public Object getParentId() {
		return parentId;
	}

	public void setParentId(Object parentId) {
		this.parentId = parentId;
	}

	@Override
	public Object getAttributeValue(int index) {
		// Throws for a member built without attribute values, including the total member.
		return attValues[index];
	}

	public Member getParentMember() {
		return parentMember;
	}

	/**
	 * Also appends this member to the parent's child list.
	 */
	void setParentMember(AMember parentMember) {
		this.parentMember = parentMember;
		parentMember.addChild(this);
	}

	private void addChild(AMember member) {
		if (children == null) {
			children = new ArrayList<AMember>();
		}
		children.add(member);
	}

	public void sortChildren(int attrIndex) {
		if (children != null) {
			MemberSorter.sort(children, attrIndex);
		}
	}

	public AMember next() {
		return next;
	}

	@Override
	public int hashCode() {
		// Members with the same number share a hash, but equals is identity, so only the same
		// object matches. globalOrder must not change while the member is in a hashed collection.
		return globalOrder;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	@Override
	public String toString() {
		// The total member has a null id, so it prints as "Total".
		return isTotal ? "Total" : id.toString();
	}
}
