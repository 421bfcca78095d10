package kd.bos.entity.property;

/**
 * Marker property the ORM looks up by name: a multi-language text field (ORMConfiguration).
 */
public class MuliLangTextProp extends TextProp {

	public MuliLangTextProp() {
	}

	public MuliLangTextProp(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType, defaultValue);
	}
}
