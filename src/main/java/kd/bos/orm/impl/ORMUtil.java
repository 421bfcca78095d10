/*
 * Converts between ORM entity objects and the in-memory DataSet rows used by the algo engine, and
 * supplies the helpers those conversions need. toDataSet and the toDynamicObjectCollection
 * overloads map fields and properties by position in both directions. hashJoins chains the
 * DataSets of joined entity nodes onto one root DataSet, using each node's join property and ORM
 * hint. The setDirty family walks an object graph and resets its change-tracking state. The
 * remaining helpers parse dotted entity names, test ids and dbIgnore flags, and resolve a route's
 * database type.
 */
package kd.bos.orm.impl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.sequence.DBType;

/**
 * ORM对象模型与数据库关系模型互相转换的工具类
 */
public class ORMUtil {

    /**
     *         判断id值是否为空，适用于long,double,String
     */
    public static boolean isEmptyId(Object id) {
        // Null, an empty string and any number whose double value is 0 (0, 0L, 0.0) count as
        // empty; every other type is never empty.
        if (id == null)
            return true;
        if (id instanceof String)
            return ((String) id).length() == 0; // 空字串为无效id
        if (id instanceof Number)
            return ((Number) id).doubleValue() == 0.0; // 0为无效id
        return false;
    }

    public static String getParentObjectName(String objName) {
        // 根实体返回空串
        int dot = objName.lastIndexOf('.');
        // For "a.b.c" this returns "a.b"; for a root name such as "a" it returns "".
        return (dot == -1) ? "" : objName.substring(0, dot);
    }

