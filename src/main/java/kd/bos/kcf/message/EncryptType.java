package kd.bos.kcf.message;

/**
 * Encryption of a KCF message body.
 */
public enum EncryptType {
	None
}
