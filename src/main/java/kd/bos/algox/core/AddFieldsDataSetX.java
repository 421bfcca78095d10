/*
 * Appends new columns to every row of its source. The layout is the source's fields followed by
 * the given fields, after checking that each field has one value and that no new name repeats a
 * source name.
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

public class AddFieldsDataSetX extends AbstractDataSetX {

    /**
     * Paired by position with values: fields[i] is the column that receives values[i].
     */
    private Field[] fields;

    private Object[] values;

    public AddFieldsDataSetX(JobContext context, DataSetX source, Field[] fields, Object[] values) {
        super(context, source);
        this.fields = fields;
        this.values = values;
    }

    public Field[] getAddFields() {
        return fields;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    protected RowMeta createRowMeta() {
        // Reading the source layout first means a source failure surfaces before the length check.
        RowMeta rowMeta = ((AbstractDataSetX)getSource()).getRowMeta();

        // For example two fields with three values throws here, before any layout is built.
        if (fields.length != values.length) {
            throw new AlgoException("fields length (" + fields.length +") must equals values length(" + values.length + ")");
        }

        List<Field> fieldList = new ArrayList<>();

        Set<String> orginalFieldNames = new HashSet<String>();
        for (Field field : rowMeta.getFields()) {
            fieldList.add(field);
            orginalFieldNames.add(field.getName());
        }

        // Only names from the source row are checked; with source fields a,b and new field c the
        // result is a,b,c, while new field b throws.
        for (Field field : fields) {
            if (orginalFieldNames.contains(field.getName())) {
                throw new AlgoException("the field already exists:" + field.getName());
            } else {
                fieldList.add(field);
            }
        }

        return new RowMeta(fieldList.toArray(new Field[0]));
    }

}
