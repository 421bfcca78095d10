/*
 * Builds a RowMeta from parallel name and type arrays, pairing entries by position into Fields.
 */
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        if (fieldNames.length != dataTypes.length) {
            // A length mismatch fails here with AlgoException, unlike the IllegalArgumentException
            // from RowMeta's own array constructor.
            throw AlgoException.create("fieldNames length<>dataTypes.length,%d<>%d", fieldNames.length, dataTypes.length);
        }
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new Field(fieldNames[i], dataTypes[i]);
        }
        return new RowMeta(fields);
    }

}
