package kd.bos.script.jsengine.debug;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.script.debug.CallableWithInfo;
import kd.bos.script.debug.DebugThreadType;
import kd.bos.script.jsengine.KContext;

/**
 * 主要线程。所有对脚本引擎的操作调用，都在此线程完成。
 * 仅此线程，可以调用inspect，以便对debug线程进行检查。
 *
 */
public class DebugMainThread extends AbstractDebugThread{
	/**
	 * Shared, already completed future whose value is null. The static block runs it once, so
	 * get() never blocks.
	 */
	private static final FutureTask<Object> nullFutureTask=new FutureTask<>(()->{return null;});
	private static final Object NULL=new Object();
	static {
		nullFutureTask.run();
	}
	private final Object pauseLock=new Object();//相当于上层的break点
	private final AtomicBoolean pausing=new AtomicBoolean();
	private CallableWithInfo<?> inspectCall;//主要线程正释放控制权，其他线程可以借用已中止的主线程进行检查。
	private BlockingQueue<Object> inspectCallResult=new ArrayBlockingQueue<>(1);
	public DebugMainThread(String debugId) {
		super(debugId, DebugThreadType.main);
	}

	/**
	 * 提交任务
	 * @param callable  要执行的目标任务
	 * @param inspect   非主线程：是否需要等待主线程检查（即：仅检查当前阻塞在此调试主线程里的某任务）
	 */
	@SuppressWarnings({"unchecked"})
	public <T> Future<T> submit(CallableWithInfo<T> callable,boolean inspect) throws Exception{
		// An inspect request from another thread runs on this thread only while it is busy and
		// paused. Busy is polled every 10 ms; once it is idle there is nothing to inspect.
		if(!callBySelfThread() && inspect) {
			while(busy) {
				if(pausing.get()) {//此时用主线程检查
					//主线程要等待
					synchronized(pauseLock){
						// pausing is checked again under the lock, so a resume cannot end the pause
						// loop between the check and the request.
						if(!pausing.get()) {
							continue;
						}
						inspectCall=callable;
						pauseLock.notifyAll();
					}
					//等待结果返回
					Object ret=inspectCallResult.take();
					//直接包装一个结果返回
					if(ret==NULL) {
						return (Future<T>) nullFutureTask;
					}
					// A Throwable result is rethrown from get(); a non-Exception throwable is
					// wrapped in an Exception first.
					FutureTask<T> f=new FutureTask<>(()->{
						if(ret instanceof Throwable) {
							if(ret instanceof Exception) {
								throw (Exception)ret;
							}
							throw new Exception((Throwable)ret);
						}
						return (T)(ret==null?NULL:ret);
					});
					f.run();
					return f;
				}
				Thread.sleep(10);
			}
			//没有可检查的
			return (Future<T>) nullFutureTask;
		}else {
			return super.submit(callable,inspect);
		}
	}
	/**
	 * 当用户停止在断点，主线程暂停执行。
	 * 若主线程不被唤醒，则阻塞执行。
	 * 若不是通过resume唤醒，则等待debug_step_wait_seconds时间后再次检查，
	 * 期间若有待检查的调用，则在本线程执行检查。
	 * 主线程被唤醒后，立即继续执行调用器的后续工作。
	 * 
	 * 若在某次检查时，终止了调试线程，也会返回，不再等待。
	 * @throws InterruptedException 
	 */
	public void pause() throws InterruptedException {
		KDebugLog.info("pause");
		do {
			synchronized(pauseLock) {
				// 600000 ms is 600 s, the same span as KDebugConst.debug_step_wait_seconds. After
				// each wakeup it checks termination and any pending inspect, and it keeps looping
				// until resume clears pausing (a resume between two waits is not lost); an inspect
				// posted before the wait is run without waiting, even when resume came after it.
				if(!pausing.get() && inspectCall==null) {
					break;
				}
				if(inspectCall==null) {
					pauseLock.wait(600000);
				}
				if(isTerminaled()) {
					break;
				}
				if(inspectCall!=null) {
					inspect();
				}
			}
		}while(pausing.get() || inspectCall!=null);
		KDebugLog.info("pause-over");
	}
	/**
	 * 即将暂停：在断点结果发出之前调用，此后到达的resume与检查请求由pause处理，不会丢失。
	 */
	public void willPause() {
		pausing.set(true);
	}
	public void resume() {
		KDebugLog.info("resume");
		// pausing is cleared under pauseLock, so pause() leaves its loop after this wakeup.
		synchronized(pauseLock) {
			pausing.set(false);
			pauseLock.notifyAll();
		}
	}
	/**
	 * 暂停状态下，尝试检查某调用操作
	 * @throws InterruptedException 
	 */
	private void inspect() throws InterruptedException {
		KContext.get().maskDebug(true);
		Object ret=null;
		try {
			KDebugLog.info("inspect-call: "+inspectCall);
			ret=inspectCall.call();
		}catch(Throwable e) {
			ret=e;
		}finally {
			KDebugLog.info("inspect-result: "+ret);
			inspectCall=null;
			KContext.get().maskDebug(false);
			if(ret==null) {
				ret=NULL;
			}
			inspectCallResult.put(ret);
		}
		
	}
}
