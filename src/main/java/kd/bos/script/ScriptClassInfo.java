/*
 * Mutable bean that describes a class which scripts can use. Its identity is set by name,
 * namespace and Java class name only, so instances that differ in description, publishing or
 * primitive compare as equal.
 */
package kd.bos.script;

import java.util.Objects;

/**
 * 脚本中可用的类信息。
 *
 */
public class ScriptClassInfo {

	private String name;
	private String description;
	private String javaClassName;
	private String namespace;
	private boolean publishing;
	private boolean primitive;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJavaClassName() {
		return javaClassName;
	}

	public void setJavaClassName(String javaClassName) {
		this.javaClassName = javaClassName;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public boolean isPublishing() {
		return publishing;
	}

	public void setPublishing(boolean publishing) {
		this.publishing = publishing;
	}

	public boolean isPrimitive() {
		return primitive;
	}

	public void setPrimitive(boolean primitive) {
		this.primitive = primitive;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal objects share a hash. Changing any of
		// these fields while the object sits in a hash set or map key makes it unfindable there.
		return Objects.hash(name, namespace, javaClassName);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ScriptClassInfo)) {
			return false;
		}
		ScriptClassInfo other = (ScriptClassInfo) obj;
		// Objects.equals treats two nulls as equal, so two instances with nothing set are equal.
		return Objects.equals(name, other.name) && Objects.equals(namespace, other.namespace)
				&& Objects.equals(javaClassName, other.javaClassName);
	}
}
