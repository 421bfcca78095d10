package kd.bos.dataentity;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表同步：使目标列表与源列表一致
 */
public class ListSync {

	/**
	 * Each source item is matched against the target items not matched yet. A match is updated;
	 * a source item without a match is created and added, and also updated when
	 * callUpdateFuncWhenCreated is set. Target items left unmatched are then removed, from the
	 * last one back, so the indexes given to remove stay valid.
	 */
	public static <SourceT, TargetT> void Sync(List<SourceT> sourceList, List<TargetT> targetList,
			IListSyncFunction<SourceT, TargetT> syncFunction, boolean callUpdateFuncWhenCreated) {
		List<TargetT> unmatched = new ArrayList<TargetT>(targetList);
		for (SourceT source : sourceList) {
			TargetT match = null;
			int matchIndex = -1;
			for (int i = 0; i < unmatched.size(); i++) {
				if (syncFunction.equals(source, unmatched.get(i))) {
					match = unmatched.get(i);
					matchIndex = i;
					break;
				}
			}
			if (matchIndex >= 0) {
				unmatched.remove(matchIndex);
				syncFunction.update(source, match);
			} else {
				TargetT created = syncFunction.create(source);
				syncFunction.add(targetList, created);
				if (callUpdateFuncWhenCreated) {
					syncFunction.update(source, created);
				}
			}
		}
		for (int i = targetList.size() - 1; i >= 0; i--) {
			TargetT target = targetList.get(i);
			if (containsSame(unmatched, target)) {
				syncFunction.remove(targetList, target, i);
			}
		}
	}

	private static <T> boolean containsSame(List<T> list, T item) {
		for (T t : list) {
			if (t == item) {
				return true;
			}
		}
		return false;
	}
}
