package kd.bos.kcf.message;

/**
 * Encoding of a KCF message body.
 */
public enum EncodeType {
	None
}
