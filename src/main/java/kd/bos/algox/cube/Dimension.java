package kd.bos.algox.cube;

import java.io.Serializable;
import java.util.Iterator;
import java.util.function.Predicate;

/**
 * 维度，由树形成员构成
 * 
 */
public interface Dimension extends Serializable {
	/**
	 * 维度ID唯一标识
	 */
	String getId();

	/**
	 * 维度Meta数据
	 */
	DimensionMeta getMeta();

	/**
	 * 根成员枚举器
	 */
	Iterator<? extends Member> rootMemberIterator();

	/**
	 * 全成员枚举器
	 */
	Iterator<? extends Member> allMemberIterator();

	/**
	 * 得到指定ID的成员
	 */
	Member getMember(Object id);

	/**
	 * 得到维度的总计成员对象
	 */
	Member getTotalMember();

	/**
	 * 创建枚举器，可按满足条件的全局顺序枚举成员
	 * 
	 * @param includeTotal 是否包括总计行
	 * @param totalFirst   总计行排在最前面还是最后面
	 * @param filter       行过滤条件，满足过滤条件的成员才输出
	 */
	Iterator<Member> createMemberIterator(boolean includeTotal, boolean totalFirst,
			Predicate<Member> filter);
}
