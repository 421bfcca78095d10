/*
 * Builds the database mapping for an entity type. Build creates a table for the root type, then
 * walks its simple, complex and collection properties. Each simple property becomes a column, each
 * collection becomes a child table linked back through the parent's primary key, and each complex
 * type becomes a nested map whose columns carry a name prefix. Most problems are gathered in a
 * BuildContext error list rather than thrown at once. Validate then checks every table in the
 * database, and Build throws the first error if there is one. Property maps are also kept in an
 * array indexed by property ordinal, for lookup by position.
 */
package kd.bos.dataentity.metadata.database;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.IBillEntityType;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 实体结构映射实现类
 *
 */
public class DataEntityTypeMap extends DataEntityMetadataMapBase<IDataEntityType> {
  private DataEntityTypeMap() {
  }

  /**
   * Default SQL type for each Java class, used when a simple property leaves its DbType as OTHER.
   * Lookup is by exact Class, so a primitive class such as int.class finds no entry.
   */
  private static Map<Class<?>, Integer> javaSqlTypeMap = new HashMap<>();
  /**
   * The table for this entity type. For the root and for collection items it is added to the
   * database's table list, while a complex type's table is only listed under its owner's child
   * tables.
   */
  private DbMetadataTable dbTable;
  private SimplePropertyMap primaryKey;
  private SimplePropertyMap versionProperty;
  private List<SimplePropertyMap> simpleProperties;
  private List<ComplexPropertyMap> complexProperties;
  private List<CollectionPropertyMap> collectionProperties;
  /**
   * Property maps indexed by property ordinal: slot n holds the SimplePropertyMap,
   * ComplexPropertyMap or CollectionPropertyMap of the property whose ordinal is n. It is sized
   * from the property count in BuildPrivate.
   */
  private Object[] _properties;

  static {
    javaSqlTypeMap.put(Boolean.class, java.sql.Types.BOOLEAN);
    javaSqlTypeMap.put(Long.class, java.sql.Types.BIGINT);
    javaSqlTypeMap.put(String.class, java.sql.Types.VARCHAR);
    javaSqlTypeMap.put(Integer.class, java.sql.Types.INTEGER);
    javaSqlTypeMap.put(Float.class, java.sql.Types.FLOAT);
    javaSqlTypeMap.put(Date.class, java.sql.Types.DATE);
    javaSqlTypeMap.put(Double.class, java.sql.Types.DOUBLE);
    javaSqlTypeMap.put(Timestamp.class, java.sql.Types.TIMESTAMP);
    javaSqlTypeMap.put(byte[].class, java.sql.Types.BINARY);
  }

  /**
   * 获得数据实体类型
   */
  public final IDataEntityType getDataEntityType() {
    return super.getMapSource();
  }

  private void setDataEntityType(IDataEntityType dataEntityType) {
    super.setMapSource(dataEntityType);
  }

  /**
   * 获得数据库表结构映射
   */
  public final DbMetadataTable getDbTable() {
    return dbTable;
  }

  private void setDbTable(DbMetadataTable value) {
    dbTable = value;
  }

  /**
   * 获得主键属性映射
   */
  public final SimplePropertyMap getPrimaryKey() {
    return primaryKey;
  }

  private void setPrimaryKey(SimplePropertyMap value) {
    primaryKey = value;
  }

  /**
   * 获得版本属性映射
   */
  public final SimplePropertyMap getVersionProperty() {
    return versionProperty;
  }

  private void setVersionProperty(SimplePropertyMap value) {
    versionProperty = value;
  }

  /**
   * 获得简单字段属性映射
   */
  public final List<SimplePropertyMap> getSimpleProperties() {
    return simpleProperties;
  }

  private void setSimpleProperties(List<SimplePropertyMap> value) {
    simpleProperties = value;
  }

  /**
   * 获得复杂类型属性映射
   */
  public final List<ComplexPropertyMap> getComplexProperties() {
    return complexProperties;
  }

  private void setComplexProperties(List<ComplexPropertyMap> value) {
    complexProperties = value;
  }

  /**
   * 获得集合类型属性映射
   */
  public final List<CollectionPropertyMap> getCollectionProperties() {
    return collectionProperties;
  }

  private void setCollectionProperties(List<CollectionPropertyMap> value) {
    collectionProperties = value;
  }



