/*
 * Adapts an algox JoinFunction to Flink's rich join interface by delegating each matched pair of
 * rows to the inner function. The declared output type comes from the inner function's result
 * RowMeta, since a join's output schema differs from either input.
 */
package kd.bos.algox.flink.core.myfunc;

import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.functions.RichJoinFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;

public class MyJoinFunction extends RichJoinFunction<RowX, RowX, RowX> implements ResultTypeQueryable<RowX> {
    private static final long serialVersionUID = 1L;
    private JoinFunction innerFunc;
    private RowXTypeInfo typeInfo;

    public MyJoinFunction(JoinFunction innerFunc) {
        this.innerFunc = innerFunc;
        this.typeInfo = TypeUtil.toRowXType(innerFunc.getResultRowMeta());
    }

    @Override
    public TypeInformation<RowX> getProducedType() {
        return (TypeInformation) typeInfo;
    }

    @Override
    public RowX join(RowX row1, RowX row2) throws Exception {
        // Each matched pair yields exactly the one row the inner function returns.
        return innerFunc.join(row1, row2);
    }
}
