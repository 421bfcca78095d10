/*
 * Row predicate passed to DataSetX.filter through its test method.
 */
package kd.bos.algox;

public abstract class FilterFunction extends Function {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);

}
