/*
 * Derives the column layout left after dropping the named fields from the source's row meta,
 * keeping the remaining source fields in their original order. Naming a field the source lacks is
 * an error.
 */
package kd.bos.algox.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

public class RemoveFieldsDataSetX extends AbstractDataSetX {

	private String[] fieldNames;

	public RemoveFieldsDataSetX(JobContext context, DataSetX source, String[] fieldNames) {
		super(context,source);
		this.fieldNames = fieldNames;
	}

	public String[] getRemoveFields() {
		return fieldNames;
	}
	protected RowMeta createRowMeta() {
		RowMeta rowMeta = ((AbstractDataSetX)getSource()).getRowMeta();
		List<Field> fields = new ArrayList<>();
		Set<String> fieldsNameSet = new HashSet<>();
		// Duplicate names collapse in the set, and each matched name is taken out below, so only
		// unknown names remain afterwards.
		for ( String  fieldName : fieldNames ) {
			fieldsNameSet.add(fieldName);
		}

		for( Field field : rowMeta.getFields()) {
			String fieldName = field.getName();
			if ( fieldsNameSet.contains(fieldName)) {
				fieldsNameSet.remove(fieldName);
			} else {
				fields.add(field);
			}
		}
		// Example: source [a, b, c] with names [b, x] keeps [a, c] and leaves {x}, which throws.
		if ( !fieldsNameSet.isEmpty() ) {
			throw new AlgoException("the original DataSetX does not contain this fields " + fieldsNameSet.toString());
		}

		return new RowMeta(fields.toArray(new Field[0]));
	}
}