    /**
     * 是否为引用基础资料字段
     */
    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty dp) {
        // 别名字段名为空时视为引用基础资料字段
        String alias = dp.getAlias();
        // Only the alias is checked, so a property with an alias is never reported here, whatever
        // its own dbIgnore flag says.
        if (alias == null || alias.length() == 0)
            return true;
        return false;
    }

    public static boolean isDbIgnore(IDataEntityProperty dp) {
        // 别名字段名为空，则为dbIgnore；否则取属性本身的dbIgnore
        String alias = dp.getAlias();
        if (alias == null || alias.length() == 0)
            return true;
        // With an alias present, the property's own dbIgnore flag decides.
        return dp.isDbIgnore();
    }

    public static void setDirty(DynamicObject obj, boolean dirty) {
        // Dirty and fromDatabase are always set as opposites, so clearing dirty marks the object
        // as loaded from the database.
        obj.getDataEntityState().setDirty(dirty);
        obj.getDataEntityState().setFromDatabase(!dirty);
        DataEntityPropertyCollection ps = obj.getDataEntityType().getProperties();
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty cp = ps.get(i);
            // Recursion goes into entry collections and into complex (sub-object) values, so the
            // whole object graph below obj gets the same state.
            if (cp instanceof ICollectionProperty) {
                DynamicObjectCollection subCC = (DynamicObjectCollection) cp.getValueFast(obj);
                if (subCC != null)
                    setDirty(subCC, dirty);
            } else if (cp instanceof IComplexProperty) {
                Object value = cp.getValueFast(obj);
                if (value instanceof DynamicObject)
                    setDirty((DynamicObject) value, dirty);
            }
        }
    }

    /**
     * Pending deletions are dropped before the empty check, so even an empty collection loses its
     * deleted rows.
     */
    public static void setDirty(DynamicObjectCollection cc, boolean dirty) {
        // 清空已删除对象
        cc.getDeleteRows().clear();

        if (cc.size() == 0)
            return;

        // 先取出明细对象的集合属性和子对象属性
        List<IDataEntityProperty> collectionPS = new ArrayList<>();
        // Collection and complex properties are gathered once from the shared row type, so each
        // row only visits those properties rather than every property.
        DataEntityPropertyCollection ps = cc.getDynamicObjectType().getProperties();
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty cp = ps.get(i);
            if (cp instanceof ICollectionProperty || cp instanceof IComplexProperty)
                collectionPS.add(cp);
        }
        for (DynamicObject obj : cc) {
            obj.getDataEntityState().setDirty(dirty);
            obj.getDataEntityState().setFromDatabase(!dirty);
            for (IDataEntityProperty cp : collectionPS) {
                if (cp instanceof ICollectionProperty) {
                    DynamicObjectCollection subCC = (DynamicObjectCollection) cp.getValueFast(obj);
                    if (subCC != null)
                        setDirty(subCC, dirty);
                } else if (cp instanceof IComplexProperty) {
                    Object value = cp.getValueFast(obj);
                    if (value instanceof DynamicObject)
                        setDirty((DynamicObject) value, dirty);
                }
            }
        }
    }

    public static void clearDirty(DynamicObject obj) {
        setDirty(obj, false);
    }

    public static void clearDirty(DynamicObjectCollection cc) {
        setDirty(cc, false);
    }

    public static DBType getDBType(String routeKey) {
        TXHandle txh = null;
        // A connection cannot be taken under NOT_SUPPORTED, so a new transaction is opened only in
        // that case and closed in the finally block.
        if (TX.getPropagation() == Propagation.NOT_SUPPORTED) {
            // NOT_SUPPORTED事务下无法取连接，转为REQUIRES_NEW
            txh = TX.requiresNew("getDBType");
        }
        try {
            Connection con = TX.getConnection(routeKey, false);
            // The product name is lowercased before matching; any name that matches none of the
            // cases is treated as MySQL.
            String dbType = con.getMetaData().getDatabaseProductName().toLowerCase();
            switch (dbType) {
                case "sqlserver":
                    return DBType.SQLServer;
                case "oracle":
                    return DBType.Oracle;
                case "postgresql":
                    return DBType.Postgres;
                default:
                    return DBType.MySQL;
            }
        } catch (Exception e) {
            // Every failure, including a failed connection or metadata call, is rethrown as a
            // KDException with the SQL error code.
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        } finally {
            if (txh != null) {
                txh.close();
            }
        }
    }

    public static Class<?> getPropertyType(DataType dataType) {
        return dataType.getJavaType();
    }

    /**
     * 取出实体的全名"核算中心_3de1b9ea.核算群组_3debb6cf.报告项.银行账户引用._bos_ext_FBankId.联行号"的根名"核算中心_3de1b9ea"
     * 
     * @param fullObjName
     *            实体的全名"核算中心_3de1b9ea.核算群组_3debb6cf.报告项.银行账户引用._bos_ext_FBankId.联行号"
     */
    public static String getRootObjName(String fullObjName) {
        // The root is the text before the first dot; a name without a dot is its own root.
        int n = fullObjName.indexOf('.');
        if (n != -1)
            return fullObjName.substring(0, n);
        else
            return fullObjName;
    }

    /**
     * 取出实体全名去掉根名称后的内部全名"核算群组_3debb6cf.报告项.银行账户引用._bos_ext_FBankId.联行号"，没有内部名称时返回空串
     * 
     * @param fullObjName
     *            实体的全名"核算中心_3de1b9ea.核算群组_3debb6cf.报告项.银行账户引用._bos_ext_FBankId.联行号"
     */
    public static String getFullObjNameWithoutRoot(String fullObjName) {
        int n = fullObjName.indexOf('.');
        // Everything after the first dot is returned, so "a.b.c" yields "b.c" and "a" yields "".
        if (n != -1)
            return fullObjName.substring(n + 1);
        else
            return "";
    }

    /**
     * 对象集合转换为内存数据集
     */
    public static DataSet toDataSet(final DynamicObjectCollection cc) {
        // 将对象集合的动态对象类型动态映射为内存数据集RowMeta
        List<Field> fields = new ArrayList<>();

        DynamicObjectType dt = cc.getDynamicObjectType();
        DataEntityPropertyCollection ps = dt.getProperties();
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty p = ps.get(i);
            // Each property becomes one field with the same name and a mapped data type, in
            // property order, so field j lines up with property index j.
            Field field = new Field(p.getName(), DataSetDataType.getDataType(p.getPropertyType()));
            fields.add(field);
        }

        final RowMeta rowType = new RowMeta(fields.toArray(new Field[fields.size()]));

        // Rows are read lazily from the collection as the DataSet is consumed, not copied up
        // front.
        return Algo.create("ORM").createDataSet(new Iterator<Object[]>() {
            private final int n = cc.size();
            private final int c = rowType.getFieldCount();
            private int i = 0;

            @Override
            public boolean hasNext() {
                return i < n;
            }

            @Override
            public Object[] next() {
                if (i >= n)
                    return null;
                // Values are copied by property index, which relies on the field order built
                // above.
                DynamicObject obj = cc.get(i++);
                Object[] values = new Object[c];
                for (int j = 0; j < c; j++)
                    values[j] = obj.get(j);
                return values;
            }

            @Override
            public void remove() {
            }
        }, rowType);
    }

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, DynamicObjectType dt) {
        try {
            // The DataSet is closed in the finally block even if conversion fails, so callers must
            // not reuse it.
            return toDynamicObjectCollection(ds.iterator(), dt);
        } finally {
            ds.close();
        }
    }

    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, DynamicObjectType dt) {
        DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
        int n = -1;
        while (iter.hasNext()) {
            DynamicObject obj = new DynamicObject(dt, true);
            obj.beginInit();
            Row row = iter.next();
            // The width is taken from the first row and reused for every later row, so all rows
            // are expected to have the same field count.
            if (n == -1)
                n = row.size();
            // Row fields are copied into the object by position, between beginInit and endInit, so
            // field i must correspond to property i of dt.
            for (int i = 0; i < n; i++)
                obj.set(i, row.get(i));
            obj.endInit();
            ret.add(obj);
        }
        return ret;
    }

    /**
     * 内存数据集转换为对象集合
     */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        try {
            return toDynamicObjectCollection(ds.iterator(), ds.getRowMeta(), entityName);
        } finally {
            ds.close();
        }
    }

    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, RowMeta rowMeta,
            String entityName) {
        // A new entity type is built from the row metadata rather than taken from an existing one.
        DynamicObjectType dt = new DynamicObjectType(entityName);
        int fieldCount = rowMeta.getFieldCount();
        for (int i = 0; i < fieldCount; i++) {
            Field field = rowMeta.getField(i);
            String fieldName = field.getAlias();
            // An empty or repeated alias gets a positional name: for aliases id, name, id the
            // third field becomes Property2.
            if (fieldName.isEmpty() || dt.getProperties().containsKey(fieldName))
                fieldName = "Property" + i;
            Class<?> propertyType = ORMUtil.getPropertyType(field.getDataType());
            final DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, null);
            dt.registerSimpleProperty(property);
        }
        // The registered properties come back in registration order, which matches the field order
        // of rowMeta.
        DynamicSimpleProperty[] properties = dt.getProperties().toArray(new DynamicSimpleProperty[0]);
        return toDynamicObjectCollection(iter, properties, dt);
    }

    private static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter,
            DynamicSimpleProperty[] properties, DynamicObjectType dt) {
        DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
        while (iter.hasNext()) {
            DynamicObject obj = new DynamicObject(dt, true);
            obj.beginInit();
            Row row = iter.next();
            for (int i = 0; i < properties.length; i++)
                properties[i].setValueFast(obj, row.get(i));
            obj.endInit();
            ret.add(obj);
        }
        return ret;
    }

    /**
     * 多个dataset hash连接
     */
    public static DataSet hashJoins(DataSet root, SingleQuery rootNodeQuery, String[] rootFields,
            List<DataSet> joinedDSList, List<SingleQuery> joinedNodeQueries) {
        // 将多个DataSet依次与根DataSet进行hash连接
        HashJoinDataSet hashJoinDataSet = null;
        int n = joinedDSList.size();
        // The first joined DataSet creates the hash join on root and each later one adds its hash
        // table to it, so every join keys off a root column.
        for (int i = 0; i < n; i++) {
            hashJoinDataSet = doHashJoinDataSet(root, rootNodeQuery, hashJoinDataSet, joinedDSList.get(i),
                    joinedNodeQueries.get(i));
        }

        // With no joined DataSets the root is returned unchanged; otherwise only rootFields are
        // kept as left-side columns and the join is finished.
        return hashJoinDataSet == null ? root : hashJoinDataSet.selectLeftFields(rootFields).finish();
    }

    private static HashJoinDataSet doHashJoinDataSet(DataSet root, SingleQuery rootNodeQuery,
            HashJoinDataSet rootHashJoinDataSet, DataSet joinedDS, SingleQuery joinedNodeQuery) {
        Field[] joinedRightFields = joinedDS.getRowMeta().getFields();
        String[] rightFields = new String[joinedRightFields.length];
        int n = joinedRightFields.length;
        for (int i = 0; i < n; i++)// 此时取出来的字段是别名
            rightFields[i] = joinedRightFields[i].getAlias();

        // The join property for this node comes from the query context's entity item, looked up by
        // the node's full object name.
        EntityItemJoinProperty jp = joinedNodeQuery.getAllCtx()
                .getEntityItem(joinedNodeQuery.getFullObjName()).joinProperty;
        String rightField = jp.getSubJoinPropertyType().getName();
        String leftField = jp.getParentJoinPropertyType().getName();

        // 取出rightField别名
        String rightFieldL = rightField.toLowerCase();
        for (PropertyField sf : joinedNodeQuery.getSelectFields()) {
            // The join property name is matched case-insensitively against the select fields to
            // find its alias, because the DataSet columns carry aliases; if nothing matches, the
            // raw property name is used as is.
            if (sf.getName().toLowerCase().equals(rightFieldL)) {
                rightField = sf.getAlias().toLowerCase();
                break;
            }
        }
        // 取出leftField别名
        String leftFieldL = leftField.toLowerCase();
        for (PropertyField sf : rootNodeQuery.getSelectFields()) {
            if (sf.getName().toLowerCase().equals(leftFieldL)) {
                leftField = sf.getAlias().toLowerCase();
                break;
            }
        }

        // 删除以INNER_开头的rightFields字段
        List<String> rightFieldList = new ArrayList<>(Arrays.asList(rightFields));
        for (int i = 0; i < rightFieldList.size(); i++) {
            // Right-side columns prefixed INNER_ are dropped from the selected right fields; i is
            // decremented after each removal so the next element is not skipped.
            if (rightFieldList.get(i).startsWith("INNER_")) {
                rightFieldList.remove(i);
                i--;
            }
        }
        rightFields = rightFieldList.toArray(new String[rightFieldList.size()]);

        String joinEntityPath = getFullObjNameWithoutRoot(joinedNodeQuery.getFullObjName());
        ORMHint ormHint = joinedNodeQuery.getAllCtx().getORMHint();
        // An ORM hint registered for this entity path overrides the default, which is INNER when
        // the node query is an inner join and DEFAULT otherwise.
        ORMHint.JoinHint joinHint = ormHint.joinHint(joinEntityPath,
                joinedNodeQuery.isInnerJoin() ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.DEFAULT);
        boolean innerJoin = joinHint == ORMHint.JoinHint.INNER;
        DataType leftType = root.getRowMeta().getField(leftField).getDataType();
        DataType rightType = joinedDS.getRowMeta().getField(rightField).getDataType();
        // 类型不同且两侧都不是整数类型时报错
        if (leftType != rightType && leftType != DataType.LongType && leftType != DataType.IntegerType
                && rightType != DataType.LongType && rightType != DataType.IntegerType) {
            String msg = "dataset join列类型不匹配: " + leftType + "=" + rightType + ", "
                    + rootNodeQuery.getFullObjName() + "." + leftField + "=" + joinedNodeQuery.getFullObjName()
                    + "." + rightField;
            throw new RuntimeException(msg);
        }
        // The joined DataSet is keyed by its join column, and the root column is probed against
        // it; the last argument is true for an outer join and false for INNER.
        HashTable hashTable = joinedDS.toHashTable(rightField);
        if (rootHashJoinDataSet == null)
            rootHashJoinDataSet = root.hashJoin(hashTable, leftField, rightFields, !innerJoin);
        else
            rootHashJoinDataSet = rootHashJoinDataSet.addHashTable(hashTable, leftField, rightFields, !innerJoin);
        return rootHashJoinDataSet;
    }

    public static void dumpDataSet(DataSet ds) {
        // Prints the column count, a header of tab-separated aliases, and then each row, consuming
        // the DataSet's iterator.
        int cols = ds.getRowMeta().getFieldCount();

        System.out.println(cols + "列");
        for (int i = 0; i < cols; i++)
            System.out.print(ds.getRowMeta().getFieldAlias(i) + "\t");
        System.out.println();

        Iterator<Row> iter = ds.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            for (int i = 0; i < cols; i++) {
                Object obj = row.get(i);
                System.out.print("" + obj + "\t");
            }
            System.out.println();
        }
    }
}
