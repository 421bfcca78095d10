/*
 * Hands out ThreadLocals that enlist themselves in a per-thread list when their initial value is
 * computed, so release can remove every enlisted one in the calling thread and close values that
 * are AutoCloseable.
 */
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.thread.ThreadLocalUtils;

public class ThreadLocals {

    static {
        // When a managed thread ends, every value created through this class is removed and
        // closed, then the other locals the thread took since its cycle started are cleared.
        ThreadLifeCycleManager.addListener(new ThreadLifeCycleListener() {

            @Override
            public void start() {
                // do nothing
            }

            @Override
            public void end() {
                ThreadLocals.release();
                ThreadLocalUtils.clearCurrentThreadLocals();
            }
        }, 1000);
    }

    /**
     * Per-thread list of locals enlisted in that thread; emptied at the end of release.
     */
    private static ThreadLocal<List<ThreadLocal<?>>> th = new ThreadLocal<List<ThreadLocal<?>>>() {
        @Override
        protected List<ThreadLocal<?>> initialValue() {
            return new ArrayList<ThreadLocal<?>>();
        }
    };

    public static void start() {

    }

    public static <T> ThreadLocal<T> create() {
        return create((T) null);
    }

    public static <T> ThreadLocal<T> create(T initValue) {
        return new ThreadLocal<T>() {
            @Override
            protected T initialValue() {
                // initialValue runs only on a get with no value yet; a local first filled by set
                // is never enlisted and release skips it.
                th.get().add(this);
                return initValue;
            }
        };
    }

    public static <T> ThreadLocal<T> create(Supplier<T> supplier) {
        return new ThreadLocal<T>() {
            @Override
            protected T initialValue() {
                th.get().add(this);
                return supplier == null ? null : supplier.get();
            }
        };
    }

    public static void release() {
        List<ThreadLocal<?>> list = th.get();
        // Works on a copy because closing a value may create and enlist more locals; those
        // appended during the first pass are released in one more pass.
        ArrayList<ThreadLocal<?>> curList = new ArrayList<>(list);
        doRelease(curList);

        if (list.size() > curList.size()) {
            list.removeAll(curList);
            doRelease(new ArrayList<>(list));
        }
        list.clear();
    }

    private static void doRelease(List<ThreadLocal<?>> list) {
        for (ThreadLocal<?> t : list) {
            Object o = t.get();
            t.remove();
            // Close failures are ignored so the remaining locals are still released.
            if (o != null && o instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) o).close();
                } catch (Exception e) {
                }
            }
        }
    }
}
