package kd.bos.kcf.message;

/**
 * HTTP method of a KCF request.
 */
public enum HttpMethod {
	Get, Post
}
