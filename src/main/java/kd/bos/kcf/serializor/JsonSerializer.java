/*
 * Converts objects to and from JSON with a Jackson ObjectMapper, creating a fresh mapper on each
 * call and wrapping failures in a KCFException. The instance methods work on streams for the
 * Serializer interface. The static formJson and toJson work on strings inside a trace span.
 */
package kd.bos.kcf.serializor;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.kcf.KCFException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class JsonSerializer implements Serializer {

	@Override
	public void Serialize(OutputStream output, Object data) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		try {
			mapper.writeValue(output, data);
		} catch (Throwable e) {
			throw KCFException.InternalEx("序列化消息异常",e);
	}
	
	}

	  public static <T> T formJson(String json, final Class<T> clazz){
		  try (TraceSpan span = Tracer.create("json" , "fromJson" )){
	        	T result = null;
	            ObjectMapper om = new ObjectMapper();
	            try {
					result = om.readValue(json, clazz);
				} catch (Exception e) {
					 throw KCFException.InternalEx("反序列化消息异常", e);
				}
	            return result;
	        }
	        
	    }
	    
    public static String toJson(Object o, boolean inclusionNON_NULL) {
    	try (TraceSpan span = Tracer.create("json" , "toJson" )){
    		String result = null;
            ObjectMapper om = new ObjectMapper();
            // Without the flag, null properties are written as JSON nulls.
            if (inclusionNON_NULL) {
                om.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
            }
            try {
            	
            	result = om.writeValueAsString(o);
            	// Records the full JSON text on the span, so the tag grows with the payload.
            	span.addTag("content", result);
			} catch (Exception e) {
				 throw KCFException.InternalEx("序列化消息异常", e);
			}
            return result;
        }
    }
	
	@Override
	public <T> T DeSerialize(InputStream input, Class<T> clazz) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(input, clazz);
		} catch (Throwable e) {
			throw KCFException.InternalEx("反序列化消息异常",e);
		}
	}

}
