/*
 * Describes one database column: its Java value type, size, scale, database type code,
 * nullability, auto sync mode, table group, owning table and position in that table. Setting the
 * Java type also derives a default value from it. While the encrypt flag is set, the type, name
 * and database type getters report overridden values, and the stored fields stay untouched. clone
 * copies most settings under a new name through those getters.
 */
package kd.bos.dataentity.metadata.database;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.AutoSync;

import org.apache.commons.beanutils.ConvertUtils;

/** 
 数据库列元数据


*/
public class DbMetadataColumn extends DbMetadataBase 
{
	
	//region Constructors

	public DbMetadataColumn()
	{
	}

	public DbMetadataColumn(String name)
	{
		super(name);
	}

	//endregion Constructors



	//region Properties


	private Class<?> clrType;
	/**
	 CLR类型
	 
	*/
	public final Class<?> getClrType()
	{
		// An encrypted column reports String whatever type is stored, and the stored type comes
		// back once encryption is turned off.
		if (getEncrypt()) {
            return String.class;
		}
		return clrType;
	}
	public final void setClrType(Class<?> value)
	{
		clrType = value;
		// The default is recomputed on every call, replacing any earlier default; a null type
		// throws, since SetDefaultValue calls equals on it.
		SetDefaultValue(clrType);
	}


	private Object defaultValue;
	/**
	 缺省值
	*/
	public final Object getDefaultValue()
	{
		return defaultValue;
	}
	private void setDefaultValue(Object value)
	{
		defaultValue = value;
	}

	private void SetDefaultValue(Class<?> clrType)
	{
		// Checks run in order: Integer.class gives boxed 0, int.class reaches the primitive branch
		// and gives ConvertUtils' conversion of 0 to int, and boxed types not listed, such as
		// Double.class, fall through to null.
		if (clrType.equals(String.class))
		{
			// Strings default to a single space, not an empty string.
			setDefaultValue(" ");
		}
		else if (clrType.equals(byte[].class))
		{
			setDefaultValue(null);
		}
		else if (clrType.equals(BigDecimal.class))
		{
			setDefaultValue(new BigDecimal(0));
		}
		else if (clrType.equals(Integer.class))
		{
			setDefaultValue(0);
		}
		else if (clrType.equals(Long.class))
		{
			setDefaultValue(0L);
		}
		else if (clrType.isPrimitive())
		{
			// boolean gets false directly; every other primitive type goes through ConvertUtils.
			if(clrType == boolean.class){
				setDefaultValue(false);
			}else {
				setDefaultValue(ConvertUtils.convert(0, clrType));
			}
		}
		else
		{
			setDefaultValue(null);
		}
	}


	private boolean encrypt;
	/**
	 是否加密存储
	 
	*/
	public final boolean getEncrypt()
	{
		return encrypt;
	}
	public final void setEncrypt(boolean value)
	{
		encrypt = value;
	}

	/**
	 名称
	 
	*/
	public String getName(){
		if (getEncrypt()) {
            // The suffix is added on each read, so the base name kept by the parent never changes.
            return super.getName() + "_enp";
        }
		else {
            return super.getName();
        }
	}


	private int size;
	/**
	 尺寸
	 
	*/
	public final int getSize()
	{
		return size;
	}
	public final void setSize(int value)
	{
		size = value;
	}


	private byte scale;
	/**
	 小数位数
	 
	*/
	public final byte getScale()
	{
		return scale;
	}
	public final void setScale(byte value)
	{
		scale = value;
	}


	private int dbType;
	/**
	 数据库列类型
	 
	*/
	public final int getDbType()
	{
		if (getEncrypt()) {
            // Fixed code reported for encrypted columns, whatever dbType holds.
            return -16;
        }
		else {
            return dbType;
        }
	}
	public final void setDbType(int value)
	{
		dbType = value;
	}


	private boolean isNullable;
	/**
	 是否可空
	 
	*/
	public final boolean getIsNullable()
	{
		return isNullable;
	}
	public final void setIsNullable(boolean value)
	{
		isNullable = value;
	}


	private AutoSync autoSync = AutoSync.forValue(0);
	/**
	 自动同步
	 
	*/
	public final AutoSync getAutoSync()
	{
		return autoSync;
	}
	public final void setAutoSync(AutoSync value)
	{
		autoSync = value;
	}

	private String tableGroup;
	/**
	 表组名称
	 
	*/
	public final String getTableGroup()
	{
		return tableGroup;
	}
	public final void setTableGroup(String value)
	{
		tableGroup = value;
	}


	private DbMetadataTable table;
	/**
	 列所在表
	 
	*/
	public final DbMetadataTable getTable()
	{
		return table;
	}
	public final void setTable(DbMetadataTable value)
	{
		table = value;
	}


	//endregion Properties



	//region Methods


	/**
	 克隆一份列元数据


	 @param newName 新列名
	 @return 克隆的列元数据
	*/
	public final DbMetadataColumn clone(String newName)
	{
		// Values are read through the getters, so an encrypted source gives a clone typed String
		// with the fixed type code, and because encrypt is not copied the clone itself is
		// unencrypted. Its default comes from setClrType, and table and index stay unset until it
		// is added to a collection.
		DbMetadataColumn tempVar = new DbMetadataColumn(newName);
		tempVar.setClrType(getClrType());
		tempVar.setSize(getSize());
		tempVar.setScale(getScale());
		tempVar.setDbType(getDbType());
		tempVar.setIsNullable(getIsNullable());
		tempVar.setAutoSync(getAutoSync());
		tempVar.setTableGroup(getTableGroup());
		return tempVar;
	}

	//endregion Methods


	/**
	 列在表的索引位置
	 
	*/
	private int columnIndex;
	/**
	 * Kept up to date by DbMetadataColumnCollection on add, remove and set.
	 */
	public final int getColumnIndex()
	{
		return columnIndex;
	}
	public final void setColumnIndex(int value)
	{
		columnIndex = value;
	}
}
