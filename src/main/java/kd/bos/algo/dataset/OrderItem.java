/*
 * Immutable sort key made of an expression string and a direction, ascending unless stated
 * otherwise.
 */
package kd.bos.algo.dataset;

public class OrderItem {

    public final String expr;
    public final boolean asc;

    public OrderItem(String expr) {
        this(expr, true);
    }
    
    public OrderItem(String expr, boolean asc) {
        this.expr = expr;
        this.asc = asc;
    }
}