  /**
   * 构建数据库映射
   */
  public static DataEntityTypeMap Build(IDataEntityType dt, RefObject<DbMetadataDatabase> database) {

    if (dt == null) {
      throw new ORMArgInvalidException("??????", ResManager.loadKDString("创建实体结构Map失败，参数实体类型[IDataEntityType]不能为空！",
          "014009000001678", SubSystemType.SL));
    }

    // When the caller passes no database, a new one is created and handed back through the same
    // RefObject, so several Build calls can share one database.
    if (database.argvalue == null) {
      database.argvalue = new DbMetadataDatabase();
    }

    DataEntityTypeMap dtMap = new DataEntityTypeMap();
    dtMap.setDataEntityType(dt);
    dtMap.setDbTable(new DbMetadataTable());

    database.argvalue.getTables().add(dtMap.getDbTable());
    // A non-empty alias replaces the entity name; otherwise the table takes the entity name
    // unchanged, since the root has no prefix.
    dtMap.getDbTable().setName(AutoTableName(null, dt.getName(), dtMap.getAlias()));
    dtMap.getDbTable().setFullIndexName(dt.getName());

    if (dt instanceof IBillEntityType) {
      dtMap.getDbTable().setBillNo(((IBillEntityType) dt).getBillNo());
    }

    DataEntityTypeMap.BuildContext context = new DataEntityTypeMap.BuildContext();
    context.setColumnPrefix(null);
    context.setDatabase(database.argvalue);

    // BuildPrivate records most problems in the context's error list, and Validate adds its table
    // and column checks to the same list.
    BuildPrivate(dtMap, context);
    Validate(dtMap, context.getDatabase(), context.getErrors());

    // Only the first collected error is thrown. Some design errors, such as a missing primary key,
    // are thrown directly during BuildPrivate instead.
    if (context.getErrors().size() > 0) {
      throw context.getErrors().get(0);
    }

    return dtMap;
  }

  /**
   * 处理实现
   */
  private static void BuildPrivate(DataEntityTypeMap dtMap, BuildContext context) {
    // Simple properties must be built first, because the collection step reads this table's
    // primary key column, which is only set while simple properties are built. The array must
    // exist before any step stores maps by ordinal.
    dtMap._properties = new Object[dtMap.getDataEntityType().getProperties().size()];

    BuildSimpleProperties(dtMap, context);
    BuildComplexProperties(dtMap, context);
    BuildCollectionProperties(dtMap, context);
  }

