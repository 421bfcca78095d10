/*
 * Builds three linked dynamic entity types for the tests. Customer and entry each get a Long
 * primary key and plain fields. Bill gets its own key, scalar and locale-string fields, a single
 * customer reference, a collection of entry rows, and a locale subtype obtained from the bill
 * itself. Each BillTypes instance creates its own new type objects.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Test types: a bill with simple, locale-string, complex (customer), collection (entries) and
 * locale (multilanguagetext) properties.
 */
public final class BillTypes {
	public final DynamicObjectType bill = new DynamicObjectType("bill");
	public final DynamicObjectType customer = new DynamicObjectType("customer");
	public final DynamicObjectType entry = new DynamicObjectType("entry");
	public final DynamicObjectType locale;

	public BillTypes() {
		// Customer and entry are completed first, and bill's complex and collection properties
		// then take these same type objects.
		customer.setAlias("t_de_customer");
		customer.registerSimpleProperty(primaryKey("id"));
		customer.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));

		entry.setAlias("t_de_entry");
		entry.registerSimpleProperty(primaryKey("id"));
		entry.registerSimpleProperty(new DynamicSimpleProperty("price", BigDecimal.class, null));
		// qty is a primitive int with default 0, while price and most other fields are nullable
		// with a null default.
		entry.registerSimpleProperty(new DynamicSimpleProperty("qty", int.class, 0));

		bill.setAlias("t_de_bill");
		bill.registerSimpleProperty(primaryKey("id"));
		bill.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, null));
		bill.registerSimpleProperty(new DynamicSimpleProperty("billdate", Date.class, null));
		// audited is a Boolean object that starts as FALSE rather than null.
		bill.registerSimpleProperty(new DynamicSimpleProperty("audited", Boolean.class, Boolean.FALSE));
		bill.registerSimpleProperty(new DynamicSimpleProperty("title", LocaleString.class, null));
		bill.registerComplexProperty(new DynamicComplexProperty("customer", null, customer, false));
		bill.registerCollectionProperty(new DynamicCollectionProperty("entries", entry));
		// The locale type comes from the bill only after the bill's own properties are registered,
		// and then gets its own name field.
		locale = bill.getOrCreateLocaleType();
		locale.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
	}

	/**
	 * Returns a nullable Long property flagged as primary key, used for id on all three types.
	 */
	private static DynamicSimpleProperty primaryKey(String name) {
		DynamicSimpleProperty pk = new DynamicSimpleProperty(name, Long.class, null);
		pk.setPrimaryKey(true);
		return pk;
	}
}
