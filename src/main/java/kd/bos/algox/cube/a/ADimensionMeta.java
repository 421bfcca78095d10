/*
 * Value holder for a dimension's id, id field, optional parent id field, attribute fields and sort
 * attribute position. A null parent field marks a flat dimension, which ADimensionBuilder.build
 * turns into roots only. The four-argument constructor builds such a flat meta.
 */
package kd.bos.algox.cube.a;

import kd.bos.algox.cube.DimensionMeta;

public class ADimensionMeta implements DimensionMeta {

	private static final long serialVersionUID = 5630792125298004892L;
	private String idField;
	private String parentIdField;
	private String[] attFields;
	private String id;              //维度ID
	/**
	 * -1 is what CubeFactory passes when no sort attribute is given.
	 */
	private int sortAttIndex = -1;

	public ADimensionMeta(String id, String idField, String[] attFields, int sortAttIndex) {
		this(id, idField, null, attFields, sortAttIndex);
	}

	public ADimensionMeta(String id, String idField, String parentIdField, String[] attFields, int sortAttIndex) {
		this.id = id;
		this.idField = idField;
		this.parentIdField = parentIdField;
		this.attFields = attFields;
		this.sortAttIndex = sortAttIndex;
	}

	@Override
	public String getIdField() {
		return idField;
	}

	@Override
	public String getParentIdField() {
		return parentIdField;
	}

	@Override
	public int getAttributeCount() {
		// Requires attFields to be non-null.
		return attFields.length;
	}

	@Override
	public String[] getAttributeFields() {
		return attFields;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getSortAttIndex() {
		return sortAttIndex;
	}

	@Override
	public String toString() {
		// Returns the id alone, which is also what ADimension.toString prints for a dimension
		// using this meta.
		return id;
	}
}
