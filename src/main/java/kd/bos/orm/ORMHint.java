/*
 * Holds query hints: an optional JoinHinter that maps an entity path to a JoinHint, and a
 * query-order string. joinHint asks the hinter and falls back when it is absent or answers null or
 * DEFAULT.
 */
package kd.bos.orm;

/*
 * 查询提示
 */
public final class ORMHint {
	private JoinHinter joinHinter;
	private String queryOrders;
	
	public interface JoinHinter {
		JoinHint hint(String entityPath);
	}
	
	public enum JoinHint {
		DEFAULT("LEFT JOIN"), LEFT("LEFT JOIN"), INNER("INNER JOIN");
		
		private String join;
		
		JoinHint(String join) {
			this.join = join;
		}
		
		public String getJoin() {
			return join;
		}
	}
	
	public JoinHinter getJoinHinter() {
		return joinHinter;
	}
	
	public void setJoinHinter(JoinHinter joinHinter) {
		this.joinHinter = joinHinter;
	}
	
	public JoinHint joinHint(String entityPath) {
		return joinHint(entityPath, JoinHint.LEFT);
	}
	
	public JoinHint joinHint(String entityPath, JoinHint replaceDefaultHint) {
		JoinHint hint = null;
		if (joinHinter != null) {
			hint = joinHinter.hint(entityPath);
		}
		// With no hinter, joinHint("x", INNER) returns INNER, while a hinter that answers DEFAULT
		// with a null replacement gives LEFT.
		if (hint == null || hint == JoinHint.DEFAULT) {
			return replaceDefaultHint == null ? JoinHint.LEFT : replaceDefaultHint;
		}
		return hint;
	}
	
	public String getQueryOrders() {
		return queryOrders;
	}

	public void setQueryOrders(String orderBys) {
		this.queryOrders = orderBys;
	}
}
