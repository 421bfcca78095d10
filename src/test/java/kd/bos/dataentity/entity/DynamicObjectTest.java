/*
 * Exercises DynamicObject and its metadata on the bill, customer, entry and locale types that
 * BillTypes builds. The first test covers values set and read by name and by path, parents of
 * entry rows, and locale values stored as rows. It also covers dirty and business-change state,
 * deep clones with and without keys, and type clones. The other tests cover entry-row bookkeeping
 * for inserts, updates and deletes, initialisation mode, defaults in dirty lists and
 * property-collection lookup. They also cover weak holding in CollectionWithParent and the errors
 * for bad names and paths. Each test builds its own BillTypes, so no state is shared.
 */
package kd.bos.dataentity.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.dataentity.collections.CollectionWithParent;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.BillTypes;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObjectTest {

	/**
	 * D6: values, states and clones of a bill with simple, complex, collection and locale
	 * properties.
	 */
	@Test
	public void dynamicObjectValuesStatesAndClones() throws Exception {
		BillTypes types = new BillTypes();
		DynamicObjectType dt = types.bill;
		// The second constructor argument is the primary key.
		DynamicObject bill = new DynamicObject(dt, 1L);
		assertEquals(1L, bill.getPkValue());
		// audited reads false before anything is set.
		assertFalse(bill.getBoolean("audited"));

		bill.set("number", "B-001");
		DynamicObject customer = new DynamicObject(types.customer, 7L);
		customer.set("name", "ACME");
		bill.set("customer", customer);
		// A dotted path sets name on the customer object already stored on the bill, replacing
		// ACME.
		bill.set("customer.name", "ACME Ltd");
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("entries");
		DynamicObject row = entries.addNew();
		row.set("id", 11L);
		row.set("price", new BigDecimal("2.50"));
		// addNew links the row to the bill, and both row.getParent and the entry type's getParent
		// report that.
		assertSame(bill, row.getParent());
		assertSame(bill, types.entry.getParent(row));
		// An int property that was never set reads 0.
		assertEquals(0, row.getInt("qty"));
		// A path indexes entry rows with [n], here the first row's price.
		assertEquals(new BigDecimal("2.50"), bill.get("entries[0].price"));
		assertEquals("ACME Ltd", bill.getString("customer.name"));

		LocaleDynamicObjectCollection localeRows = (LocaleDynamicObjectCollection) bill.get(DynamicObjectType.LocalePropertyName);
		// OrmLocaleValue views the bill's locale rows through the locale type's name property;
		// each setItem fills the row for one language, so two languages give two rows.
		OrmLocaleValue name = new OrmLocaleValue(localeRows, (DynamicSimpleProperty) types.locale.getProperty("name"));
		name.setItem("zh_CN", "单据");
		name.setItem("en_US", "Bill");
		assertEquals(2, localeRows.size());
		assertEquals("Bill", name.getItem("en_US"));
		// With zh_CN and en_US set, the default item is the zh_CN value.
		assertEquals("单据", name.getDefaultItem());
		assertEquals(new HashSet<>(Arrays.asList("zh_CN", "en_US")), name.keySet());

		assertTrue(dt.isDirty(bill));
		assertTrue(bill.getDataEntityState().isBizChanged());
		// setFromDatabase clears the dirty state, so after number changes it is the only dirty
		// property.
		dt.setFromDatabase(bill);
		assertFalse(dt.isDirty(bill));
		bill.set("number", "B-002");
		assertEquals(Arrays.asList(dt.getProperty("number")), dt.getDirtyProperties(bill));

		// CloneUtils(false, false) makes a deep copy that keeps primary keys: the customer and the
		// row are new objects with equal values, and both locale rows come along.
		DynamicObject copy = (DynamicObject) new CloneUtils(false, false).clone(bill);
		assertEquals("B-002", copy.getString("number"));
		assertEquals(1L, copy.getPkValue());
		assertNotSame(customer, copy.get("customer"));
		assertEquals("ACME Ltd", copy.getString("customer.name"));
		DynamicObject copiedRow = copy.getDynamicObjectCollection("entries").get(0);
		assertNotSame(row, copiedRow);
		assertEquals(new BigDecimal("2.50"), copiedRow.getBigDecimal("price"));
		assertEquals(2, copy.getDynamicObjectCollection(DynamicObjectType.LocalePropertyName).size());

		// With true as the second argument, the keys of the bill and its rows are cleared, and the
		// copy counts as dirty.
		DynamicObject newCopy = (DynamicObject) new CloneUtils(false, true).clone(bill);
		assertNull(newCopy.getPkValue());
		assertNull(newCopy.getDynamicObjectCollection("entries").get(0).getPkValue());
		assertTrue(dt.isDirty(newCopy));

		// A cloned type equals the original but has its own property objects, each parented to the
		// copy, with unchanged ordinals.
		DynamicObjectType dtCopy = (DynamicObjectType) dt.clone();
		assertEquals(dt, dtCopy);
		assertNotSame(dt.getProperty("entries"), dtCopy.getProperty("entries"));
		assertSame(dtCopy, dtCopy.getProperty("number").getParent());
		assertEquals(dt.getProperty("number").getOrdinal(), dtCopy.getProperty("number").getOrdinal());
	}

	@Test
	public void removingOneLanguageKeepsTheOthers() {
		BillTypes types = new BillTypes();
		DynamicObject bill = new DynamicObject(types.bill, 1L);
		LocaleDynamicObjectCollection localeRows = (LocaleDynamicObjectCollection) bill.get(DynamicObjectType.LocalePropertyName);
		OrmLocaleValue name = new OrmLocaleValue(localeRows, (DynamicSimpleProperty) types.locale.getProperty("name"));
		name.setItem("zh_CN", "单据");
		name.setItem("en_US", "Bill");
		// remove returns the removed value.
		assertEquals("Bill", name.remove("en_US"));
		assertNull(name.getItem("en_US"));
		assertEquals("单据", name.getItem("zh_CN"));
		name.remove("ja_JP");
		// The count stays at two: removing en_US cleared its value but kept its row, and ja_JP
		// never had one.
		assertEquals(2, localeRows.size());
	}

	@Test
	public void removingRowsRecordsOnlyRowsLoadedFromTheDatabase() {
		BillTypes types = new BillTypes();
		DynamicObject bill = new DynamicObject(types.bill, 1L);
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("entries");
		DynamicObject loaded = entries.addNew();
		// This row is marked as loaded, so it can become an update or a delete, while the row
		// added next counts as an insert.
		types.entry.setFromDatabase(loaded);
		DynamicObject added = entries.addNew();

		assertEquals(Arrays.asList(added), entries.getInsertRows());
		loaded.set("qty", 2);
		// Setting qty on the loaded row makes it the only update row.
		assertEquals(Arrays.asList(loaded), entries.getUpdateRows());

		// Removing a row that was never loaded records no delete and does not flag the bill.
		entries.remove(added);
		assertTrue(entries.getDeleteRows().isEmpty());
		assertFalse(bill.getDataEntityState().getRemovedItems());
		// remove(0) removes by index; after the first removal, the loaded row is at index 0.
		entries.remove(0);
		assertEquals(Arrays.asList(loaded), entries.getDeleteRows());
		assertTrue(bill.getDataEntityState().getRemovedItems());
	}

	@Test
	public void rowOfAnotherTypeIsRejected() {
		BillTypes types = new BillTypes();
		DynamicObject bill = new DynamicObject(types.bill, 1L);
		try {
			// The row is a customer object, not an entry, so adding it throws
			// ORMArgInvalidException.
			bill.getDynamicObjectCollection("entries").add(new DynamicObject(types.customer));
			fail();
		} catch (ORMArgInvalidException expected) {
		}
	}

	@Test
	public void changesWhileInitializingAreNotDirty() {
		BillTypes types = new BillTypes();
		DynamicObject bill = new DynamicObject(types.bill);
		// Values set between beginInit and endInit do not mark the bill dirty.
		bill.beginInit();
		bill.set("number", "B-001");
		bill.endInit();
		assertFalse(types.bill.isDirty(bill));
		assertEquals("B-001", bill.getString("number"));
	}

	@Test
	public void onlySimplePropertiesAreBusinessChanges() {
		BillTypes types = new BillTypes();
		DynamicObject bill = new DynamicObject(types.bill);
		// A complex property makes the bill dirty but is not a business change.
		bill.set("customer", new DynamicObject(types.customer));
		assertTrue(types.bill.isDirty(bill));
		assertFalse(bill.getDataEntityState().isBizChanged());
		bill.set("number", "B-001");
		assertTrue(bill.getDataEntityState().isBizChanged());
		// Once number, a simple property, is set, both flags hold and two properties are dirty.
		assertEquals(2, bill.getDataEntityState().GetDirtyProperties().size());
	}

	@Test
	public void dirtyPropertiesWithDefaultsIncludePropertiesHavingADefault() {
		BillTypes types = new BillTypes();
		DynamicObject bill = new DynamicObject(types.bill);
		IDataEntityProperty audited = types.bill.getProperty("audited");
		assertTrue(types.bill.getDirtyProperties(bill).isEmpty());
		// With true, properties that have a default, here audited, count as dirty even on a fresh
		// bill.
		assertEquals(Arrays.asList(audited), types.bill.getDirtyProperties(bill, true));
	}

	@Test
	public void propertyLookupFollowsAddAllAndRemove() {
		BillTypes types = new BillTypes();
		IDataEntityProperty number = types.bill.getProperty("number");
		// The collection starts empty and belongs to the bill type; name lookup must follow addAll
		// and remove.
		DynamicPropertyCollection properties = new DynamicPropertyCollection(new ArrayList<IDataEntityProperty>(), types.bill);
		properties.addAll(Arrays.asList(number));
		assertSame(number, properties.get("number"));
		properties.remove(number);
		assertNull(properties.get("number"));
	}

	@Test
	public void itemsOfADroppedCollectionWithParentAreCollected() throws Exception {
		Object item = new Object();
		// The collection is dropped at once, so nothing should keep item reachable.
		new CollectionWithParent<Object>().add(item);
		WeakReference<Object> ref = new WeakReference<Object>(item);
		item = null;
		// One System.gc call need not collect, so it is retried up to 50 times, 20 ms apart.
		for (int i = 0; i < 50 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(ref.get());
	}

	@Test
	public void badPropertyNamesAndPathsFail() {
		BillTypes types = new BillTypes();
		DynamicObject bill = new DynamicObject(types.bill);
		try {
			// An unknown property name throws ORMDesignException.
			bill.set("nosuch", 1);
			fail();
		} catch (ORMDesignException expected) {
		}
		try {
			// A non-numeric row index throws IllegalArgumentException.
			bill.get("entries[x].price");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// This fresh bill has no customer, so a path through customer throws
			// IllegalArgumentException.
			bill.set("customer.name", "ACME");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
