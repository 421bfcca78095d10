/*
 * Sorts a list of AMember objects, by id when attrIndex is negative or otherwise by the attribute
 * at attrIndex, and then chains the sorted members so each one's next field points to the member
 * after it.
 */
package kd.bos.algox.cube.a;

import java.util.ArrayList;
import java.util.Comparator;

public class MemberSorter {
	
	public static void sort(ArrayList<AMember> members ,int attrIndex) {
		if(attrIndex < 0) {
			members.sort(new Comparator<AMember>() {
				@Override
				public int compare(AMember o1, AMember o2) {
					return ((Comparable<Object>)(o1.getId())).compareTo(o2.getId());
				}
			});
		}else {
			members.sort(new Comparator<AMember>() {
				@Override
				public int compare(AMember o1, AMember o2) {
					return ((Comparable<Object>)(o1.getAttributeValue(attrIndex))).compareTo(o2.getAttributeValue(attrIndex));
				}
			});
		}
		// The loop stops before the last element, so an empty or single-element list gets no links
		// set.
		for(int i=0;i<members.size()-1;i++) {
			members.get(i).next = members.get(i+1);
		}
	}
}
