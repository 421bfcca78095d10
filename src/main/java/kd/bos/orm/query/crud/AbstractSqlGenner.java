/*
 * Turns a list of DynamicObjects into per-table EntitySegments and hands them to the subclass
 * gen(List), which makes BatchSql from them. Each object is walked recursively: its own tables,
 * split by table group, plus one nested walk per collection property. Child rows sit one level
 * deeper, and each segment is linked to the segment it depends on. getOperation decides which
 * properties are written and how collection rows are classified. The segments are then sorted by
 * level so parents come before their child rows.
 */
package kd.bos.orm.query.crud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.SqlParameter;
import kd.bos.orm.impl.ORMUtil;

/**
 * 更新/删除/插入的sql语句生成器的抽象类，其结果为一个支持  Iterator<BatchSql>
 */
public abstract class AbstractSqlGenner {

    private List<DynamicObject> objs;
    
    public AbstractSqlGenner(List<DynamicObject> objs){
        this.objs = objs;
    }
    
    /**
     * 将EntitySegment的列表生成对应的BatchSql的迭代器。此方法的实现不同即导致生成的Sql语句不同，
     * 从而实现Update/Delete/Insert
     */
    protected abstract Iterator<BatchSql> gen(List<EntitySegment> esList);
    protected abstract EntityOperation getOperation();
    
    /**
     * Every top-level object starts at level 0 with no parent. Collections.sort is stable, so
     * segments of one level keep the order in which they were collected.
     */
    public Iterator<BatchSql> gen(){
        EntityOperation ep = getOperation();
        List<EntitySegment> esList = new ArrayList<EntitySegment>();
        for (DynamicObject obj : objs){
            List<EntitySegment> objList = collectEntitySegment(obj,0,null,null,false, ep);
            esList.addAll(objList);
        }
        Collections.sort(esList, new Comparator<EntitySegment>() {
            @Override
            public int compare(EntitySegment o1, EntitySegment o2) {
                return o1.getLevel() - o2.getLevel();
            }
        });
        
        return gen(esList);
    }
    
    /**
     * 将 （多语言）集合 属性收集为EntitySegment的列表
     */
    private List<EntitySegment> collectEntitySegment(ICollectionProperty p,DynamicObjectCollection cc,int level, DynamicObject parentObj, EntitySegment parentES, boolean isLocale, EntityOperation ep,Map<String,EntitySegment> tableMap){
        List<EntitySegment> ret = new ArrayList<>(cc.size());
        
        // Under update, deleted rows become delete segments, new rows insert segments and changed
        // rows update segments, in that order. Under delete every row is deleted, and under insert
        // every row is inserted.
        if (ep == EntityOperation.update){
            for (DynamicObject obj : cc.getDeleteRows())
                ret.addAll(collectEntitySegment(obj, level, parentObj, parentES, isLocale, EntityOperation.delete));
            for (DynamicObject obj : cc.getInsertRows())
                ret.addAll(collectEntitySegment(obj, level, parentObj, parentES, isLocale, EntityOperation.insert));
            for (DynamicObject obj : cc.getUpdateRows())
                ret.addAll(collectEntitySegment(obj, level, parentObj, parentES, isLocale, EntityOperation.update));
        }
        else if (ep == EntityOperation.delete){
            if (cc.size() > 0){
                for (DynamicObject obj : cc){
                    ret.addAll(collectEntitySegment(obj, level, parentObj, parentES, isLocale, ep));
                }
            }else{
                // An empty multilanguage collection still gets a delete segment, built from a
                // blank row of its item type.
                if (isLocale){
                    DynamicObject fakeObject = new DynamicObject(cc.getDynamicObjectType());
                    ret.addAll(collectEntitySegment(fakeObject, level, parentObj, parentES, isLocale, ep));
                }
            }
        }
        else{
            for (DynamicObject obj : cc){
                ret.addAll(collectEntitySegment(obj, level, parentObj, parentES, isLocale, ep));
            }
        }
        
        return ret;
    }
    
