/*
 * Holds the specification of a rollup: dimensions backed by data sets, grouping fields with
 * optional subtotals, and aggregate functions. Each add method builds one entry and appends it to
 * one of three lists, so call order is kept. The get methods return those lists as arrays in that
 * same order. The nested classes are value holders set once in their constructors and read through
 * getters.
 */
package kd.bos.algox.rollup;

import java.util.ArrayList;

import kd.bos.algo.DataSet;

public class RollupQuery {
	
	/**
	 * Plain and tree dimensions share this list; a plain one has a null parent field.
	 */
	private ArrayList<DimInfo> dimList = new ArrayList<DimInfo>(2);
	
	/**
	 * Holds both GroupInfo and DimGroupInfo entries in call order; only the latter carry a
	 * dimension id.
	 */
	private ArrayList<GroupInfo> groupList = new ArrayList<GroupInfo>(2);
	
	private ArrayList<AggInfo> aggList  = new ArrayList<AggInfo>(2);
	
	public void addPlainDimensionByDataSet(String dimId, DataSet dataSet, String idField, String[] attFields) {
		// Passes -1 as the sort attribute index.
		this.addPlainDimensionByDataSet(dimId, dataSet, idField, attFields, -1);
	}
	
	public void addPlainDimensionByDataSet(String dimId, DataSet dataSet, String idField, String[] attFields, int sortAttIndex) {
		// The parent field is stored as null, which is the only difference from a tree dimension
		// built by the same class.
		DimInfo dimInfo = new DimInfoByDataSet(dimId, dataSet, idField, null, attFields, sortAttIndex);
		this.dimList.add(dimInfo);
	}
	
	public void addTreeDimensionByDataSet(String dimId, DataSet dataSet, String idField, String parentIdField, String[] attFields) {
		this.addTreeDimensionByDataSet(dimId, dataSet, idField, parentIdField, attFields, -1);
	}
	
	public void addTreeDimensionByDataSet(String dimId, DataSet dataSet, String idField, String parentIdField, String[] attFields, int sortAttIndex) {
		DimInfo dimInfo = new DimInfoByDataSet(dimId, dataSet, idField, parentIdField, attFields, sortAttIndex);
		this.dimList.add(dimInfo);
	}
	
	public void addGroup(String idField, boolean subTotal, String subTotalTitle) {
		GroupInfo groupInfo = new GroupInfo(idField, subTotal, subTotalTitle);
		this.groupList.add(groupInfo);
	}
	
	public void addDimGroup(String idField, String dimId, boolean subTotal, String subTotalTitle) {
		DimGroupInfo groupInfo = new DimGroupInfo(idField, dimId, subTotal, subTotalTitle);
		this.groupList.add(groupInfo);
	}
	
	public DimInfo[] getDimList() {
		// Returns a new array sized to the list, so changing the array leaves the query alone,
		// though the entries are shared.
		return this.dimList.toArray(new DimInfo[this.dimList.size()]);
	}
	
	public GroupInfo[] getGroupList() {
		return this.groupList.toArray(new GroupInfo[this.groupList.size()]);
	}
	
	public AggInfo[] getAggList() {
		return this.aggList.toArray(new AggInfo[this.aggList.size()]);
	}
	
	public void check() {
		
		//需要检查：维度字段、维度属性
		//需要检查：分组字段为维度字段
	}
	
	public void addAgg(String field, String alias, String func) {
		this.aggList.add(new AggInfo(field, alias, func));
	}
	
	/**
	 * The constructor is package-private, so code outside this package gets instances through
	 * RollupQuery's add methods.
	 */
	public static class DimInfo {
		
		private String dimId;
		
		private String idField;
		
		private String parentIdField;
		
		private String[] attFields;
		
		/**
		 * The value given by the caller, or -1 from the overloads that take no sort index.
		 */
		private int sortAttIndex;
		
		DimInfo(String dimId, String idField, String parentIdField, String[] attFields, int sortAttIndex) {
			super();
			this.dimId = dimId;
			this.idField = idField;
			this.parentIdField = parentIdField;
			this.attFields = attFields;
			this.sortAttIndex = sortAttIndex;
		}

		public String getDimId() {
			return dimId;
		}

		public String getIdField() {
			return idField;
		}

		public String getParentIdField() {
			return parentIdField;
		}

		/**
		 * Returns the same array that was passed to the constructor.
		 */
		public String[] getAttFields() {
			return attFields;
		}
		
		public int getSortAttIndex() {
			return sortAttIndex;
		}
	}
	
	/**
	 * Every dimension the add methods create is of this type, pairing the field names with their
	 * source DataSet.
	 */
	public static class DimInfoByDataSet extends DimInfo {
		
		private DataSet dataSet;
		
		DimInfoByDataSet(String dimId, DataSet dataSet, String idField, String parentIdField, String[] attFields, int sortAttIndex) {
			super(dimId, idField, parentIdField, attFields, sortAttIndex);
			this.dataSet = dataSet;
		}
		
		public DataSet getDataSet() {
			return this.dataSet;
		}
	}
	
	public static class GroupInfo {
		
		private String idField;
		
		private boolean subTotal;
		
		private String subTotalTitle;
		
		GroupInfo(String idField, boolean subTotal, String subTotalTitle) {
			super();
			this.idField = idField;
			this.subTotal = subTotal;
			this.subTotalTitle = subTotalTitle;
		}

		public String getIdField() {
			return idField;
		}

		public boolean isSubTotal() {
			return subTotal;
		}

		public String getSubTotalTitle() {
			return subTotalTitle;
		}
		
	}
	
	/**
	 * A group entry that also names a dimension id; addDimGroup creates it.
	 */
	public static class DimGroupInfo extends GroupInfo {
		
		private String dimId;

		DimGroupInfo(String idField, String dimId, boolean subTotal, String subTotalTitle) {
			super(idField, subTotal, subTotalTitle);
			this.dimId = dimId;
		}

		public String getDimId() {
			return dimId;
		}
	}
	
	/**
	 * One aggregate, with the source field, output alias and function name, in addAgg's argument
	 * order.
	 */
	public static class AggInfo {
		
		private String field;
		
		private String alias;
		
		private String func;
		
		AggInfo(String field, String alias, String func) {
			this.field = field;
			this.alias = alias;
			this.func = func;
		}

		public String getField() {
			return field;
		}

		public String getAlias() {
			return alias;
		}

		public String getFunc() {
			return func;
		}
		
	}
}
