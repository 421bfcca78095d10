/*
 * Keeps a per-thread DebugContext holding a debug id and a thread type, so code on a debug thread
 * can learn which session and role it serves. A context can be cleared for the current thread, for
 * a given thread, or for every thread tied to one debug id.
 */
package kd.bos.script.jsengine.debug;

import java.util.function.Function;

import kd.bos.script.debug.DebugThreadType;
import kd.bos.script.util.ThreadLocalEx;

public class DebugIdThread {
	/**
	 * AbstractDebugThread creates its threads in this group.
	 */
	static ThreadGroup debugThreadGroup=new ThreadGroup("DEBUG");
	private static ThreadLocalEx<DebugContext> thDC = new ThreadLocalEx<>();
	public static void set(String debugId,DebugThreadType threadType) {
		DebugContext ctx=thDC.get();
		// An existing context with the same id and type is kept rather than rebuilt.
		if(ctx==null || !ctx.debugId.equals(debugId) || ctx.threadType!=threadType) {
			ctx= new DebugContext(debugId,threadType);
			thDC.set(ctx);
		}
	}
	public static String getDebugId() {
		DebugContext ctx=thDC.get();
		return ctx==null?null:ctx.debugId;
	}
	public static DebugThreadType getDebugThreadType() {
		DebugContext ctx=thDC.get();
		return ctx==null?null:ctx.threadType;
	}
	public static void remove() {
		DebugContext ctx=thDC.get();
		if(ctx!=null) {
			thDC.remove();
		}
	}
	public static void remove(Thread t) {
		KDebugLog.info("DebugIdThread.remove thread: "+t);
		thDC.remove(t);
	}
	/**
	 * For each thread whose context has this debug id, drops the context and then, if onRemoved is
	 * given, calls it with that thread.
	 */
	public static void remove(String debugId,Function<Thread,Void> onRemoved) {
		for(Thread t:thDC.keys()) {
			DebugContext ctx=thDC.get(t);
			if(ctx!=null && ctx.debugId.equals(debugId)) {
				KDebugLog.info("DebugIdThread.remove by debugId "+debugId+": "+t);
				thDC.remove(t);
				if(onRemoved!=null) {
					onRemoved.apply(t);
				}
			}
		}
	}
	private static class DebugContext{
		String debugId;
		DebugThreadType threadType;
		DebugContext(String debugId,DebugThreadType threadType){
			this.debugId=debugId;
			this.threadType=threadType;
		}
		public String toString() {
			return threadType+"-"+debugId;
		}
	}
}
