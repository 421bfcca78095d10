/*
 * Hook that Starter.start runs once, right after the lifecycle starts.
 */
package kd.bos.service.starter;

public interface StarterCallback {

	void call();
}
