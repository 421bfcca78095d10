/*
 * Scalar property contract that adds value reset, a serialization check, localization, primary-key
 * and encryption flags, and an int database type code.
 */
package kd.bos.dataentity.metadata;

/**
 * 简单类型属性
 */
public interface ISimpleProperty extends IDataEntityProperty
{
	/**
	 * 重置/清空属性值
	 */
	void resetValue(Object dataEntity);
	
	boolean shouldSerializeValue(Object dataEntity);
	
	/**
	 *   是否支持本地化
	 */
	boolean isLocalizable();
	
	/**
	 *   是否为主键属性
	 */
	boolean isPrimaryKey();
	
	int getDbType();
	
	/**
	 *    添加加密属性扩展
	 */
	boolean isEncrypt();
}
