package kd.bos.trace.instrument;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;

/**
 * 对于方法级的instrument 放入表格中
 *
 */
public class MethodInstrumentTimer implements AutoCloseable {
    private String type;
    private String methodName;

    private String tag;

    private String id;

    /**
     * Maps each thread and call id to its start time in epoch milliseconds. It is shared by all
     * instances.
     */
    private static Table<Thread,String,Long> table = HashBasedTable.create();

    /**
     * @param type
     * @param tag   用于标识同一type下不同调用的名称,例如http client 的host等,可以在同一线程中标识不同的调用
     * @param methodName
     */
    public MethodInstrumentTimer(String type, String methodName, String tag) {
        this.tag = tag;
        this.type = type;
        this.methodName = methodName;
        init();
    }


    private void init(){
        // For example, type "http", method "get" and tag "h1" give "http.get#h1". Equal ids on one
        // thread overwrite the start time, and the first close removes the entry.
        id = type+"."+methodName+"#"+tag;
        synchronized (table) {
            table.put(Thread.currentThread(),id,System.currentTimeMillis());
        }
    }

    @Override
    public void close() throws Exception {
        synchronized (table) {
            table.remove(Thread.currentThread(),id);
        }
    }

    public static Map<String,Long> getCurrent(Thread t){
        // Returns a copy of the table's row for the thread, which is empty when nothing is open.
        synchronized (table) {
            return new HashMap<>(table.row(t));
        }
    }
}
