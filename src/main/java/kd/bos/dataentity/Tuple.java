package kd.bos.dataentity;

/**
 * 2元组对象
 * 
 * @param <S1> 第1个数据类型
 * @param <S2> 第2个数据类型
 */
public class Tuple<S1, S2> {

  /**
   * 创建二元组对象
   * 
   * @param <S1>
   *            第1个数据类型
   * @param <S2>
   *            第2个数据类型
   * @param item1
   *            第1个值
   * @param item2
   *            第2个值
   * @return 创建的二元组对象
   */
  public static <S1, S2> Tuple<S1, S2> create(S1 item1, S2 item2) {
    // Type arguments are inferred from the values.
    return new Tuple<>(item1, item2);
  }

  /**
   * 第1个值
   */
  public final S1 item1;

  /**
   * 第2个值
   */
  public final S2 item2;

  /**
   * 2元组构造函数
   * 
   * @param item1
   *            第1个值
   * @param item2
   *            第2个值
   */
  public Tuple(S1 item1, S2 item2) {
    // Only the references are final; the items themselves may still change. No equals or hashCode
    // is defined here, so tuples with equal items are distinct keys.
    this.item1 = item1;
    this.item2 = item2;
  }

}