  /**
   * 构建集合属性
   */
  private static void BuildCollectionProperties(DataEntityTypeMap dtMap, BuildContext context) {
    DbMetadataColumn parentColumn = null;
    DataEntityPropertyCollection dtProperties = dtMap.getDataEntityType().getProperties();
    ArrayList<CollectionPropertyMap> colList = new ArrayList<>(dtProperties.size());

    Iterable<ICollectionProperty> cols = dtProperties.getCollectionProperties(true);
    for (ICollectionProperty col : cols) {
      CollectionPropertyMap colMap = new CollectionPropertyMap();
      colMap.setDataEntityProperty(col);

      DataEntityTypeMap newDtMap = new DataEntityTypeMap();
      newDtMap.setDataEntityType(col.getItemType());

      DbMetadataTable newTable = new DbMetadataTable();
      newTable.setName(AutoTableName(null, newDtMap.getName(), newDtMap.getAlias()));
      newDtMap.setDbTable(newTable);

      // The context has no database when this type is a complex type reached through
      // BuildComplexProperties, so its collection tables are then reachable only through the
      // parent's child tables.
      if (context.getDatabase() != null) {
        context.getDatabase().getTables().add(newDtMap.getDbTable());
      }

      if (col.getName().equals(
          "multilanguagetext")
      ) // 多语言内容  建立全文索引
      {
        // The locale flag is set before BuildPrivate runs on the item map, so
        // BuildSimpleProperties there records the "localeid" column as the locale column.
        // Full-index fields named on the parent are looked up on the item type and keyed by
        // property alias, and names that are not found are skipped.
        newTable.setLocale(true);
        if (dtMap.getDataEntityType().getFullIndexFields().size() > 0) {
          newTable.setFullIndexName(dtMap.getDataEntityType().getName());
          for (String indexProp : dtMap.getDataEntityType().getFullIndexFields()) {
            IDataEntityProperty prop =
                col.getItemType().getProperties().get(indexProp);
            if (prop != null) {
              newTable.getFullIndexProperties().put(prop.getAlias(), (ISimpleProperty) prop);
            }
          }
        }
      }

      // Collection items get their own table, so their columns carry no prefix. The child's errors
      // are added to this context's list.
      DataEntityTypeMap.BuildContext childContext = new DataEntityTypeMap.BuildContext();
      childContext.setColumnPrefix(null);
      childContext.setDatabase(context.getDatabase());

      BuildContext newContext = childContext;
      colMap.setCollectionItemPropertyTypeMap(newDtMap);
      BuildPrivate(newDtMap, newContext);
      context.getErrors().addAll(newContext.getErrors());

      // The item type must declare a primary key. The parent's primary key column is needed below
      // to form the link column.
      if (newDtMap.getDbTable().getPrimaryKey() == null)
      {
        throw new ORMDesignException("DataEntityTypeMap。141",
            String.format(
                ResManager.loadKDString("明细%s没有定义主键",
                    "014009000001680", SubSystemType.SL),
                newDtMap.getDataEntityType().getName()));
      }

      DbMetadataColumn primaryKeyColumn = dtMap.getDbTable().getPrimaryKey();
      if (primaryKeyColumn == null) {
        throw new ORMDesignException("??????",
            String.format(
                ResManager.loadKDString("明细%s关联的主表%s没有主键",
                    "014009000001681", SubSystemType.SL),
                newDtMap.getDataEntityType().getName(),
                dtMap.getDbTable().getName()));
      }

      // TryGetValue matches names ignoring case. If the item table already has a column named like
      // the parent's primary key, that column is reused as the link. Otherwise a copy of the
      // parent key column is added, made the first sort column, and followed by the aliases of the
      // item type's sort properties. When an existing column is reused, no sort columns are added
      // here.
      RefObject<DbMetadataColumn> parentColumnRef = new RefObject<DbMetadataColumn>(parentColumn);
      boolean tmpVar = newDtMap.getDbTable().getColumns().TryGetValue(
          primaryKeyColumn.getName(), parentColumnRef);
      parentColumn = parentColumnRef.argvalue;
      if (!tmpVar) {
        parentColumn = primaryKeyColumn.clone(primaryKeyColumn.getName());
        newDtMap.getDbTable().getColumns().add(parentColumn);
        newDtMap.getDbTable().getSortColumns().add(parentColumn.getName());
        for (ISimpleProperty prop : col.getItemType().getSortProperties()) {
          newDtMap.getDbTable().getSortColumns()
              .add(prop.getAlias());
        }
      }

      colMap.setParentColumn(parentColumn);

      // The relation records the link column and the parent table. It is added to the child's
      // relations and set as its parent relation, and the child table is listed under the parent.
      DbMetadataRelation parentRelation = new DbMetadataRelation();
      parentRelation.setChildColumn(parentColumn);
      parentRelation.setParentTable(dtMap.getDbTable());

      newDtMap.getDbTable().getRelations().add(parentRelation);
      newDtMap.getDbTable().setParentRelation(parentRelation);
      dtMap.getDbTable().getChildTables().add(newDtMap.getDbTable());

      colList.add(colMap);
      dtMap._properties[col.getOrdinal()] = colMap;
    }

    dtMap.setCollectionProperties(colList);
  }

