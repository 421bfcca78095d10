/*
 * A serializable pair of tenant id and name whose equality and hash depend on both fields. It can
 * act as a map key or set element only while neither field is changed through the setters.
 */
package kd.bos.tenant;

import java.io.Serializable;
import java.util.Objects;

/**
 * A tenant's id and name.
 */
public class TenantInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	public TenantInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TenantInfo)) {
			return false;
		}
		TenantInfo other = (TenantInfo) obj;
		// Objects.equals treats two null ids as equal, so (null, "a") equals another (null, "a").
		return Objects.equals(id, other.id) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name);
	}

	@Override
	public String toString() {
		return "TenantInfo[id=" + id + ", name=" + name + "]";
	}
}
