/*
 * Builds an expression node that throws AlgoException naming the given calc whenever it is
 * evaluated; construction itself never fails.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;

public class NotSupportCalc implements Calc {
    private String name;

    public NotSupportCalc(String name) {
        this.name = name;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        throw new AlgoException("Not support calc for "+name);
    }
}
