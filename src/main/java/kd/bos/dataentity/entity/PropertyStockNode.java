/*
 * Builds a backward-linked chain of nodes that describes a path from a root entity type through
 * its properties. The public constructor makes a root that has only a type. Each CreateNextNode
 * overload links a new node to the current one, recording the property taken and the type it leads
 * to. getPropertyPath walks the Previous links back to the root and joins the property names with
 * dots.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

public final class PropertyStockNode {
    public IDataEntityProperty Property;
    
    public IDataEntityType DataEntityType;
    
    public PropertyStockNode Previous;
    
    public PropertyStockNode(IDataEntityType dt)
    {
        // A root needs a type but has no property, which is why its path is the empty string.
        if(dt ==null)
            throw new ORMArgInvalidException("??????",ResManager.loadKDString("构造PropertyStockNode失败，构造参数:dt不能为空！","014009000001655",SubSystemType.SL));
        
        DataEntityType = dt;
    }

    /**
     * Performs no null checks itself; the CreateNextNode overloads check their arguments before
     * calling it.
     */
    private PropertyStockNode(PropertyStockNode previousNode, IDataEntityProperty property, IDataEntityType dt) {
        Previous = previousNode;
        Property = property;
        DataEntityType = dt;
    }
    
    public PropertyStockNode CreateNextNode(IDataEntityProperty property, IDataEntityType dt)
    {
        if(property == null)
            throw new ORMArgInvalidException("??????",ResManager.loadKDString("构造CreateNextNode失败，构造参数:property不能为空！","014009000001656",SubSystemType.SL));
        if(dt == null)
            throw new ORMArgInvalidException("??????",ResManager.loadKDString("构造CreateNextNode失败，构造参数:dt不能为空！","014009000001657",SubSystemType.SL));
            
        return new PropertyStockNode(this, property, dt);
    }

    /**
     * Only the property is checked here, so the resulting node may carry a null type.
     */
    public PropertyStockNode CreateNextNode(IComplexProperty property, IDataEntityType complextype) {

        if(property == null)
            throw new ORMArgInvalidException("??????",ResManager.loadKDString("构造CreateNextNode失败，构造参数:property不能为空！","014009000001656",SubSystemType.SL));

        return new PropertyStockNode(this, property, complextype);
    }

    public PropertyStockNode CreateNextNode(ICollectionProperty property) {

        if(property == null)
            throw new ORMArgInvalidException("??????",ResManager.loadKDString("构造CreateNextNode失败，构造参数:property不能为空！","014009000001656",SubSystemType.SL));

        // The node's type is the collection's item type rather than a caller-supplied one.
        return new PropertyStockNode(this, property, property.getItemType());
    }
    
    /**
     * Example: root, then property "Entry", then "Qty" gives "Entry.Qty"; the root gives "", so no
     * leading dot appears. The recursion is as deep as the chain.
     */
    public String getPropertyPath()
    {
        if(Property == null)
            return "";
            
        if(Previous != null)
        {
            String result = Previous.getPropertyPath();
            if(result.length() == 0)
                return Property.getName();
            else
                return (result + "." + Property.getName());                
        }
        return Property.getName();
    }
}
