package kd.bos.dataentity;

/**
 * 三元组对象
 * 
 * @param <S1> 第1个数据类型
 * @param <S2> 第2个数据类型
 * @param <S3> 第3个数据类型
 */
public class ThreeTuple<S1, S2, S3> extends Tuple<S1, S2> {

	/**
	 * 第3个值
	 */
	public final S3 item3;

	/**
	 * 三元组构造函数
	 * 
	 * @param item1 第1个值
	 * @param item2 第2个值
	 * @param item3 第3个值
	 */
	public ThreeTuple(S1 item1, S2 item2, S3 item3) {
		// Tuple stores item1 and item2. All three fields are final, so the triple is fixed after
		// construction.
		super(item1, item2);
		this.item3 = item3;
	}
}
