/*
 * Runs debug tasks on one thread per instance, which the constructor starts. submit wraps each
 * CallableWithInfo in a FutureCallable. A call made from that thread itself runs at once. Any
 * other caller appends the task to taskList under taskListLock and wakes the loop, which takes
 * tasks in order and runs them. busy is true while a taken task is being handled. close sets
 * terminaled and interrupts the thread, which ends the loop and cancels whatever is still queued.
 */
package kd.bos.script.jsengine.debug;

import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.script.debug.CallableWithInfo;
import kd.bos.script.debug.DebugThreadType;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 调试线程。其中一个类型为Main线程，其他为命令线程。
 * 为了提升效率，所有在本线程下的调用都是立即执行的。（但对用户来说则是异步执行）
 */
public class AbstractDebugThread implements AutoCloseable{
	private final String debugId;
	private final DebugThreadType threadType;
	private final boolean cmdType;
	private volatile boolean terminaled=false;
	private Thread debugThread;
	protected final LinkedList<FutureCallable<?>> taskList=new LinkedList<>();
	protected final Object taskListLock=new Object();
	protected volatile boolean busy=false;
	private Runnable runnable = ThreadLifeCycleManager.wrapRunnable(new Runnable() {
		public void run() {
			// Binds this thread's debug id and type, so DebugIdThread lookups made by running
			// tasks see them.
			DebugIdThread.set(debugId,threadType);
			Thread.currentThread().setName("调试"+threadType+"-"+debugId);
			while(!terminaled) {
				try {
					FutureTask<?> ft=null;
					synchronized(taskListLock) {
						// Waits until a task arrives; wait releases taskListLock so submit can add
						// one, and an interrupt here ends the loop through the
						// InterruptedException catch.
						do {
							ft=taskList.pollFirst();
							if(ft==null) {
								taskListLock.wait();
							}
						}while(ft==null);
						busy=true;
					}
					// A task that was cancelled or finished while it sat in the queue is skipped
					// without running.
					if(ft.isCancelled() || ft.isDone()) {
						continue;
					}
					// close may have run after the task was taken, so the task is cancelled rather
					// than run.
					if(terminaled) {
						ft.cancel(true);
						break;
					}
					if(cmdType) {
						KDebugLog.info(threadType+" runnable-run: "+ft);
					}else {
						KDebugLog.info("runnable-run: "+ft);
					}
					
					// FutureTask.run stores the result or the thrown exception in the future,
					// where the submitter's get reads it.
					ft.run();
				}catch(java.lang.InterruptedException e) {//线程被中断，则自己停止。
					break;
				}catch (Exception e) {
					throw new RuntimeException(e);
				}finally {
					busy=false;
				}
			}
			// Tasks still queued when the loop ends are cancelled so their callers do not wait forever.
			synchronized(taskListLock) {
				FutureTask<?> queued;
				while((queued=taskList.pollFirst())!=null) {
					queued.cancel(true);
				}
			}
		}
	});
	public AbstractDebugThread(String debugId,DebugThreadType threadType) {
		this.debugId=debugId;
		this.threadType=threadType;
		cmdType=threadType==DebugThreadType.cmd;
		debugThread=new Thread(DebugIdThread.debugThreadGroup,runnable);
		debugThread.start();
	}
	public <T> Future<T> submit(CallableWithInfo<T> callable,boolean inspect) throws Exception{
		checkTerminaled();
		FutureCallable<T> ft=new FutureCallable<>(callable);
		// A task submitted from the debug thread itself runs inline, because queuing it and then
		// waiting on the future would never finish when the same thread serves the queue.
		if(callBySelfThread()) {
			if(cmdType) {
				KDebugLog.info(threadType+" submit-run inspect="+inspect+": "+callable);
			}else {
				KDebugLog.info("submit-run inspect="+inspect+": "+callable);
			}
			ft.run();//自己执行
		}else {
			//提交到调试线程
			if(cmdType) {
				KDebugLog.info(threadType+" submit-put inspect="+inspect+": "+callable);
			}else {
				KDebugLog.info("submit-put inspect="+inspect+": "+callable);
			}
			
			synchronized(taskListLock) {
				taskList.add(ft);
				taskListLock.notifyAll();
			}
		}
		
		return ft;
	}

	protected boolean callBySelfThread() {
		return Thread.currentThread() ==debugThread;
	}
	
	protected void checkTerminaled() {
		if(terminaled) {
			throw new IllegalStateException(Thread.currentThread()+"调试线程已停止。");
		}
	}
	
	protected boolean isTerminaled() {
		return this.terminaled;
	}
	@Override
	public void close() throws Exception {
		if(this.debugThread!=null) {
			KDebugLog.info(threadType+" close...");
			// terminaled is set before the interrupt so the woken loop exits instead of taking
			// another task; nulling debugThread makes a second close do nothing.
			terminaled=true;
			debugThread.interrupt();
			DebugIdThread.remove(debugThread);
			debugThread=null;
		}
		
	}
	
}
