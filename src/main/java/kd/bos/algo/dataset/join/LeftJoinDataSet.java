/*
 * Joins two inputs on key columns through a hybrid hash join, with the left input as the probe
 * side and the right input as the build side. createIterator converts both inputs' rows to RowX
 * and builds a serializer and key comparator per side from leftOrderItems and rightOrderItems. It
 * hands these, with a pair comparator, to HybridHashJoiner. Each pair the joiner emits is
 * converted back to Rows and passed to makeTargetRow. The joiner is kept in hhj so realClose can
 * release it.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.join.hhj.HhjJoinFunction;
import kd.bos.algo.dataset.join.hhj.HybridHashJoiner;
import kd.bos.algo.dataset.store.flk.RowConvert;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.typeutils.GenericPairComparator;
import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.common.typeutils.TypePairComparator;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.util.MutableObjectIterator;

public class LeftJoinDataSet extends JoinDataSet {

    /**
     * Null until createIterator constructs a joiner; it holds only the most recent one.
     */
    private HybridHashJoiner hhj = null;

    public LeftJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
        super("LeftJoin", leftDataSet, rightDataSet, builder);
    }

    @Override
    protected InnerRowIterator createIterator() {
        checkClosed();

        AbstractDataSet leftDataSet = super.getInput(0);
        AbstractDataSet rightDataSet = super.getInput(1);

        RowMeta leftRowMeta = leftDataSet.getRowMeta();
        RowMeta rightRowMeta = rightDataSet.getRowMeta();

        // 构造探测端分解器
        RowXTypeInfo probeTypeInfo = TypeUtil.toRowXType(leftRowMeta);
        TypeSerializer<RowX> probeSerializer = probeTypeInfo.createSerializer(leftRowMeta);
        // Probe keys come from leftOrderItems here and build keys from rightOrderItems below; the
        // pair comparator decides a match by comparing those key columns of one row from each
        // side.
        TypeComparator<RowX> probeComparator = probeTypeInfo.createComparator(leftRowMeta, leftOrderItems);

        // 构造构建端分解器
        RowXTypeInfo buildTypeInfo = TypeUtil.toRowXType(rightRowMeta);
        TypeSerializer<RowX> buildSerializer = buildTypeInfo.createSerializer(rightRowMeta);
        TypeComparator<RowX> buildComparator = buildTypeInfo.createComparator(rightRowMeta, rightOrderItems);

        // 相等比较器
        TypePairComparator<RowX, RowX> recordPairComparator =
                new GenericPairComparator<RowX, RowX>(probeComparator, buildComparator);

        // 探测端输入
        MutableObjectIterator<RowX> probeX =
                RowConvert.toMutableRowXIterator(leftRowMeta, leftDataSet.innerIterator());

        // 构建端输入
        MutableObjectIterator<RowX> buildX =
                RowConvert.toMutableRowXIterator(rightRowMeta, rightDataSet.innerIterator());

        // JOIN 行构造逻辑
        HhjJoinFunction func = new HhjJoinFunction() {
            @Override
            public Row join(RowX probeRowX, RowX buildRowX) {
                // Runs once per pair the joiner emits, decoding each RowX with its own side's meta
                // before makeTargetRow builds the joined row.
                return makeTargetRow(RowConvert.toRow(leftRowMeta, probeRowX),
                        RowConvert.toRow(rightRowMeta, buildRowX));
            }
        };

        try {
            // RightJoinDataSet sets up identical inputs and comparators, and only these boolean
            // flags differ, so this class's join behaviour rests on them.
            hhj = new HybridHashJoiner(probeX, buildX,
                    probeSerializer, probeComparator,
                    buildSerializer, buildComparator,
                    recordPairComparator,
                    1.0, true, false, false, func);

            // open() runs before the iterator is handed out; if it throws, the catch block closes
            // the partly opened joiner.
            hhj.open();
            return InnerRowIterator.wrapper(hhj.getRowIterator());
        } catch (Exception e) {
            if (hhj != null) {
                hhj.close();
            }
            // An AlgoException passes through unchanged, and any other exception, including
            // checked ones from the joiner, is wrapped, so callers see a single exception type.
            if (e instanceof AlgoException) {
                throw (AlgoException) e;
            }
            throw new AlgoException(e);
        }
    }
    @Override
    public void realClose() {
        // Releases only the joiner; this method does not close the input data sets.
        if(hhj != null){
            hhj.close();
        }
    }
}
