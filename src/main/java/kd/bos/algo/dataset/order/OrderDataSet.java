/*
 * Sorts all rows of its single input by the order items and keeps the input's row layout. The
 * iterator first writes the whole input into an order store and only then iterates over the store.
 * As a result, no row comes out until the input is fully consumed.
 */
package kd.bos.algo.dataset.order;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.StoreFactory;

public class OrderDataSet extends AbstractDataSet {
	private OrderItem[] orderItems;
	AbstractDataSet input;
	public OrderDataSet(AbstractDataSet child, OrderItem[] orderItems) {
		super("Order",child);
	
		this.orderItems = orderItems;
		rowMeta = child.getRowMeta();
	}
	
	
	public OrderDataSet(AbstractDataSet child, String[] exprs) {
		this(child,exprs,null);
	}
	
	public OrderDataSet(AbstractDataSet child, String[] exprs, boolean[] descs) {
		super("Order",child);
		this.orderItems = buildOrderItems(exprs, descs);
		rowMeta = child.getRowMeta();
	}
	
	/**
	 * A direction word after a space overrides descs: "amount desc" gives descending and "name
	 * ASC" ascending. Any second word other than asc also gives descending. Without a direction
	 * word, descs[i] true means descending, and a null descs means ascending.
	 */
	private static OrderItem[] buildOrderItems(String[] exprs, boolean[] descs) {
		OrderItem[] orderItems = new OrderItem[exprs.length];
		for(int i=0;i<exprs.length;i++) {
			String[] parts = exprs[i].split(" ");
			String sortExpr = parts[0];
			boolean asc;
			if(parts.length > 1) 
				asc = "asc".equalsIgnoreCase(parts[1]);
			else
				asc = descs == null ? true : !descs[i];
			orderItems[i]= new OrderItem(sortExpr, asc);
		}
		return orderItems;
	}
	
	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		// The input is kept in a field so that realClose can close it after the iterator is built.
		this.input = getInput(0);
		this.store = StoreFactory.createOrderStore(rowMeta,orderItems);
		store.write(input.innerIterator());
		detachInputs(false);
		return InnerRowIterator.wrapper(store.getRowIterator());
	}
	
	@Override 
	public void realClose() {
	    if(input != null) {
	    	input.close();
	    }
	}
}
