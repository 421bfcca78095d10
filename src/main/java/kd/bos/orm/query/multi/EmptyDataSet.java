/*
 * Builds a DataSet with no rows whose columns take the aliases and data types of the given select
 * fields. A field with no property type but a single-path segment expression takes its type from
 * the field that the expression maps to. Complex properties are typed by their primary key.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;

class EmptyDataSet {

	public static DataSet createEmptyDataSet(String algoKey,PropertyField[] selectFields) {
		String[] columns= new String[selectFields.length];
		DataType[] dataTypes=new DataType[selectFields.length];
		int i=0;
		for(PropertyField field:selectFields) {
			// selectFields[i] is the same element as field, because i advances once per loop pass.
			columns[i]=selectFields[i].getAlias();
			
			IDataEntityProperty dp=field.getPeropertyType();
			//子查询的字段类型问题
			if(dp==null&&!field.getPropertySegExpress().isEmpty()) {
				PropertySegExpress pse=field.getPropertySegExpress();
				if(pse.getFullPropertyNames().size()==1) {
					String fullPropertyName=field.getFullName();
					// Drops everything up to the first dot, so "a.b.c" becomes "b.c"; the field
					// map is consulted only if the expression's text equals this, ignoring case.
					fullPropertyName=fullPropertyName.substring(fullPropertyName.indexOf('.')+1);
					if(pse.toString().equalsIgnoreCase(fullPropertyName)) {
						PropertyField pf=pse.getFieldMap(field.getFullName());
						if(pf!=null) {
							dp=pf.getPeropertyType();
						}
					}
				}
			}
			// If no type is found, that column's slot in dataTypes stays null.
			if(dp!=null) {
				if(dp instanceof IComplexProperty) {
					dp=((IComplexProperty)dp).getComplexType().getPrimaryKey();
				}
				DataType dt=DataSetDataType.getDataType(dp.getPropertyType());
				dataTypes[i]=dt;	
			}
			i++;
		}
		RowMeta rm=RowMetaFactory.createRowMeta(columns,dataTypes);
		return Algo.create(algoKey).createDataSet(new ArrayList<>(), rm);
	}

	public static PeekingDataSet createEmptyPeekingDataSet(String algoKey, PropertyField[] selectFields) {
		// Pairs an empty row list with the empty DataSet built above.
		return new PeekingDataSet(new ArrayList<>(),createEmptyDataSet(algoKey,selectFields),algoKey);
	}

}
