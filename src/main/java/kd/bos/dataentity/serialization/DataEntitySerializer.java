/*
 * Converts data entities to and from maps, JSON strings and arrays of per-row JSON strings. Each
 * entry point builds a fresh DataEntitySerializerWriter or DataEntitySerializerReader, passing the
 * given option where there is one, and delegates to it. JSON text is produced and parsed through
 * SerializationUtils, except in deSerializerFromString, which parses with fastjson. Reading needs
 * the IDataEntityType that describes the entity.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/** 
 DataEntity对象序列化
 
*/
public class DataEntitySerializer{
	
	/**
	 * These are key names for entity state entries and are visible throughout the package.
	 */
	static final String STATE_PROPERTY_PKSNAPSHOT =  "pksnapshots";
	static final String STATE_PROPERTY_ISFROMDB =  "isfromdb";
	static final String STATE_PROPERTY_BIZCHANGED = "bizchanged";
    static final String STATE_PROPERTY_DIRTYPROPERTIES = "dirtyprops";
    static final String STATE_PROPERTY_ENTRYSARTROWINDEXMAP="startrow";
    
	
	public static Map<String, Object> convertDataEntityToMap(Object dataEntity){
		DataEntitySerializerWriter write = new DataEntitySerializerWriter();
		return write.serializerToMap(dataEntity);
	}
	
	public static Map<String, Object> convertDataEntityToMap(Object dataEntity,DataEntitySerializerOption option){
		DataEntitySerializerWriter write = new DataEntitySerializerWriter(option);
		return write.serializerToMap(dataEntity);
	}
	
	public static String serializerToString(Object dataEntity){
		DataEntitySerializerWriter write = new DataEntitySerializerWriter();
		
		return SerializationUtils.toJsonString(write.serializerToMap(dataEntity));
	}
	
	public static String serializerToString(Object dataEntity,boolean includeType, boolean includeComplexProperty){
		
		// Only these two flags are set; collections stay included and entity state stays excluded,
		// as in the option's defaults.
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeType(includeType);
		option.setIncludeComplexProperty(includeComplexProperty);
		
		DataEntitySerializerWriter write = new DataEntitySerializerWriter(option);
				
		return SerializationUtils.toJsonString(write.serializerToMap(dataEntity));
	}
	
	public static String serializerToString(Object dataEntity,DataEntitySerializerOption option ){
		DataEntitySerializerWriter write = new DataEntitySerializerWriter(option);
		return SerializationUtils.toJsonString(write.serializerToMap(dataEntity));
	}
	
	
	public static String[] serializerToListString(IDataEntityType dt,List<DynamicObject> cols, DataEntitySerializerOption option){
		DataEntitySerializerWriter write = new DataEntitySerializerWriter(option);
		// Each element returned by writeCollectionProperty becomes one JSON string, so the result
		// lines up index by index with those elements.
		Object[] vals =  write.writeCollectionProperty(cols, dt);
		String[] ret = new String[vals.length];
		for(int i=0;i< vals.length;i++) {
			ret[i] = SerializationUtils.toJsonString(vals[i]);
		}
		return ret;
	}
	
	public static List<DynamicObject> deserializerFromListString(List<DynamicObject> cols, IDataEntityType dt,String[] strList){
		
		List<List<Object>> list = new ArrayList<List<Object>>();
		
		// Each string is parsed as a JSON array, in order; a null strList would throw in this
		// loop.
		for (String string : strList) {
			list.add((List<Object>) SerializationUtils.fromJsonStringToList(string, Object.class));
		}
		
		DataEntitySerializerReader reader = new DataEntitySerializerReader();		
		// The reader receives the target list cols along with the parsed rows.
		return reader.readCollection(cols,list, dt);
	}
	
	public static DynamicObject deserializerFromListString(IDataEntityType dt,String strList){
		// This is the single-row counterpart: one JSON array string gives one DynamicObject, cast
		// from the reader's result.
		List<Object> values = (List<Object>) SerializationUtils.fromJsonStringToList(strList, Object.class);
		
		DataEntitySerializerReader reader = new DataEntitySerializerReader();		
		return (DynamicObject)reader.readObject( dt,values);
	}
	
	public static Object convertMapToDataEntity(IDataEntityType dt,Map<String,Object> mapObj){
	
		DataEntitySerializerReader reader = new DataEntitySerializerReader();
		return reader.readObject(dt,mapObj);
		
	}
	
	public static Object deSerializerFromString(String strOrder, IDataEntityType dataEntityType) {
	
		// fastjson's JSON.parseObject returns a JSONObject, which is a Map and so fits
		// convertMapToDataEntity.
		return convertMapToDataEntity(dataEntityType,JSON.parseObject(strOrder));		
	}
	
	
	
}