  /**
   * 构建复杂属性
   */
  private static void BuildComplexProperties(DataEntityTypeMap dtMap, BuildContext context) {
    DataEntityPropertyCollection dtProperties = dtMap.getDataEntityType().getProperties();
    ArrayList<ComplexPropertyMap> cpxList = new ArrayList<>(dtProperties.size());

    Iterable<IComplexProperty> cpxs = dtProperties.getComplexProperties(true);
    for (IComplexProperty cpx : cpxs) {
      // A complex property without a complex type gets no map, so its slot in _properties stays
      // null.
      if (cpx.getComplexType() == null) {
        continue;
      }

      ComplexPropertyMap cpxMap = new ComplexPropertyMap();
      cpxMap.setDataEntityProperty(cpx);
      // The ref-id property is looked up on the owning type by the name the complex property
      // gives.
      cpxMap.setRefIdProperty(dtProperties.get(cpx.getRefIdPropName()));

      DataEntityTypeMap newDtMap = new DataEntityTypeMap();
      newDtMap.setDataEntityType(cpx.getComplexType());

      DbMetadataTable cpxTable = new DbMetadataTable();
      cpxTable.setName(AutoTableName(null, newDtMap.getName(), newDtMap.getAlias()));
      newDtMap.setDbTable(cpxTable);

      cpxMap.setComplexPropertyTypeMap(newDtMap);

      // The nested context's prefix combines the outer prefix with this property. With no outer
      // prefix, property "address" and no alias, the prefix is "address", so a simple property
      // "city" becomes column "address_city"; an alias "addr" would give "addr_city". No database
      // is set, so the complex type's table is not added to the database's table list.
      BuildContext newContext = new BuildContext();
      newContext.setColumnPrefix(AutoColumnName(context.getColumnPrefix(), cpx.getName(),
          cpxMap.getAlias()));

      dtMap.getDbTable().getChildTables().add(newDtMap.getDbTable());
      BuildPrivate(newDtMap, newContext);

      cpxList.add(cpxMap);
      dtMap._properties[cpx.getOrdinal()] = cpxMap;
    }

    dtMap.setComplexProperties(cpxList);
  }

  /**
   * 获取列的数据库类型
   */
  private static int GetColumnDbType(BuildContext context, ISimpleProperty sp,
      SimplePropertyMap spMap) {

    // An explicitly set DbType is returned as is; only OTHER triggers inference. For example, a
    // Long property left as OTHER gets BIGINT from the table.
    int dbType = spMap.getDbType();

    if (dbType == java.sql.Types.OTHER) {
      Class<?> type = sp.getPropertyType();
      // Encrypted values map to VARCHAR whatever their Java type.
      if (spMap.isEncrypt()) {
        return java.sql.Types.VARCHAR;
      }

      Integer dbTypeRef = javaSqlTypeMap.get(type);
      if (dbTypeRef == null) {
        if (type == Character.class) {
          return java.sql.Types.CHAR;
        }

        if (type == byte[].class) {
          return java.sql.Types.NCLOB;
        } else {
          // An unmapped type is recorded as an error and the method still returns OTHER, so
          // building goes on.
          context.getErrors()
              .add(new ORMDesignException("??????",
                  MessageFormat.format(
                      ResManager.loadKDString(
                          "属性{0}的属性返回类型{1}不是内置类型，无法自动获取对应的数据库类型，请手动指定SimplePropertyAttribute的DbType属性",
                          "014009000001682",
                          SubSystemType.SL),
                      sp.getName(), type.getName())));
        }
      } else {
        dbType = dbTypeRef;
      }
    }
    return dbType;
  }

