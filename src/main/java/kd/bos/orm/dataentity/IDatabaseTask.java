/*
 * execute returns an int, and getLevel gives the key that tasks are ordered by.
 */
package kd.bos.orm.dataentity;

/**
 * 数据库任务：按级别顺序执行。
 */
public interface IDatabaseTask {

	int execute();

	int getLevel();
}
