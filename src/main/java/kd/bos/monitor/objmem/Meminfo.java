/*
 * One histogram row: a class name with its instance count and total bytes.
 */
package kd.bos.monitor.objmem;

public class Meminfo {
    public String clsName;
    public int instances;
    public long bytes;

    @Override
    public String toString() {
        return "clsName:" + clsName + " instances:" + instances + " bytes:" + bytes;
    }
}
