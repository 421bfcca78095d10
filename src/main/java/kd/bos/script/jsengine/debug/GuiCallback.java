package kd.bos.script.jsengine.debug;

/**
 * 与GUI联系的接口
 */
public interface GuiCallback {
	/**
	 * 当有脚本加入
	 */
	void onRegist(DIM.SourceInfo si);
	/**
	 * 进入断点后的回调，断点暂停后，等待界面指令
	 */
	void enterInterrupt(DIM.StackFrame frame,String description,String scriptId);
	/**
	 * 从调试监测状态恢复到正常状态。
	 */
	void onResumed();
	/**
	 * 如果是主调试线程，
	 * 则用来判断：调用本方法的线程是否是gui主线程。
	 * 否则无意义
	 */
	boolean isGuiEventThread();
	
	/**
	 * 如果是主调试线程，
	 * 则用来分发当前在主调试线程里接收的指令。
	 * 同时用来唤醒等待主调试线程的action监听线程，
	 * 并提供接下来要在监听线程里执行的动作。
	 * @throws InterruptedException
	 */
	void dispatchNextGuiEvent() throws InterruptedException;
	
}
