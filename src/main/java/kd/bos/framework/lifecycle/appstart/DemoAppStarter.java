/*
 * Sample AppStarter whose start only prints a fixed line to standard output.
 */
package kd.bos.framework.lifecycle.appstart;

public class DemoAppStarter implements AppStarter{

	@Override
	public void start() {
		System.out.println("start some application just run in demo app");
	}

}
