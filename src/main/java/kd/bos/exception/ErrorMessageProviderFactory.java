/*
 * Holds one process-wide provider slot and falls back to the built-in default while nothing has
 * been set.
 */
package kd.bos.exception;

/**
 * 错误消息提供者工厂
 */
public class ErrorMessageProviderFactory {

	private static final ErrorMessageProvider default_provider = new DefaultErrorMessageProvider();
	

	private static ErrorMessageProvider provider;
	

	public static void setProvider(ErrorMessageProvider provider) {
		ErrorMessageProviderFactory.provider = provider;
	}
	
	public static ErrorMessageProvider getProvider(){
		// Passing null to setProvider restores the default.
		return provider == null ? default_provider : provider;
	}
}
