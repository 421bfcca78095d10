/*
 * Evaluates SQL IN. The first child supplies the tested value, and each later child supplies a
 * candidate: a single value, an array or a Collection whose elements each count as candidates.
 * Matching uses AlgoUtil.equal and stops at the first hit.
 */
package kd.bos.algo.sql.tree.calc;

import java.lang.reflect.Array;
import java.util.Collection;

import kd.bos.algo.RowFeature;
import kd.bos.algo.util.AlgoUtil;

public final class InCalc implements Calc {
    private Calc[] children;

    public InCalc(Calc[] children) {
        this.children = children;
    }

    @Override
    public Object execute(RowFeature row1, RowFeature row2) {
        // With only one child there are no candidates, so the loop never runs and the result is
        // false.
        Object value = children[0].execute(row1, row2);
        Object[] listValues = new Object[children.length - 1];
        // Children after the first match are never evaluated.
        for (int i = 1; i < children.length; i++) {
            listValues[i - 1] = children[i].execute(row1, row2);
            // Arrays are read through reflection, so primitive arrays such as int[] are searched
            // element by element too.
            if (listValues[i - 1] != null && listValues[i - 1].getClass().isArray()) {
                if (inArray(value, listValues[i - 1])) {
                    return true;
                }
            }
            else if (listValues[i - 1] instanceof Collection) {
                if (inCollection(value, (Collection) listValues[i - 1])) {
                    return true;
                }
            }
            else {
                if (AlgoUtil.equal(value, listValues[i - 1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean inArray(Object v, Object array) {
        int len = Array.getLength(array);
        for (int i = 0; i < len; i++) {
            Object o = Array.get(array, i);
            if (AlgoUtil.equal(v, o)) {
                return true;
            }
        }
        return false;
    }

    private boolean inCollection(Object v, Collection<Object> set) {
        for (Object o : set) {
            if (AlgoUtil.equal(v, o)) {
                return true;
            }
        }
        return false;
    }
}
