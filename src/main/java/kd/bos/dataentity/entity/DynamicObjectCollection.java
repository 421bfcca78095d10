/*
 * Holds the child rows of one parent entity, all sharing one DynamicObjectType, and tracks which
 * rows must be persisted. Rows loaded from the database that are removed or cleared go into a
 * lazily created delete list, and the root entity is flagged as having removed items. The insert
 * and update lists are recomputed on each call from every row's entity state. A collection built
 * without a type takes its type and parent from the first row added through add(int,
 * DynamicObject).
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.script.annotations.KSMethod;

/**
 动态对象集合，描述基于动态实体集合关系的子级集合，支持序列化；
 支持以下逻辑操作：
 脏数据状态的自动管理：注意涉及到全局提交的逻辑
 集合级删除状态的管理：注意涉及到全局提交的逻辑
 */
public class DynamicObjectCollection extends DataEntityCollection<DynamicObject> implements Serializable {

    private static final long serialVersionUID = 6104399182398478008L;

    /**
     初始化一个<see cref= "DynamicObjectCollection"/>的实例对，支持序列化

     构造函数
     */
    public DynamicObjectCollection() {

    }

    /**
     使用指定的元数据实例化一个子级的集合实体
     
     明细对象的元数据
     */
    public DynamicObjectCollection(DynamicObjectType dt, Object parent) {
        super(parent);
        if (dt == null) {
            throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造实体集合DynamicObjectCollection失败，构造参数:明细类型dynamicItemPropertyType不能为空！", "014009000001649", SubSystemType.SL));
        }
        this.dt = dt;
    }

    /**
     使用指定的元数据实例化一个子级的集合实体并填充数据
     
     明细对象的元数据
     活动列表
     */
    public DynamicObjectCollection(DynamicObjectType dynamicItemPropertyType, Object parent,
        List<DynamicObject> list) {
        super(parent, list);
        if (dynamicItemPropertyType == null) {
            throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造实体集合DynamicObjectCollection失败，构造参数:明细类型dynamicItemPropertyType不能为空！", "014009000001649", SubSystemType.SL));
        }
        this.dt = dynamicItemPropertyType;
    }

    /**
     获取该实体集合的对象元数据
     */
    @Deprecated
    public final DynamicObjectType getDynamicCollectionItemPropertyType() {
        return this.getDynamicObjectType();
    }

    public final DynamicObjectType getDynamicObjectType() {
        return this.dt;
    }

    /**
     * Item type of the rows; after the no-argument constructor it stays null until the first
     * add(int, DynamicObject).
     */
    private DynamicObjectType dt;

    /**
     创建明细实体
     */

    @KSMethod
    public DynamicObject addNew() {
        // Requires dt to be set; the new row is created from dt, appended, and returned so the
        // caller can fill it in.
        DynamicObject item = (DynamicObject) dt.createInstance();
        super.add(item);
        return item;

    }

    /**
     将动态实体item添加到集合中的第index个位置上
     
     插入位置的索引
     动态实体
     */

    @Override
    @KSMethod
    public void add(int index, DynamicObject item) {
        // A row must match both the name and the extend name of the collection's type; a row with
        // the same name but a different extend name is rejected.
        if (dt != null) {
            // 类型验证
            if (!dt.getName().equals(item.getDynamicObjectType().getName())
                || !dt.getExtendName().equals(item.getDynamicObjectType().getExtendName())) {
                throw new ORMArgInvalidException("??????", ResManager.loadKDString("添加行到DynamicObjectCollection失败，数据行类型与集合类型不匹配！", "014009000001649", SubSystemType.SL));
            }
        } else {
            // The first row added to an untyped collection fixes the collection's type and copies
            // the row's parent as the collection's parent.
            dt = item.getDynamicObjectType();

            // 赋主父对象
            parent = item.getParent();
        }

        super.add(index, item);
    }

    /**
     历史已被删除的动态对象
     */
    private List<DynamicObject> deleteRows;

    /**
     获取已删除的动态实体的集合
     */
    public final List<DynamicObject> getDeleteRows() {
        // Created on first request so that callers never receive null; remove and clear append to
        // it.
        if (deleteRows == null) {
            deleteRows = new ArrayList<DynamicObject>();
        }
        return deleteRows;
    }

    /**
     获取新增的动态实体的集合
     */
    public final List<DynamicObject> getInsertRows() {
        List<DynamicObject> rows = new ArrayList<DynamicObject>();
        for (DynamicObject o : this) {
            // A row counts as inserted when it was not loaded from the database, whether or not it
            // is dirty.
            if (!o.getDataEntityState().getFromDatabase()) {
                rows.add(o);
            }
        }
        return rows;
    }

    /**
     获取更新的动态实体的集合
     */
    public final List<DynamicObject> getUpdateRows() {
        List<DynamicObject> rows = new ArrayList<DynamicObject>();
        for (DynamicObject o : this) {
            // An updated row needs both flags: it was loaded from the database and it is dirty.
            if (o.getDataEntityState().getFromDatabase() && o.getDataEntityState().getDataEntityDirty()) {
                rows.add(o);
            }
        }
        return rows;
    }

    /**
     移除明细实体位于指定位置的项
     
     移除实体的索引
     */
    @Override
    public DynamicObject remove(int index) {
        DynamicObject o = get(index);
        // Only rows loaded from the database are recorded for deletion; new rows are simply
        // dropped.
        if (o.getDataEntityState().getFromDatabase()) {
            this.getDeleteRows().add(o);
            DynamicObject root = getRootEntity();
            if (root != null)
                root.getDataEntityState().setRemovedItems(true);
        }
        return super.remove(index);
    }

    /**
     * Looks at most two levels up: it returns the parent's parent if present, otherwise the
     * parent. The parents must be DynamicObjects for the casts to succeed.
     */
    private DynamicObject getRootEntity() {
        DynamicObject parent = (DynamicObject) this.getParent();
        if (parent == null)
            return null;

        DynamicObject grandpa = (DynamicObject) parent.getParent();
        if (grandpa != null) {
            return grandpa;
        }
        return parent;
    }

    /**
     从集合中删除指定的动态实体对象

     动态实体对象
     */
    @Override
    public boolean remove(Object item) {
        // The argument is cast to DynamicObject, so any other type throws ClassCastException
        // before anything is removed.
        DynamicObject o = (DynamicObject) item;
        if (o.getDataEntityState().getFromDatabase()) {
            this.getDeleteRows().add(o);
            DynamicObject root = getRootEntity();
            if (root != null)
                root.getDataEntityState().setRemovedItems(true);
        }
        return super.remove(o);
    }

    /**
     从集合中删除所有项
     */
    @Override
    public void clear() {
        for (DynamicObject o : this) {
            if (o.getDataEntityState().getFromDatabase()) {
                getDeleteRows().add(o);
            }
        }
        // The root is flagged whenever the delete list is non-empty, which includes rows recorded
        // by earlier removals and not only by this clear.
        if (getDeleteRows().size() > 0) {
            DynamicObject root = getRootEntity();
            if (root != null)
                root.getDataEntityState().setRemovedItems(true);
        }
        super.clear();
    }

}
