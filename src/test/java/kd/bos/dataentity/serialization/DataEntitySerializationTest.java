/*
 * Round-trips a sample bill through three serializers and compares the copies field by field.
 * newBill builds a bill with a customer, two entry rows and one locale row. assertSameBill
 * compares scalar fields, nested customer fields, every row and the locale row, and checks that
 * each read row's parent is the read bill. The binder lists all four BillTypes types so the Dc
 * readers and writers can resolve each element. JUnit makes a new instance per test, so each test
 * gets fresh types and a fresh binder.
 */
package kd.bos.dataentity.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.BillTypes;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntitySerializationTest {
	private final BillTypes types = new BillTypes();
	private final DcBinder binder = new ListDcxmlBinder(false,
			Arrays.<IDataEntityType> asList(types.bill, types.customer, types.entry, types.locale));

	private DynamicObject newBill() {
		DynamicObject bill = new DynamicObject(types.bill, 1L);
		bill.set("number", "B-001");
		// A fixed millisecond timestamp keeps the comparison independent of the current time.
		bill.set("billdate", new Date(1700000000000L));
		bill.set("audited", true);
		LocaleString title = new LocaleString();
		// The title holds angle brackets and an ampersand, which XML must escape; the XML test
		// reads it back to check that they survive.
		title.setItem("zh-CN", "采购单 <A&B>");
		bill.set("title", title);
		DynamicObject customer = new DynamicObject(types.customer, 7L);
		customer.set("name", "ACME");
		bill.set("customer", customer);
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("entries");
		// Two rows with ids 11 and 12. Price is 2.5 × id, giving 27.5 and 30.0, and qty equals the
		// id.
		for (long id = 11; id <= 12; id++) {
			DynamicObject row = entries.addNew();
			row.set("id", id);
			row.set("price", new BigDecimal("2.5").multiply(BigDecimal.valueOf(id)));
			row.set("qty", (int) id);
		}
		DynamicObject locale = bill.getDynamicObjectCollection(DynamicObjectType.LocalePropertyName).addNew();
		locale.set("pkid", "L1");
		locale.set("localeid", "en_US");
		locale.set("name", "Purchase order");
		return bill;
	}

	private static void assertSameBill(DynamicObject expected, DynamicObject actual) {
		// Dotted names such as customer.id read through the complex property. The title is left
		// out here and compared only by the tests whose formats carry it.
		for (String name : new String[] { "id", "number", "billdate", "audited", "customer.id", "customer.name" }) {
			assertEquals(name, expected.get(name), actual.get(name));
		}
		DynamicObjectCollection expectedRows = expected.getDynamicObjectCollection("entries");
		DynamicObjectCollection actualRows = actual.getDynamicObjectCollection("entries");
		assertEquals(expectedRows.size(), actualRows.size());
		for (int i = 0; i < expectedRows.size(); i++) {
			for (String name : new String[] { "id", "price", "qty" }) {
				assertEquals(name, expectedRows.get(i).get(name), actualRows.get(i).get(name));
			}
			// This compares identity, not equality: each row read back must hang off the read bill
			// object itself.
			assertTrue(actual == actualRows.get(i).getParent());
		}
		DynamicObject expectedLocale = expected.getDynamicObjectCollection(DynamicObjectType.LocalePropertyName).get(0);
		DynamicObject actualLocale = actual.getDynamicObjectCollection(DynamicObjectType.LocalePropertyName).get(0);
		for (String name : new String[] { "pkid", "localeid", "name" }) {
			assertEquals(name, expectedLocale.get(name), actualLocale.get(name));
		}
	}

	/**
	 * D7: DataEntitySerializer JSON, and the Dc XML and JSON writers and readers, read back what
	 * they write.
	 */
	@Test
	public void writesAndReadsBackJsonAndXml() throws Exception {
		DynamicObject bill = newBill();

		DataEntitySerializerOption option = new DataEntitySerializerOption();
		// Set so that the JSON carries the customer, which assertSameBill checks through
		// customer.id and customer.name.
		option.setIncludeComplexProperty(true);
		String json = DataEntitySerializer.serializerToString(bill, option);
		DynamicObject fromJson = (DynamicObject) DataEntitySerializer.deSerializerFromString(json, types.bill);
		assertSameBill(bill, fromJson);
		assertEquals(bill.get("title"), fromJson.get("title"));

		// A null base means the whole entity is written; the difference test below passes a base
		// instead.
		String xml = new DcxmlSerializerWriteImplement(binder, true, false).Serialize(types.bill, bill, null);
		DcxmlSerializerReadImplement xmlReader = new DcxmlSerializerReadImplement(binder, false, false);
		DynamicObject fromXml = (DynamicObject) xmlReader.ReadElement(DocumentHelper.parseText(xml).getRootElement(), types.bill, null);
		// EndInitialize runs after the element is read, before the isInitialized check.
		xmlReader.EndInitialize();
		assertSameBill(bill, fromXml);
		assertEquals("采购单 <A&B>", ((LocaleString) fromXml.get("title")).getItem("zh-CN"));
		assertTrue(fromXml.isInitialized());

		Map<String, Object> dcJson = new DcJsonSerializerWriteImplement(binder, true, false).serialize(types.bill, bill, null);
		// The map is turned into a JSON string and parsed back, so the reader gets freshly parsed
		// maps rather than the writer's own objects.
		Map<?, ?> parsed = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(dcJson), Map.class);
		DcJsonSerializerReaderImplement jsonReader = new DcJsonSerializerReaderImplement(binder, false);
		@SuppressWarnings("unchecked")
		DynamicObject fromDcJson = (DynamicObject) jsonReader.readElement((Map<String, Object>) parsed, types.bill, null);
		jsonReader.endInitialize();
		assertSameBill(bill, fromDcJson);
	}

	/**
	 * Written against a base, only the differences go out: edited, added and removed rows by
	 * primary key, a property set to null, and nothing for what did not change.
	 */
	@Test
	public void xmlDifferenceAppliedToTheBaseGivesTheCurrentEntity() throws Exception {
		DynamicObject base = newBill();
		// Current starts as a clone of the base, so only the edits below differ between them.
		DynamicObject current = (DynamicObject) new CloneUtils(false, false).clone(base);
		current.set("number", "B-002");
		current.set("customer", null);
		DynamicObjectCollection rows = current.getDynamicObjectCollection("entries");
		rows.get(0).set("qty", 99);
		// Row 12 is removed and row 13 is added, leaving rows 11 (qty 99) and 13. The diff must
		// therefore carry one edit, one removal and one addition, matched by primary key.
		rows.remove(1);
		DynamicObject added = rows.addNew();
		added.set("id", 13L);
		added.set("price", new BigDecimal("1.25"));

		String diff = new DcxmlSerializerWriteImplement(binder, true, false).Serialize(types.bill, current, base);
		// billdate is unchanged, so its name must not appear anywhere in the diff.
		assertFalse(diff.contains("billdate"));
		assertTrue(diff.contains("action=\"remove\""));

		// The diff is applied to a fresh clone of the base, passed as the target, rather than read
		// into a new object.
		DynamicObject target = (DynamicObject) new CloneUtils(false, false).clone(base);
		DcxmlSerializerReadImplement reader = new DcxmlSerializerReadImplement(binder, false, false);
		reader.ReadElement(DocumentHelper.parseText(diff).getRootElement(), types.bill, target);
		reader.EndInitialize();
		assertEquals("B-002", target.getString("number"));
		assertNull(target.get("customer"));
		DynamicObjectCollection targetRows = target.getDynamicObjectCollection("entries");
		// Trace: row 11 with qty changed to 99 stays first, and added row 13 with price 1.25 is
		// second.
		assertEquals(2, targetRows.size());
		assertEquals(99, targetRows.get(0).getInt("qty"));
		assertEquals(13L, targetRows.get(1).getPkValue());
		assertEquals(new BigDecimal("1.25"), targetRows.get(1).getBigDecimal("price"));
	}

	/**
	 * With entity state included, loaded-from-database and dirty flags come back too.
	 */
	@Test
	public void jsonWithStateKeepsDirtyAndDatabaseFlags() {
		DynamicObject bill = newBill();
		// The bill is marked as loaded from the database before the edit, so number is its only
		// dirty property.
		types.bill.setFromDatabase(bill);
		bill.set("number", "B-002");

		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeDataEntityState(true);
		DynamicObject read = (DynamicObject) DataEntitySerializer.deSerializerFromString(
				DataEntitySerializer.serializerToString(bill, option), types.bill);
		assertTrue(read.getDataEntityState().getFromDatabase());
		assertEquals(Arrays.asList(types.bill.getProperty("number")), types.bill.getDirtyProperties(read));
		// Without the complex-property option the customer comes back as null, while the two entry
		// rows still come back.
		assertNull(read.get("customer"));
		assertEquals(2, read.getDynamicObjectCollection("entries").size());
	}
}
