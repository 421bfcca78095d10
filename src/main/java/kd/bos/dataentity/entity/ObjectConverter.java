/*
 * Converts a value to a requested Java type using a table of converters keyed by the target class
 * name. The static convert method returns the value untouched in three cases: no class is given,
 * the value is already an instance of that class, or no converter is registered. Otherwise it
 * passes the value to the registered converter. A primitive name and its wrapper share one
 * converter instance. Numeric converters turn null or empty text into zero, while the character,
 * byte and date converters return null for input they do not handle.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ObjectConverter {
  public static final BigDecimal ZERO_BIGDECIMAL = new BigDecimal("0");

  public static final Long ZERO_LONG = new Long(0L);
  public static final Integer ZERO_INTEGER = new Integer(0);
  public static final Double ZERO_DOUBLE = new Double(0.0D);
  public static final Float ZERO_FLOAT = new Float(0.0F);
  public static final Short ZERO_SHORT = new Short((short) 0);
  public static final Byte ZERO_BYTE = new Byte((byte) 0);

  /**
   * The static block fills this map once and convert reads it. The key is Class.getName(), so
   * primitives are looked up as "int", "long" and so on, and every caller shares each converter
   * instance.
   */
  static Map<String, Converter<?>> converterMap = new HashMap<>();

  static {
    converterMap.put("java.lang.String", new StringConverter());
    // The locale converter only casts, so a non-null value that is not an ILocaleString ends in a
    // ClassCastException.
    converterMap.put(ILocaleString.class.getName(), new LocaleStringConverter());

    LongConverter longc = new LongConverter();
    converterMap.put("java.lang.Long", longc);
    converterMap.put("long", longc);
    IntegerConverter intc = new IntegerConverter();
    converterMap.put("java.lang.Integer", intc);
    converterMap.put("int", intc);
    ShortConverter shortc = new ShortConverter();
    converterMap.put("java.lang.Short", shortc);
    converterMap.put("short", shortc);
    FloatConverter floatc = new FloatConverter();
    converterMap.put("java.lang.Float", floatc);
    converterMap.put("float", floatc);
    DoubleConverter doublec = new DoubleConverter();
    converterMap.put("java.lang.Double", doublec);
    converterMap.put("double", doublec);

    ByteConverter bytec = new ByteConverter();
    converterMap.put("java.lang.Byte", bytec);
    converterMap.put("byte", bytec);

    BooleanConverter booleanc = new BooleanConverter();
    converterMap.put("java.lang.Boolean", booleanc);
    converterMap.put("boolean", booleanc);

    CharConverter charc = new CharConverter();
    converterMap.put("java.lang.Character", charc);
    converterMap.put("char", charc);

    converterMap.put("java.math.BigDecimal", new BigDecimalConverter());

    // One DateConverter instance serves all three date class names, so its synchronized convert
    // keeps two threads from using the shared SimpleDateFormat fields at once.
    DateConverter datec = new DateConverter();
    converterMap.put("java.util.Date", datec);
    converterMap.put("java.sql.Date", datec);
    converterMap.put("java.sql.Timestamp", datec);
  }

  public ObjectConverter() {

  }

  interface Converter<T> {
    public T convert(Object value);
  }

  static class StringConverter implements Converter<String> {
    @Override
		public String convert(Object value) {
      if (value == null)
        return null;
      return String.valueOf(value);
    }
  }

  static class LocaleStringConverter implements Converter<ILocaleString> {
    @Override
    public ILocaleString convert(Object value) {
      if (value == null)
        return null;
      return (ILocaleString)value;
    }
  }

  static class LongConverter implements Converter<Long> {
    @Override
		public Long convert(Object value) {

      // Null and empty text map to 0. A Number is narrowed with longValue, so 3.9 becomes 3.
      // Anything else is parsed from its String.valueOf text, and text with spaces such as " 5"
      // throws NumberFormatException.
      if (value == null || (value instanceof String && ((String) value).length() == 0))
        return 0L;

      if (value instanceof Number) {
        return ((Number) value).longValue();
      }

      return Long.parseLong(String.valueOf(value));
    }
  }

  static class IntegerConverter implements Converter<Integer> {
    @Override
		public Integer convert(Object value) {

      if (value == null || (value instanceof String && ((String) value).length() == 0))
        return 0;

      if (value instanceof Number) {
        // intValue keeps the low 32 bits, so a Long of 4294967297 converts to 1 instead of
        // failing.
        return ((Number) value).intValue();
      }

      return Integer.parseInt(String.valueOf(value));
    }
  }

  static class FloatConverter implements Converter<Float> {
    @Override
		public Float convert(Object value) {

      if (value == null || (value instanceof String && ((String) value).length() == 0))
        return 0.0F;

      if (value instanceof Number) {
        return ((Number) value).floatValue();
      }

      return Float.parseFloat(String.valueOf(value));
    }
  }

  static class DoubleConverter implements Converter<Double> {
    @Override
		public Double convert(Object value) {

      if (value == null || (value instanceof String && ((String) value).length() == 0))
        return 0.0D;

      if (value instanceof Number) {
        return ((Number) value).doubleValue();
      }

      return Double.parseDouble(String.valueOf(value));
    }
  }

  static class ShortConverter implements Converter<Short> {
    @Override
        public Short convert(Object value) {

          if (value == null || (value instanceof String && ((String) value).length() == 0))
        return (short) 0;

          if (value instanceof Number) {
            return ((Number) value).shortValue();
          }

          return Short.parseShort(String.valueOf(value));
        }
  }

  static class BooleanConverter implements Converter<Boolean> {
    @Override
		public Boolean convert(Object value) {
      if (value == null)
        return false;
      if (value instanceof Boolean)
        return ((Boolean) value);

      // The text is trimmed, then "1" counts as true and Boolean.valueOf decides the rest,
      // ignoring case for "true". An Integer 1 becomes "1" and so gives true, while "0" or "yes"
      // give false.
      String s = String.valueOf(value).trim();
      if ("1".equals(s))
        return true;
      return Boolean.valueOf(s);
    }
  }

  static class CharConverter implements Converter<Character> {
    @Override
		public Character convert(Object value) {
      // Only a non-empty String (its first character, so "abc" gives 'a') or a Character converts;
      // null, empty text and numbers give null.
      if ((value != null) && (value instanceof String) && (((String)value).length() > 0))
        return ((String)value).charAt(0);
      if (value instanceof Character)
        return (Character)value;
      return null;
    }
  }

  static class ByteConverter implements Converter<Byte> {
    @Override
		public Byte convert(Object value) {
      // A non-empty String is parsed as a decimal byte, so "127" works and "128" throws
      // NumberFormatException. Any other input except a Byte gives null, including other Number
      // types.
      if ((value != null) && (value instanceof String) && (((String)value).length() > 0))
        return new Byte((String)value);
      if (value instanceof Byte)
        return (Byte)value;
      return null;
    }
  }

  static class BigDecimalConverter implements Converter<BigDecimal> {
    @Override
		public BigDecimal convert(Object value) {
      // Null yields the shared ZERO_BIGDECIMAL instance; BigDecimal is immutable, so callers
      // cannot alter it.
      if (value == null)
        return ZERO_BIGDECIMAL;
      if (value instanceof BigDecimal)
        return (BigDecimal) value;
      if (value instanceof Number) {
        if (value instanceof Float) {
          // Going through Float.toString makes 0.1f become 0.1 rather than the long binary
          // expansion that new BigDecimal(float) gives.
          return new BigDecimal(Float.toString(((Float) value).floatValue()));
        } else if (value instanceof Double) {
          return new BigDecimal(Double.toString(((Double) value).doubleValue()));
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short
            || value instanceof Byte) {
          return BigDecimal.valueOf(((Number) value).longValue());
        } else if (value instanceof BigInteger) {
          return new BigDecimal((BigInteger) value);
        } else {
          // Other Number types go through Double.toString via BigDecimal.valueOf(double).
          return BigDecimal.valueOf(((Number) value).doubleValue());
        }
      }

      // Other values are parsed from their text, which keeps the written scale, so "1.50" has
      // scale 2.
      return new BigDecimal(String.valueOf(value));
    }
  }

  public static class DateConverter implements Converter<Date> {

    SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");

    @Override
    public synchronized Date convert(Object value) {
      // A string with a space is parsed as date-time, one with a colon as time, and anything else
      // as a date. A whitespace-only string passes the length check but trims to empty and returns
      // null. A ParseException is rethrown unchecked with the trimmed text in the message.
      if (value != null && value instanceof String && ((String)value).length() > 0) {
        String s = ((String)value).trim();

        try {
          if (s.length() == 0)
            return null;
          if (s.indexOf(' ') != -1)
            return datetime.parse(s);

          if (s.indexOf(':') != -1)
            return time.parse(s);

          return date.parse(s);
        } catch (ParseException e) {
          throw new RuntimeException("Date value format error: " + s, e);
        }
      }
      // Any Date, including its java.sql subclasses, is returned as is; other types give null.
      if (value instanceof Date)
        return (Date) value;
      return null;
    }
  }

  /**
   * Example: convert(5, long.class) uses the "long" converter, since long.class is not assignable
   * from Integer, and returns 5L. convert("", Integer.class) returns 0.
   */
  @SuppressWarnings("unchecked")
  public static <T> T convert(Object value, Class<T> cls) {
    if (cls == null) { // do nothing
      return (T) value;
    }

    if (value != null && cls.isAssignableFrom(value.getClass())) { // do nothing
      return (T) value;
    }

    Converter<T> converter = (Converter<T>) converterMap.get(cls.getName());
    if (converter == null)
      return (T) value;

    return converter.convert(value);
  }
}