    /**
     * 将实体收集为EntitySegment的列表
     */
    private List<EntitySegment> collectEntitySegment(DynamicObject obj,int level, DynamicObject parentObj, EntitySegment parentES, boolean isLocale, EntityOperation ep){
        List<EntitySegment> ret = new ArrayList<>();
        
        IDataEntityType dt = obj.getDataEntityType();
        ISimpleProperty pk = dt.getPrimaryKey();
        
        DataEntityPropertyCollection ps;
        // Update and delete write only dirty properties. They also add collections that carry row
        // changes (update) or every collection (delete), so that the walk still reaches the child
        // tables.
        if (ep == EntityOperation.update || ep == EntityOperation.delete){
            List<IDataEntityProperty> psList = new ArrayList<>();
            Iterator<IDataEntityProperty> iter = obj.getDataEntityState().GetDirtyProperties().iterator();
            while (iter.hasNext()){
                psList.add(iter.next());
            }
            
            List<IDataEntityProperty> collectionPS = dt.getProperties().stream().filter(cp->cp instanceof ICollectionProperty).collect(Collectors.toList());
            if (ep == EntityOperation.update){
                for (IDataEntityProperty cp : collectionPS){
                    DynamicObjectCollection cc = (DynamicObjectCollection)cp.getValueFast(obj);
                    if (cc != null && (cc.getDeleteRows().size() > 0 || cc.getUpdateRows().size() > 0 || cc.getInsertRows().size() > 0))
                        psList.add(cp);
                }
            }
            else{
                psList.addAll(collectionPS);
            }
            // Locale rows are identified by the parent key plus the locale id, so both are forced
            // into the property set, as is the row's own primary key below.
            if (isLocale){
                ISimpleProperty fk = dt.getParent().getPrimaryKey();
                IDataEntityProperty localeId= dt.getProperties().get(EntityConst.multiLangTableLocaleId);
                
                if (psList.indexOf(fk) == -1){
                    psList.add(fk);
                }
                
                if (psList.indexOf(localeId) == -1){
                    psList.add(localeId);
                }
            }
            
            if (psList.indexOf(pk) == -1)
                psList.add(pk);
            
            ps = new DataEntityPropertyCollection(psList,dt,true);
        }
        else{
            ps = dt.getProperties();
        }
        
        // Keyed by table-group suffix; the main table's key "" sorts before any "_group" key, so
        // the main segment comes first among this object's segments.
        Map<String,EntitySegment> tableMap = new TreeMap<String,EntitySegment>();
        EntitySegment mainES = getOrCreateEntitySegment(obj, null, tableMap,level,isLocale, ep);
        
        // A top-level object has a null parentES; child rows depend on the parent's main segment.
        mainES.setDependSegment(parentES);
        
        // Child rows carry the parent's key value as their link column, under the alias of the
        // parent's primary key.
        if (parentObj != null){
            ISimpleProperty fkp = parentObj.getDataEntityType().getPrimaryKey();
            mainES.addField(fkp.getAlias(), fkp.getValueFast(parentObj));
        }
        
        for (IDataEntityProperty p : ps){
            if (p instanceof ICollectionProperty){
                DynamicObjectCollection cc = (DynamicObjectCollection)p.getValueFast(obj);
                boolean locale = p instanceof DynamicLocaleProperty;
                // Child collections recurse at level + 1 with this object as parent; the locale
                // flag is set only for DynamicLocaleProperty collections.
                ret.addAll(collectEntitySegment((ICollectionProperty)p, cc, level + 1, obj,mainES,locale, ep,tableMap));
            }
            else if (p instanceof IComplexProperty){
                if(ORMUtil.isDbIgnoreRefBaseData(p))
                    continue;
                // The column goes to the table group of the reference's id property. Its value is
                // the referenced object's primary key, or the raw value when the reference already
                // holds the key.
                ISimpleProperty refIDdp = (ISimpleProperty)ps.get(((IComplexProperty)p).getRefIdPropName());
                
                EntitySegment es = getOrCreateEntitySegment(obj, refIDdp, tableMap, level, isLocale, ep);
                
                Object ref = p.getValueFast(obj);
                Object fk;
                if (ref instanceof DynamicObject){
                    fk = ((DynamicObject)ref).getDataEntityType().getPrimaryKey().getValueFast(ref);
                }else{
                    fk = ref;
                }
                // 空引用时按主键类型取默认值：空String或0
                if (fk == null)
                {
                    if (String.class == ((IComplexProperty) p).getComplexType().getPrimaryKey()
                            .getPropertyType())
                        fk = EntityConst.string_pk_default_value;
                    else
                        fk = EntityConst.number_pk_default_value;
                }
                es.addField(p.getAlias(), new SqlParameter(fk));
            }
            else{
                if(ORMUtil.isDbIgnore(p))
                    continue;
                
                // A property named like "xxx_id" is skipped when "xxx" is also in the set, because
                // the reference branch already wrote that column; e.g. customer_id is skipped when
                // customer is present.
                String name = p.getName().toLowerCase();
                if (name.endsWith(EntityConst.ref_object_appended_fk_suffix) 
                        && (ps.containsKey(name.substring(0, name.length()-EntityConst.ref_object_appended_fk_suffix.length())))){
                    continue;// 引用属性附带的外键属性，已随引用属性处理
                }
                EntitySegment es = getOrCreateEntitySegment(obj, p, tableMap, level, isLocale, ep);
                // The third argument marks the primary key column.
                es.addField(p.getAlias(), new SqlParameter(p.getPropertyType(),p.getValueFast(obj)),p == pk);
            }
        }
        
        // Child segments come first in ret and this object's own tables last; gen() later reorders
        // everything by level.
        ret.addAll(tableMap.values());
        return ret;
    }
    
    /**
     * 获取或创建EntitySegement(关联表)
     */
    private EntitySegment getOrCreateEntitySegment(DynamicObject obj, IDataEntityProperty p,Map<String,EntitySegment> tableMap,int level,boolean isLocale,EntityOperation ep){
        // Maps a property's table group to a segment name. No group, or a null p, gives the main
        // table under the entity alias, and group g gives alias + "_g"; e.g. alias t_bill with
        // group a gives t_bill_a.
        String groupTable = ( p == null ? null : ((ISimpleProperty) p).getTableGroup());
        if (groupTable == null) groupTable = "";
        else groupTable = "_" + groupTable;
        
        EntitySegment es = tableMap.get(groupTable);
        if (es == null){
            es = new EntitySegment(obj.getDataEntityType().getAlias() + groupTable, groupTable.length() == 0,level,isLocale, ep);
            if (isLocale){
                // For locale segments the link column is named after the alias of the parent
                // entity's primary key.
                es.setLocaleFKFieldName(obj.getDataEntityType().getParent().getPrimaryKey().getAlias());
            }
            tableMap.put(groupTable, es);
            
            // A side table gets the row's primary key as its key field and depends on the main
            // segment, which is created here if it does not exist yet.
            if (groupTable.length() > 0){
                ISimpleProperty pk = obj.getDataEntityType().getPrimaryKey();
                es.addField(pk.getAlias(), pk.getValueFast(obj),true);
                
                EntitySegment mainES = getOrCreateEntitySegment(obj, null, tableMap, level,isLocale,ep);
                
                es.setDependSegment(mainES);
            }
        }
        return es;
    }
}
