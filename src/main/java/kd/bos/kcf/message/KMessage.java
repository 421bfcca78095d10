/*
 * Holds the three settings shared by requests and responses: encode type, format type and encrypt
 * type, which default to None, Json and None. The setters are protected, so only subclasses and
 * classes in this package can change them, while anyone may read them.
 */
package kd.bos.kcf.message;

public class KMessage {
	
	/**
	 * KResponse picks one of the first three as Content-Type, based on the format type.
	 */
	public static final String JSON = "application/json";
	public static final String XML = "application/xml";
	public static final String PlainText = "text/plain";
	public static final String UTF8 = "UTF-8";
	

	// 数据结构编码格式
	private EncodeType encodeType = EncodeType.None;

	protected void setEncodeType(EncodeType type) {
		this.encodeType = type;
	}

	public EncodeType getEncodeType() {
		return this.encodeType;
	}

	// 格式化方式
	private FormatType formatType = FormatType.Json;

	protected void setFormatType(FormatType type) {
		this.formatType = type;
	}

	public FormatType getFormatType() {
		return this.formatType;
	}
	
	//加密方式
	private EncryptType encryptType = EncryptType.None;

	protected void setEncryptType(EncryptType type) {
		this.encryptType = type;
	}

	public EncryptType getEncryptType() {
		return this.encryptType;
	}
}
