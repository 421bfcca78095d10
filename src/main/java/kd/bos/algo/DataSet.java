package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

/**
 * 数据集
 */
public interface DataSet extends AutoCloseable, Iterable<Row>, Iterator<Row> {
    /**
     * 获取元数据信息
     *
     * @return
     */
    RowMeta getRowMeta();

    /**
     * The type is both Iterable and Iterator, so rows can be read through hasNext/next directly or
     * through iterator().
     */
    @Override
    Iterator<Row> iterator();

    /*
     * 是否还有下一个
     *
     * @return
     */
    @Override
    boolean hasNext();

    /**
     * 下一个
     *
     * @return
     */
    @Override
    Row next();

    /**
     * 是否有数据
     *
     * @return
     */
    boolean isEmpty();

    /**
     * 指定若干字段构成新的数据集. <br>
     */
    DataSet select(String... fieldNames);

    /**
     * 指定若干字段构成新的数据集. <br>
     *
     * @param fieldName 字段名称
     * @return
     */
    DataSet select(String fieldName);

    /**
     * 添加字段. <br>
     *
     * @param fieldName
     * @param expression
     * @return
     */
    DataSet addField(String fieldName, String expression);

    /**
     * 添加空字段.
     * @param fieldName
     * @return
     */
    DataSet addNullField(String fieldName);

    /**
     * 添加空字段.
     * @param fieldNames
     * @return
     */
    DataSet addNullField(String... fieldNames);

    /**
     * 平衡字段.
     * @param fieldName
     * @param expression
     * @return
     */
    DataSet addBalanceField(String fieldName, String expression);

    /**
     * 删除字段. <br>
     *
     * @param fieldNames
     * @return
     */
    DataSet removeFields(String... fieldNames);

    /**
     * 过滤. <br>
     */
    DataSet filter(String expression);

    /**
     * 过滤. <br>
     */
    DataSet filter(String expression, Map<String, Object> variables);

    /**
     * 排序. <br>
     *
     * @param fieldNames
     * @return
     */
    DataSet orderBy(String[] fieldNames);

    /**
     * 根据指定字段分组
     *
     * @param fieldNames
     * @return
     */
    GroupbyDataSet groupBy(String[] fieldNames);

    /**
     * 根据指定字段分组
     *
     * @param fieldNames
     * @param sortType   排序规则
     * @return
     */
    GroupbyDataSet groupBy(String[] fieldNames, boolean[] sortType);

    /**
     * 数据集规约成hash表. <br>
     *
     * @param keyField
     * @return
     */
    HashTable toHashTable(String keyField);

    /**
     * 哈希连接查询,将一个大数据集和小数据集进行连接查询. <br>
     *
     * @param hashTable
     * @param keyField
     * @param fieldNames
     * @return
     */
    HashJoinDataSet hashJoin(HashTable hashTable, String keyField, String[] fieldNames);

    /**
     * Same as the three-argument form, with nullAsZero given explicitly instead of taken from
     * defaults.
     */
    HashJoinDataSet hashJoin(HashTable hashTable, String keyField, String[] fieldNames, boolean nullAsZero);


    /**
     * 与其他数据集进行连接查询
     *
     * @param other
     * @return
     */
    JoinDataSet join(DataSet other);

    /**
     * 与其他数据集进行连接查询
     *
     * @param other
     * @param hint
     * @return
     */
    JoinDataSet join(DataSet other, JoinHint hint);

    /**
     * 与其他数据集按指定的连接类型进行连接查询
     *
     * @param other
     * @param joinType
     * @return
     */
    JoinDataSet join(DataSet other, JoinType joinType);

    /**
     * 与其他数据集按指定的连接类型进行连接查询
     *
     * @param other
     * @param joinType
     * @param hint
     * @return
     */
    JoinDataSet join(DataSet other, JoinType joinType, JoinHint hint);

    /**
     * 和其他数据集进行union合并
     *
     * @param other
     * @return
     */
    DataSet union(DataSet other);

    /**
     * 返回前N行. <br>
     *
     * @param n
     * @return
     */
    DataSet top(int n);

    /**
     * 返回一个指定范围的数据集. <br>
     *
     * @param start
     * @param limit
     * @return
     */
    DataSet range(int start, int limit);

    /**
     * 数据集复制
     *
     * @return
     */
    DataSet copy();

    /**
     * 对某列进行计数
     * @param field
     * @param distinct
     * @return
     */
    int count(String field, boolean distinct);

    /**
     * 缓存当前数据集.
     *
     * @return
     */
    CachedDataSet cache(CacheHint cacheHint);

    /**
     * 创建一个缓存构造器. <br>
     *
     * @param cacheHint 缓存设置提示
     * @return
     */
    CachedDataSet.Builder cacheBuilder(CacheHint cacheHint);

    /**
     * 直接打印数据集. <br>
     *
     * @param close 是否在打印完成后关闭连接
     */
    void print(boolean close);

    /**
     * 强制关闭连接.
     */
    @Override
    void close();

    /**
     * Assigns an identifier to this data set.
     */
    void setId(String id);

    /**
     * Registers a callback around close.
     */
    public void addListener(Listener listener);

    /**
     * Both hooks default to no-op, so an implementer overrides only the one it needs.
     */
    public interface Listener {
        default void beforeClosed() {

        }
        default void afterClosed() {

        }
    }
}
