package kd.bos.kcf.message;

/**
 * Body format of a KCF message.
 */
public enum FormatType {
	Json, XML, FormData
}
