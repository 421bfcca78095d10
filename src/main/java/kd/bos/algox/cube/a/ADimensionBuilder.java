/*
 * Collects members in call order, numbering each one. build links every member whose parent id is
 * in the map as a child of that parent and makes the rest roots. It then sorts each child list and
 * the roots by the meta's sort attribute.
 */
package kd.bos.algox.cube.a;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.algox.cube.Dimension;
import kd.bos.algox.cube.DimensionBuilder;
import kd.bos.algox.cube.DimensionMeta;

public class ADimensionBuilder implements DimensionBuilder {
	private HashMap<Object, AMember> memberMap = new HashMap<Object, AMember>();
	private DimensionMeta meta;
	/**
	 * Starts at 1, so the total member's default order 0 stays below every added member.
	 */
	private int globalOrder = 1;

	public ADimensionBuilder(DimensionMeta meta) {
		this.meta = meta;
	}

	@Override
	public void add(Object id, Object parentId, Object[] attValues) {
		AMember member = new AMember(id, parentId, attValues);
		member.globalOrder = globalOrder++;
		// A repeated id replaces the earlier member in the map, while the counter still advances.
		memberMap.put(id, member);
	}

	@Override
	public Dimension build() {
		ArrayList<AMember> rootMembers = new ArrayList<AMember>();
		ArrayList<AMember> allMembers = new ArrayList<AMember>();
		allMembers.addAll(memberMap.values());
		// With no parent field, every member becomes a root and its parent id is cleared.
		if (meta.getParentIdField() == null) {
			rootMembers = allMembers;
			for (AMember member : rootMembers) {
				member.setParentId(null);
			}
		} else {
			for (AMember member : allMembers) {
				AMember parentMember = memberMap.get(member.getParentId());
				// A parent id matching no added member makes this a root and clears its parent id.
				if (parentMember == null) {
					member.setParentId(null);
					rootMembers.add(member);
				} else {
					member.setParentMember(parentMember);
				}
			}
			for (AMember member : allMembers) {
				member.sortChildren(meta.getSortAttIndex());
			}
			// If no member found a parent, the full list is reused as the root list.
			if (rootMembers.size() == allMembers.size()) {
				rootMembers = allMembers;
			}
		}
		MemberSorter.sort(rootMembers, meta.getSortAttIndex());
		return new ADimension(meta, memberMap, rootMembers);
	}

}
