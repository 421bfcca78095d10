/*
 * Hash key for a combination of members: the array's hash is computed once, and equals compares
 * elements, which for AMember means identity. The array must therefore not change after
 * construction.
 */
package kd.bos.algox.cube.a;

import java.util.Arrays;

import kd.bos.algox.cube.Member;

public class MemberContext {
	private Member[] members;
	private int hashCode;

	public MemberContext(Member[] members) {
		this.members = members;
		this.hashCode = Arrays.hashCode(members);
	}

	@Override
	public boolean equals(Object obj) {
		return Arrays.equals(this.members, ((MemberContext)obj).members);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}
}
