/*
 * Converts objects to and from JSON text with cached Jackson 1 mappers, byte arrays to and from
 * comma-separated text, and objects to and from Java serialization bytes and their Base64 form.
 * Both mappers live in static fields and are rebuilt once either of a mapper's serializer or
 * deserializer caches reaches 300 entries; the new one replaces the cached one. The two mappers
 * differ only in that the one from getObjectMapper2 leaves null fields out of its output. Checked
 * failures in the JSON and Java serialization methods come back wrapped in RuntimeException.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.JavaType;

public final class SerializationUtils
{
	/**
	 * Mapper that writes null fields; used by fromJsonString, fromJsonStringToList and
	 * toJsonString(o, false).
	 */
	private static ObjectMapper omap;
	private static ObjectMapper omap2;
	
	/**
	 * Shared by both mappers, so dates are written as "yyyy-MM-dd HH:mm:ss" and read by the parse
	 * override below.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss")
	{
		private static final long serialVersionUID = 1L;
		private SimpleDateFormat shortSDF = new SimpleDateFormat("yyyy-MM-dd");
		@Override
		public Date parse(String source) throws ParseException
		{
			// A null source gives a null date instead of an error.
			if(source==null) return null;
			// Text of ten or fewer characters, such as a value in yyyy-MM-dd form, is read as a
			// date with no time part; each such parse works on a fresh clone of the short format.
			if (source.length() <= 10)
				return ((SimpleDateFormat) this.shortSDF.clone()).parse(source);
			return super.parse(source);
		}
		
	};
	
	/**
	 * 序列化时忽略null值的ObjectMapper
	 */
	public static ObjectMapper getObjectMapper2(){
		// Reuses the cached mapper while both of its caches hold fewer than 300 entries; at 300
		// serializers, for example, a new mapper is built and stored.
		if (omap2 != null
				&& omap2.getSerializerProvider().cachedSerializersCount() < 300
				&& omap2.getDeserializerProvider()
						.cachedDeserializersCount() < 300)
			return omap2;
		ObjectMapper lomap2 = new ObjectMapper();
		lomap2.setDateFormat(sdf);
		// Fields whose value is null are left out of the JSON this mapper writes.
		lomap2.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		// JSON fields with no matching Java property are skipped instead of failing the read.
		lomap2.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		// Numbers with a fraction read into untyped targets such as Map values become BigDecimal,
		// so 0.1 stays exactly 0.1 instead of becoming a double.
		lomap2.configure(DeserializationConfig.Feature.USE_BIG_DECIMAL_FOR_FLOATS, true);

		omap2 = lomap2;
		return omap2;
	}
	
	private static ObjectMapper getObjectMapper()
	{
		if (omap != null
				&& omap.getSerializerProvider().cachedSerializersCount() < 300
				&& omap.getDeserializerProvider()
						.cachedDeserializersCount() < 300)
			return omap;
		ObjectMapper lomap = new ObjectMapper();
		lomap.setDateFormat(sdf);
		lomap.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		lomap.configure(DeserializationConfig.Feature.USE_BIG_DECIMAL_FOR_FLOATS, true);
		omap = lomap;
		return omap;
	}

	public static <T> T fromJsonString(String content, Class<?> valueType)
	{
		try
		{
			// Unchecked cast: if the caller's T does not match valueType, the ClassCastException
			// appears at the caller's assignment.
			return (T) getObjectMapper().readValue(content, valueType);
		}
		catch (JsonParseException e)
		{
			throw new RuntimeException(e);
		}
		catch (JsonMappingException e)
		{
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static List<?> fromJsonStringToList(String content, Class<?> itemType)
	{
		ObjectMapper lomap = getObjectMapper();
		// Describes ArrayList of itemType, so each element binds to itemType instead of a generic
		// map.
		JavaType valueType = lomap.getTypeFactory()
				.constructParametricType(ArrayList.class, itemType);
		try
		{
			return (List<?>) lomap.readValue(content, valueType);
		}
		catch (JsonParseException e)
		{
			throw new RuntimeException(e);
		}
		catch (JsonMappingException e)
		{
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String toJsonString(Object o)
	{
		// Leaves null fields out by default.
		return toJsonString(o, true);
	}

	public static String toJsonString(Object o, boolean inclusionNON_NULL)
	{
		String result = null;
		ObjectMapper om;
		if (inclusionNON_NULL)
			om = getObjectMapper2();
		else
			om = getObjectMapper();
		try
		{
			result = om.writeValueAsString(o);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return result;
	}


    public static String intArrayToString(byte[] array)
    {
        // Null and empty arrays both give null, so an empty array comes back from stringToIntArray
        // as null.
        if ((array == null) || (array.length == 0))
        {
            return null;
        }
        // Sized for about three characters per element.
        StringBuilder sb = new StringBuilder(array.length * 3);
        for (int i = 0; i < array.length; i++)
        {
            if (i != 0)
            {
                sb.append(",");
            }
            // Each byte is written as a signed decimal, so {1, -2} becomes "1,-2".
            sb.append(array[i]);
        }
        return sb.toString();
    }

    public static byte[] stringToIntArray(String arrayString)
    {
        // Null and empty text both give null.
        if (StringUtils.isEmpty(arrayString))
        {
            return null;
        }
        ArrayList<Byte> list = new ArrayList(Math.max(arrayString.length() / 3, 1));
        // The limit of -1 keeps empty pieces, so "1,,2" or a trailing comma makes parseByte throw
        // NumberFormatException, as does any number outside -128 to 127.
        for (String item : arrayString.split("[,]", -1))
        {
            list.add(Byte.valueOf(Byte.parseByte(item)));
        }
        byte[] rets = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            rets[i] = list.get(i).byteValue();
        }
        return rets;
    }

    /**
     * The object and everything it refers to must be Serializable; otherwise the
     * NotSerializableException comes back wrapped.
     */
    public static byte[] toByte(Object o)
    {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        
        try
        {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            return baos.toByteArray();
        }
        catch (Exception e)
        {
        	throw new RuntimeException(e);
        }
    }

    public static Object fromByte(byte[] bytes)
    {
        ByteArrayInputStream bais = null;
        
        try
        {
            bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Reads exactly one object; its class must be loadable here, or the failure comes back
            // wrapped.
            return ois.readObject();
        }
        catch (Exception e)
        {
        	throw new RuntimeException(e);
        }
    }
    
    public static String serializeToBase64(Object o) {
    	// Uses the standard Base64 alphabet with padding.
    	return Base64.getEncoder().encodeToString(toByte(o));
    }
    
    public static <T> T deSerializeFromBase64(String base64String) {
    	// Text that is not valid Base64 makes the decoder throw IllegalArgumentException before
    	// any object is read; the result is cast unchecked to the caller's T.
    	return (T) fromByte(Base64.getDecoder().decode(base64String));
    }
}
