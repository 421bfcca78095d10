/*
 * Binds an XML element to an entity type by looking up the element name in a type collection fixed
 * at construction; attributes play no part in the lookup.
 */
package kd.bos.dataentity.serialization;

import java.util.Map;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IDataEntityTypeCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

/**
 * 根据Xml节点名称从给定的类型集合中绑定类型。
 *
 */
public final class ServiceDcxmlBinder extends DcBinder {
	private IDataEntityTypeCollection _col;
	
	public ServiceDcxmlBinder(IDataEntityTypeCollection col){
		// Rejecting a null collection here lets tryBindToType call it without a check.
		if (col == null)
			throw new ORMArgInvalidException(
					"??????",
					ResManager.loadKDString("ServiceDcxmlBinder失败，列col不能为空！",
							"014009000001738", SubSystemType.SL));
		_col = col;
	}

	@Override
	public IDataEntityType tryBindToType(
			String elementName, 
			Map<String, String> attributes) {
		return _col.get(elementName);
	}
}
