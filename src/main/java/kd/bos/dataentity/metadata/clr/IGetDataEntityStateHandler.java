/*
 * Package-private function that maps a data entity to its DataEntityState.
 */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.DataEntityState;

/**
 * 取实体状态的处理器
 */
interface IGetDataEntityStateHandler {
	DataEntityState apply(Object dataEntity);
}
