package kd.bos.trace.core;

/**
 * The name is the @SpanName of the target's class, else the target's own toString; a toString
 * not overridden gives defaultName.
 */
public class DefaultSpanNamer implements SpanNamer {
	@Override
	public String name(Object target, String defaultName) {
		SpanName annotation = target.getClass().getAnnotation(SpanName.class);
		if (annotation != null) {
			return annotation.value();
		}
		String name = target.toString();
		if (name.equals(target.getClass().getName() + "@" + Integer.toHexString(target.hashCode()))) {
			return defaultName;
		}
		return name;
	}
}
