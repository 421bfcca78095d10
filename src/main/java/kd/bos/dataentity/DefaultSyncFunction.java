package kd.bos.dataentity;

import java.util.List;

/**
 * List synchronization that adds to and removes from the target list itself; subclasses supply
 * matching, updating and creating.
 */
public abstract class DefaultSyncFunction<SourceT, TargetT> implements IListSyncFunction<SourceT, TargetT> {

	@Override
	public void add(List<TargetT> targetList, TargetT item) {
		targetList.add(item);
	}

	@Override
	public void remove(List<TargetT> targetList, TargetT item, int index) {
		targetList.remove(index);
	}
}
