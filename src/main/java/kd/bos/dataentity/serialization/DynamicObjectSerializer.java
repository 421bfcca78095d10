/*
 * Jackson serializer that writes a DynamicObject as one JSON object. The field names come from its
 * type's getJsonSerializerProperties, and each value comes from getValueFast.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class DynamicObjectSerializer extends JsonSerializer<DynamicObject>
{
  public void serialize(DynamicObject value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException
  {
    IDataEntityType dt = value.getDynamicObjectType();
    jgen.writeStartObject();
    for (IDataEntityProperty prop : dt.getJsonSerializerProperties()) {

      jgen.writeFieldName(prop.getName());
      // writeObject hands each value back to Jackson, which serializes it by its runtime type.
      jgen.writeObject(prop.getValueFast(value));
    }
    jgen.writeEndObject();
  }
}
