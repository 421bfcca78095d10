/*
 * Keeps full-text indexes in step with saved entity data. Loading the class checks whether the
 * shared all_billno index exists and creates it if not. saveFullIndexs walks the tables of a
 * SaveDataSet and sends each table's dirty full-text column values to the updater. Localized
 * tables are keyed by parent oid with the row's language; other tables are keyed by row oid and
 * split into inserts and updates. A table's bill-number column also feeds all_billno, and deleted
 * rows are removed from the table's index.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.PropertyValue;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.SaveDataSet;
import kd.bos.orm.query.fulltext.FullTextIndex;
import kd.bos.orm.query.fulltext.FullTextIndexQuery;
import kd.bos.orm.query.fulltext.FullTextIndexWriter;
import kd.bos.orm.query.fulltext.QFullTextQuery;

public class FullTextSync {
	private static Log logger = LogFactory.getLog(FullTextSync.class);

	static {
		if (!isAllBillNoIndexCreated()) {
			createAllBillNoIndex();
		}
	}

	private FullTextSync() {}
	
	/**
	 * The updater is fetched from the factory on each call rather than held in a field.
	 */
	private static final FullTextUpdater fu() {
		return FullTextFactory.getFullTextUpdater();
	}
	private static boolean isFullTextEnable() {
		return QFullTextQuery.isFullTextEnable();
	}

	/**
	 * Registers match properties for the given fields on the entity's index. A localized field
	 * yields one property per Lang value, flagged true only for zh_CN; any other field yields one
	 * with no language. With two fields, one localized, and N languages, N+1 properties go out in
	 * a single addProperty call.
	 */
	public static void createFullIndexFields(Set<String> fieldsToCreateSet, IDataEntityType dataEntityType) {
		List<MatchProperty> matchProperties = new ArrayList<>();
		List<IDataEntityProperty> createdFullIndexProperties = new ArrayList<>();
		for (String _field : fieldsToCreateSet) {
			IDataEntityProperty iDataEntityProperty = dataEntityType.getProperties().get(_field);
			createdFullIndexProperties.add(iDataEntityProperty);
			if (iDataEntityProperty instanceof ILocaleProperty) {
				for (Lang lang : Lang.values()) {
					MatchProperty matchProperty;
					if (lang == Lang.zh_CN) {
						matchProperty = new MatchProperty(_field, lang, true);
					} else {
						matchProperty = new MatchProperty(_field, lang, false);
					}
					matchProperties.add(matchProperty);
				}
			} else {
				matchProperties.add(new MatchProperty(_field, null, false));
			}
		}
		fu().addProperty(dataEntityType.getName(), matchProperties.toArray(new MatchProperty[0]));
	}
	
	protected static void delete(String entityName, Object[] pkIds) {
		fu().delete(entityName, pkIds);
    }
	
	//保存全文索引数据
	protected static void saveFullIndexs(SaveDataSet dataSet, IDataEntityType dataEntityType, boolean isNewFullIndex) {
		// Nothing is written when full text is disabled, whatever the data set holds.
		if (!isFullTextEnable()) {
			return;
		}
		for (ISaveDataTable table : dataSet.getTables()) {
			Map<String, ISimpleProperty> fullIndexProperties = table.getSchema().getFullIndexProperties();
			// Tables without full-index columns are skipped.
			if (fullIndexProperties.size() > 0) {
				if (table.getSchema().isLocale()) {
					saveLocaleFullIndex(fullIndexProperties, table);
				} else {
					saveFullIndex(fullIndexProperties, table, dataEntityType, isNewFullIndex);
				}
			}
		}
	}

	/**
	 * Each row's dirty full-index values that are non-null become PropertyValues tagged with the
	 * row's locale. Rows are keyed by parent oid, so every language row of one record updates the
	 * same document. This method only calls update, never insert.
	 */
	private static void saveLocaleFullIndex(Map<String, ISimpleProperty> fullIndexProperties, ISaveDataTable table) {
		List<BatchValue> batchUpdateValues = new ArrayList<>();
		ISaveMetaRow[] saveRows = table.getSaveRows();
		for (int i = 0; i < saveRows.length; i++) {
			List<PropertyValue> propertyValues = new ArrayList<>();
			for (IColumnValuePair vp : saveRows[i].getDirtyValues()) {
				ISimpleProperty property = fullIndexProperties.get(vp.getColumn().getName());
				if (property != null && vp.getValue() != null) {
					// The locale column holds a language code string; zh_CN rows are flagged true.
					String locale = (String)saveRows[i].getLocale().getValue();
					propertyValues.add(new PropertyValue(property.getName(), Lang.from(locale), vp.getValue().toString(), "zh_CN".equals(locale)));
				}
			}
			if (!propertyValues.isEmpty()) {
				BatchValue bValue = new BatchValue(saveRows[i].getParentOid().getValue(),  propertyValues.toArray(new PropertyValue[0]));
				batchUpdateValues.add(bValue);
			}
		}
		if (!batchUpdateValues.isEmpty()) {
			fu().update(table.getSchema().getFullIndexName(), batchUpdateValues.toArray(new BatchValue[0]));
		}
	}

	/**
	 * Rows with no qualifying dirty values produce no batch entry.
	 */
	private static void saveFullIndex(Map<String, ISimpleProperty> fullIndexProperties, ISaveDataTable table, IDataEntityType dataEntityType, boolean isNewFullIndex) {
		List<BatchValue> batchUpdateValues = new ArrayList<>();
		List<BatchValue> batchInsertValues = new ArrayList<>();
		List<BatchValue> batchUpdateBillNoValues = new ArrayList<>();
		List<BatchValue> batchInsertBillNoValues = new ArrayList<>();
		ISaveMetaRow[] saveRows = table.getSaveRows();
		for (int i = 0; i < saveRows.length; i++) {
			List<PropertyValue> propertyValues = new ArrayList<>();
			for (IColumnValuePair vp : saveRows[i].getDirtyValues()) {
				ISimpleProperty property = fullIndexProperties.get(vp.getColumn().getName());
				if (property != null && vp.getValue() != null) {
					propertyValues.add(new PropertyValue(property.getName(),  null, vp.getValue().toString(), false));
					// When the column is the schema's bill-number property, a second batch for
					// all_billno is built. It holds the bill number, which is cast to String, so
					// that column must hold text. It also holds the entity name and one
					// billNoEntityName per display-name language.
					if (property.getName().equals(table.getSchema().getBillNo())) {
						List<PropertyValue> billNoPropertyValues = new ArrayList<>();
						billNoPropertyValues.add(new PropertyValue("billNo",  null, (String) vp.getValue(), false));
						billNoPropertyValues.add(new PropertyValue("entityNumber",  null, dataEntityType.getName(), false));
						for (Map.Entry<String, String> dspEntry : dataEntityType.getDisplayName().entrySet()) {
							billNoPropertyValues.add(new PropertyValue("billNoEntityName", Lang.from(dspEntry.getKey()), dspEntry.getValue(), "zh_CN".equals(dspEntry.getKey())));
						}
						BatchValue billNoBatchValue = new BatchValue(saveRows[i].getOid().getValue(), billNoPropertyValues.toArray(new PropertyValue[0]));
						// A row goes to update only when it is not an Insert and the index is not
						// new; a new index sends every row through insert.
						if (saveRows[i].getOperate() != RowOperateType.Insert && !isNewFullIndex) {
							batchUpdateBillNoValues.add(billNoBatchValue);
						} else {
							batchInsertBillNoValues.add(billNoBatchValue);
						}
					}
				}
			}
			if (!propertyValues.isEmpty()) {
				BatchValue bValue = new BatchValue(saveRows[i].getOid().getValue(), propertyValues.toArray(new PropertyValue[0]));
				if (saveRows[i].getOperate() != RowOperateType.Insert && !isNewFullIndex) {
					batchUpdateValues.add(bValue);
				} else {
					batchInsertValues.add(bValue);
				}
			}
		}
		// Writes happen in a fixed order: table inserts, table updates, all_billno inserts,
		// all_billno updates, then deletes.
		if (!batchInsertValues.isEmpty()) {
			fu().insert(table.getSchema().getFullIndexName(), batchInsertValues.toArray(new BatchValue[0]));
		}
		if (!batchUpdateValues.isEmpty()) {
			fu().update(table.getSchema().getFullIndexName(), batchUpdateValues.toArray(new BatchValue[0]));
		}
		if (!batchInsertBillNoValues.isEmpty()) {
			fu().insert("all_billno", batchInsertBillNoValues.toArray(new BatchValue[0]));
		}
		if (!batchUpdateBillNoValues.isEmpty()) {
			fu().update("all_billno", batchUpdateBillNoValues.toArray(new BatchValue[0]));
		}
		// Deleted rows' oids are removed from this table's index in one call; an empty delete
		// array sends nothing.
		if (table.getDeleteRows() != null) {
			Object[] oids = new Object[table.getDeleteRows().length];
			for (int i = 0; i < table.getDeleteRows().length; i++) {
				oids[i] = table.getDeleteRows()[i].getOid();
			}
			if (oids.length > 0) {
				fu().delete(table.getSchema().getFullIndexName(), oids);
			}
		}
	}

	/**
	 * Existence check used by the static block.
	 */
	protected static boolean isAllBillNoIndexCreated() {
		FullTextIndexQuery fullTextIndexQuery = new FullTextIndexQuery();
		return fullTextIndexQuery.isFullTextIndexesExist();
	}

	/**
	 * Saves the all_billno index record with its three fields. Only if that save succeeds does it
	 * register billno and entitynumber without a language, plus billnoentityname once per language
	 * with zh_CN flagged true. On failure the writer's message is logged and no properties are
	 * added.
	 */
	public static void createAllBillNoIndex() {
		StringBuilder errorMessage = new StringBuilder();
		FullTextIndexWriter fullTextIndexWriter = new FullTextIndexWriter();
		// 创建全文索引 all_billno
		FullTextIndex fullTextIndex = new FullTextIndex("all_billno", "billno,billnoentityname,entitynumber");
		fullTextIndex.setSyncTime(new Date());
		if(fullTextIndexWriter.saveFullTextIndex(fullTextIndex, errorMessage)) {
			//创建匹配字段
			List<MatchProperty> billNoMatchProperties = new ArrayList<>();
			MatchProperty billNoMatchProperty = new MatchProperty("billno",  null, false);
			MatchProperty entityNumberMatchProperty = new MatchProperty("entitynumber",  null, false);
			billNoMatchProperties.add(billNoMatchProperty);
			billNoMatchProperties.add(entityNumberMatchProperty);
			for (Lang lang : Lang.values()) {
				MatchProperty nameMatchProperty;
				if (lang == Lang.zh_CN) {
					nameMatchProperty = new MatchProperty("billnoentityname", lang, true);
				} else {
					nameMatchProperty = new MatchProperty("billnoentityname", lang, false);
				}
				billNoMatchProperties.add(nameMatchProperty);
			}
			fu().addProperty("all_billno", billNoMatchProperties.toArray(new MatchProperty[0]));
		} else {
			logger.error(String.format("全文索引all_billno记录保存失败:%s",errorMessage.toString()));
		}
	}
}
