/*
 * Callbacks for ListSync.Sync: equals pairs a source with a target, update fills a target, create
 * builds one, add and remove edit the list.
 */
package kd.bos.dataentity;

import java.util.List;

/**
 * 列表同步的回调：匹配、更新、创建、添加与移除
 */
public interface IListSyncFunction<SourceT, TargetT> {
	boolean equals(SourceT source, TargetT target);

	void update(SourceT source, TargetT target);

	TargetT create(SourceT source);

	void add(List<TargetT> targetList, TargetT item);

	void remove(List<TargetT> targetList, TargetT item, int index);
}
