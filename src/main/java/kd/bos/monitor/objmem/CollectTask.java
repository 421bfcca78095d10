/*
 * Mutable settings for one object-memory collection, filled in field by field.
 */
package kd.bos.monitor.objmem;

public class CollectTask {
    public int pid;
    public String cmdPath;
    public boolean live;
    public int number;
    public String clsName;
}