  /**
   * 构建简单属性
   */
  private static void BuildSimpleProperties(DataEntityTypeMap dtMap, BuildContext context) {
    DbMetadataColumnCollection columns = dtMap.getDbTable().getColumns();
    DataEntityPropertyCollection dtProperties = dtMap.getDataEntityType().getProperties();
    ArrayList<SimplePropertyMap> spList = new ArrayList<>(dtProperties.size());

    ISimpleProperty primaryKey = dtMap.getDataEntityType().getPrimaryKey();
    Set<String> fullIndexFields = dtMap.getDataEntityType().getFullIndexFields();

    for (ISimpleProperty sp : dtProperties.getSimpleProperties(true)) {
      SimplePropertyMap newSpMap = new SimplePropertyMap();
      newSpMap.setDataEntityProperty(sp);
      SimplePropertyMap spMap = newSpMap;

      DbMetadataColumn newColumn = new DbMetadataColumn();
      newColumn.setName(AutoColumnName(context.getColumnPrefix(), sp.getName(), spMap.getAlias()));
      newColumn.setClrType(sp.getPropertyType());
      newColumn.setDbType(GetColumnDbType(context, sp, spMap));
      // A primary key column always gets a null table group, whatever the map's own table group
      // is.
      newColumn.setTableGroup(spMap.isPrimaryKey() ? null : spMap.getTableGroup());
      newColumn.setAutoSync(spMap.getAutoSync());
      newColumn.setEncrypt(spMap.isEncrypt());
      DbMetadataColumn column = newColumn;

      spMap.setDbColumn(column);

      columns.add(column);

      // Full-index fields are matched by property name but keyed by column name, which includes
      // any prefix or alias.
      if (fullIndexFields.contains(sp.getName())) {
        dtMap.getDbTable().getFullIndexProperties().put(column.getName(), sp);
      }

      // The primary key is matched by property name. If a primary key is already set when another
      // matching property arrives, a design error is thrown at once rather than collected.
      if (primaryKey != null && primaryKey.getName().equals(sp.getName())) {
        if (dtMap.getPrimaryKey() != null) {
          throw new ORMDesignException("DataEntityTypeMap。322",
              String.format(
                  ResManager.loadKDString("复杂属性%s指向的类型%s上不允许标注主键。",
                      "014009000001683", SubSystemType.SL),
                  sp.getName(), sp.getPropertyType().getName()));
        }

        dtMap.setPrimaryKey(spMap);
        dtMap.getDbTable().setPrimaryKey(spMap.getDbColumn());
      }

      // Only tables flagged as locale beforehand, as the multilanguage item table is, record a
      // "localeid" column.
      if (dtMap.getDbTable().isLocale() && "localeid"
          .equals(sp.getName())) {
        dtMap.getDbTable().setLocaleColumn(spMap.getDbColumn());
      }

      // A second version property is recorded as an error, but it still replaces the first as the
      // version property and column.
      if (spMap.isVersionProperty()) {
        if (dtMap.getDbTable().getVersionColumn() != null) {
          context.getErrors().add(new ORMDesignException("??????",
              String.format(
                  ResManager.loadKDString("实体%s上定义了多个版本列。%s,%s",
                      "014009000001684", SubSystemType.SL),
                  dtMap.getName(), dtMap.getDbTable().getVersionColumn().getName(),
                  column.getName())));
        }

        dtMap.setVersionProperty(spMap);
        dtMap.getDbTable().setVersionColumn(column);
      }

      spList.add(spMap);
      dtMap._properties[sp.getOrdinal()] = spMap;
    }

    dtMap.setSimpleProperties(spList);
  }

  /**
   * 结构验证
   */
  private static void Validate(DataEntityTypeMap dtMap, DbMetadataDatabase database,
      List<RuntimeException> errors) {

    // Table names already seen, used to report duplicates by their positions in the database list.
    HashMap<String, DbMetadataTable> tables = new HashMap<>(database.getTables().size());

    if (database.getTables().size() == 0) {
      errors.add(new ORMDesignException("??????",
          MessageFormat.format(
              ResManager.loadKDString("实体{0}没有产生任何与数据库映射的表。", "014009000001685",
                  SubSystemType.SL),
              dtMap.getName())));
    }

    // Every table in the database is checked, including any added by earlier Build calls that
    // shared it, so a table name reused across those builds is reported as a duplicate.
    for (DbMetadataTable table : database.getTables()) {
      DbMetadataTable find = null;

      if (StringUtils.isEmpty(table.getName())) {
        errors.add(new ORMDesignException("??????",
            ResManager.loadKDString("发现名称为空的表，索引位置",
                "014009000001686", SubSystemType.SL)
                + database.getTables().indexOf(table)));
      } else {
        // Names starting with "#" skip the identifier check.
        if (!table.getName().startsWith("#") && !IsValidIdentifier(table.getName())) {
          errors.add(new ORMDesignException("??????",
              MessageFormat.format(
                  ResManager.loadKDString("发现表名称{0}不符合规范。",
                      "014009000001687",
                      SubSystemType.SL),
                  table.getName())));
        }

        // The first table with a given name is kept in the map, and each later one is reported
        // with both list indexes.
        if ((find = tables.get(table.getName())) != null) {
          errors.add(new ORMDesignException("??????",
              String.format(
                  ResManager.loadKDString("发现重复的表名称%s,索引位置:%s，%s",
                      "014009000001688",
                      SubSystemType.SL),
                  table.getName(), database.getTables().indexOf(find),
                  database.getTables().indexOf(table))));
        } else {
          tables.put(table.getName(), table);
        }
      }

      // Column names are tracked per table. A table with an empty name still has its columns
      // checked.
      HashMap<String, DbMetadataColumn> columns = new HashMap<>(table.getColumns().size());

      if (table.getColumns().size() == 0) {
        errors.add(new ORMDesignException("??????",
            String.format(
                ResManager.loadKDString("表%s没有任何在数据库中映射的字段。",
                    "014009000001689", SubSystemType.SL),
                table.getName())));
      }


      if (table.getPrimaryKey() == null) {
      }

      for (DbMetadataColumn column : table.getColumns()) {
        if (StringUtils.isEmpty(column.getName())) {
          errors.add(new ORMDesignException("??????",
              String.format(
                  ResManager.loadKDString("在表%s中发现名称为空的列，索引位置：%s。",
                      "014009000001691", SubSystemType.SL),
                  table.getName(), table.getColumns().indexOf(column))));
        } else {
          if (!IsValidIdentifier(column.getName())) {
            errors.add(new ORMDesignException("??????",
                String.format(
                    ResManager.loadKDString("在表%s中发现字段名%s不符合规范。",
                        "014009000001692",
                        SubSystemType.SL),
                    table.getName(), column.getName())));
          }

          DbMetadataColumn findColumn = columns.get(column.getName());
          if ((columns.containsKey(
              column.getName()))) {
            // 重复的列名不做处理
          } else {
            columns.put(column.getName(), column);
          }
        }
      }
    }
  }

