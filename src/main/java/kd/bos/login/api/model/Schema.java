/*
 * Plain holder of four strings: schemaId, version, fID and pictureField; no checks, and each stays
 * null until set.
 */
package kd.bos.login.api.model;

public class Schema {

	private String schemaId;

	private String version;

	private String fID;

	private String pictureField;

	public String getSchemaId() {
		return schemaId;
	}

	public void setSchemaId(String schemaId) {
		this.schemaId = schemaId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getfID() {
		return fID;
	}

	public void setfID(String fID) {
		this.fID = fID;
	}

	public String getPictureField() {
		return pictureField;
	}

	public void setPictureField(String pictureField) {
		this.pictureField = pictureField;
	}
}
