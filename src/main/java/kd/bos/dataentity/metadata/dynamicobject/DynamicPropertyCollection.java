package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 动态实体类型的属性集合，属性名不区分大小写
 */
public class DynamicPropertyCollection extends DataEntityPropertyCollection {
	private static final long serialVersionUID = -3603578658171209452L;

	public DynamicPropertyCollection(List<IDataEntityProperty> list, DynamicObjectType owner) {
		super(list, owner, true);
	}

	/**
	 * A property added to a built collection gets the next ordinal and the owner as parent. The
	 * list given to the constructor is taken as it is, because owner is still unset while the
	 * base constructor adds it.
	 */
	@Override
	public boolean add(IDataEntityProperty item) {
		if (owner != null) {
			DynamicProperty property = (DynamicProperty) item;
			property.setOrdinal(size());
			property.setParent(owner);
		}
		return super.add(item);
	}
}
