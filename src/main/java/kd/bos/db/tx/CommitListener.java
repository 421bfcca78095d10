/*
 * Transaction callbacks whose methods are all no-ops by default, so implementers override only the
 * hooks they need.
 */
package kd.bos.db.tx;

/**
  *
  * 事务事件监听器。 用于监听事务提交、回滚和结束的通知。
  *
*/
public interface CommitListener {
	default void preCommit(){};
	default void onCommitted(){};
	
	default void preRollback(){};
	default void onRollbacked(){};
	
	default void onEnded(boolean rollbacked){};
}
