/*
 * Orders rows by a list of sort expressions, and can compare rows from two different layouts, as
 * in a join. The constructor parses and compiles each side's expressions against that side's row
 * meta once. compare then evaluates the keys in order and returns at the first key that differs.
 * When both sides share the same item array, the compiled calcs are reused.
 */
package kd.bos.algo.dataset.order;

import com.google.common.base.Preconditions;

import java.util.Comparator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.JoinHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.util.AlgoUtil;

public class OrderComparator implements Comparator<Row> {
	/**
	 * Only the first side's items are kept, so their asc flags set the direction of every key for
	 * both sides.
	 */
	private OrderItem[] orderItems1;
	private Calc[] calcs1;
	private Calc[] calcs2;
	private JoinHint joinHint;

	public OrderComparator(RowMeta rowMeta, OrderItem[] orderItems) {
		this(rowMeta, orderItems, rowMeta, orderItems);
	}

	public OrderComparator(RowMeta rowMeta1, OrderItem[] orderItems1, RowMeta rowMeta2, OrderItem[] orderItems2) {
		this(rowMeta1, orderItems1, rowMeta2, orderItems2, null);
	}

	public OrderComparator(RowMeta rowMeta1, OrderItem[] orderItems1, RowMeta rowMeta2, OrderItem[] orderItems2,
			JoinHint joinHint) {
		// Both sides must yield the same number of keys, because compare walks them by a shared
		// index.
		Preconditions.checkArgument(orderItems1.length == orderItems2.length);
		this.orderItems1 = orderItems1;
		this.joinHint = joinHint;
		ExprParser parser1 = new ExprParser(rowMeta1);
		calcs1 = new Calc[orderItems1.length];
		CompileContext cc1 = new CompileContext(rowMeta1, null);
		for (int i = 0; i < calcs1.length; i++) {
			calcs1[i] = parser1.parse(orderItems1[i].expr).compile(cc1);
		}
		// This is a reference check only: two equal but separate arrays are parsed and compiled a
		// second time.
		if (orderItems2 == orderItems1) {
			calcs2 = calcs1;
		} else {
			ExprParser parser2 = new ExprParser(rowMeta2);
			CompileContext cc2 = new CompileContext(rowMeta2, null);
			calcs2 = new Calc[orderItems2.length];
			for (int i = 0; i < calcs2.length; i++) {
				calcs2[i] = parser2.parse(orderItems2[i].expr).compile(cc2);
			}
		}
	}
	
	/**
	 * Only a join hint that asks for it turns a missing value into the integer 0, so that null
	 * sorts and matches like zero. Otherwise null is returned as is.
	 */
	public Object nullToZero(Object o) {
		if(o == null && joinHint != null && joinHint.isNullAsZero()) {
			return 0;
		}else {
			return o;
		}
	}
	
	@Override
	public int compare(Row r1, Row r2) {
		for (int i = 0; i < orderItems1.length; i++) {
			Object o1 = nullToZero(calcs1[i].execute(r1, null));
			Object o2 = nullToZero(calcs2[i].execute(r2, null));
			// A null sorts before any value in ascending order and after it in descending order.
			// Two nulls count as equal, and the loop moves to the next key.
			if (o1 == null) {
				if (o2 != null)
					return orderItems1[i].asc ? -1 : 1;
			} else if (o2 == null) {
				return orderItems1[i].asc ? 1 : -1;
			} else if (o1 instanceof Number && o2 instanceof Number) {
				int r = AlgoUtil.compareNumber((Number) o1, (Number) o2);
				if (r != 0)
					return orderItems1[i].asc ? r : -1 * r;
			} else if (o1 instanceof Number && !(o2 instanceof Number)) {
				throw new AlgoException("Value not compatible," + o1 + "(" + o1.getClass() + ")<>" + o2 + "(" + o2.getClass() + ")");
			} else if (!(o1 instanceof Number) && o2 instanceof Number) {
				throw new AlgoException("Value not compatible," + o1 + "(" + o1.getClass() + ")<>" + o2 + "(" + o2.getClass() + ")");
			} else if (o1 instanceof Comparable) {
				@SuppressWarnings("unchecked")
				int r = ((Comparable<Object>) o1).compareTo(o2);
				if (r != 0)
					return orderItems1[i].asc ? r : -1 * r;
			} else {
				throw new AlgoException("Value not be comparable:" + o1);
			}
		}
		// Every key matched, so the rows tie.
		return 0;
	}

}