  private static boolean IsValidIdentifier(String str) {
    return true;
  }

  private static DbMetadataColumn CreateComplexPropertyIsNullColumn(String columnName) {
    DbMetadataColumn column = new DbMetadataColumn();
    column.setName(columnName);
    column.setClrType(Boolean.class);
    column.setIsNullable(true);
    column.setDbType(java.sql.Types.BOOLEAN);
    return column;
  }

  private static String AutoTableName(String prefix, String name, String alias) {
    return AutoName(prefix, name, alias);
  }

  private static String AutoColumnName(String prefix, String name, String alias) {
    return AutoName(prefix, name, alias);
  }

  /**
   * A non-empty alias always wins. Otherwise the name is returned, joined to a non-empty prefix
   * with "_". For example, prefix "addr" and name "city" with no alias give "addr_city", while
   * alias "c_city" gives "c_city" and drops the prefix.
   */
  private static String AutoName(String prefix, String name, String alias) {
    if (StringUtils.isEmpty(alias)) {
      if (StringUtils.isEmpty(prefix)) {
        return name;
      } else {
        return prefix + "_" + name;
      }
    } else {
      return alias;
    }
  }

  /**
   * 对象创建上下文
   */
  private static final class BuildContext {
    /**
     * Prefix placed before column names built under this context. It is null at the root and for
     * collection items, whose columns live in their own table.
     */
    private String columnPrefix;
    private DbMetadataDatabase database;
    /**
     * Errors are gathered rather than thrown, so a build can report problems after all properties
     * are processed. Collection builds merge their child lists into this one.
     */
    private ArrayList<RuntimeException> _errors = new ArrayList<>();

    public BuildContext() {
    }

    public String getColumnPrefix() {
      return columnPrefix;
    }

    public void setColumnPrefix(String value) {
      columnPrefix = value;
    }

    public DbMetadataDatabase getDatabase() {
      return database;
    }

    public void setDatabase(DbMetadataDatabase value) {
      database = value;
    }

    public ArrayList<RuntimeException> getErrors() {
      return _errors;
    }
  }

  /**
   * 根据属性排序
   *
   * @param ordinal 属性排序
   * @return PropertyMap对象（SimpleProprtyMap、ComplexPropertyMap、
   * CollectionPropertyMap等）
   */
  public final Object GetPropertyMapByOrdinal(int ordinal) {
    // Slots of complex properties skipped for lacking a complex type hold null, so a valid ordinal
    // can still return null.
    if (ordinal >= 0 && ordinal < _properties.length) {
      return _properties[ordinal];
    } else {
      throw new ORMDesignException("??????",
          String.format(
              ResManager.loadKDString(
                  "从实体类型%s的属性列表查找属性失败,属性位置顺序不正确，索引位置：%s，请检查上层程序.",
                  "014009000001694", SubSystemType.SL),
              getName(), ordinal));
    }
  }
}
