/*
 * Result for one table: sync means it is in the synced-table set, and last means its read position
 * has caught up.
 */
package kd.bos.db.blinking;

public class BlinkingTableInfo {
	private String tableName;
	private boolean sync;
	private boolean last;
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public boolean isSync() {
		return sync;
	}
	public void setSync(boolean sync) {
		this.sync = sync;
	}
	public boolean isLast() {
		return last;
	}
	public void setLast(boolean last) {
		this.last = last;
	}
}
