package kd.bos.orm.query;

/**
 * 合并数据库查询的信标：标记"在此处处理全部过滤、排序和分组"的位置。
 * Nothing reads the mark yet, so setting it does nothing else.
 */
public class MergeDBBeacon {

	public static void markAboutHandleAllFilterAndOrderAndGroupBy() {
	}
}
