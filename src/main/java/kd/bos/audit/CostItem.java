/*
 * Accumulates one audit item's statistics (call count, total and largest elapsed milliseconds)
 * with a size-capped list of call parameters, and checks them against a CostThreshold. Data enters
 * through cost, whose returned callback records one timing, or through costDirect, which
 * overwrites the counters. Both go through checkCost, which stores the parameter text and, when
 * immediate warning is on, may report once and throw OverCostException. The parameter list is
 * guarded by a non-blocking flag, so overlapping access fails at once instead of waiting.
 */
package kd.bos.audit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 某个审计项的性能数据（访问次数、累计耗时、最大耗时）
 */
public class CostItem implements Serializable {

    private static final long serialVersionUID = 7537492392512314687L;
    private static Pattern p = Pattern.compile("(.+)\\=(-?\\d+)\\,(-?\\d+)\\,(-?\\d+),(.+),(.+)");

    private String name;
    private int    times = 0;
    private long   costs = 0;
    private long   maxCost = 0;
    private List<String>  paramsList = new LinkedList<>();
    /**
     * Running count of characters stored in paramsList, compared against Audit.maxParamsDataSize.
     */
    private int paramsSize = 0;
    private CostThreshold ct;// 阈值设置

    // 线程锁
    private AtomicBoolean locking = new AtomicBoolean();
    
    // 计算耗时
    Auditable cost(Object... params) {
        long ts = System.currentTimeMillis();
        // The start time is captured now, but the elapsed time is computed only when the returned
        // callback runs, so it measures the span between the two.
        return () -> cost(System.currentTimeMillis() - ts, params);
    }
    
    /**
     * Records one call: times grows by one, ts is added to the total and replaces maxCost if
     * larger, then checkCost runs with logCostSelf true.
     */
    private void cost(long ts, Object... params) {
        times++;
        this.costs += ts;
        if( this.maxCost < ts ) this.maxCost = ts;
        checkCost(true, params);
    }
    
    // 直接写入时长
    void costDirect(int times, long costs, long maxCost, Object... params) {
        // Counters are replaced, not added to, and logCostSelf is false so the exception path
        // never writes this item's own cost log.
        this.times = times;
        this.costs = costs;
        this.maxCost = maxCost;
        checkCost(false, params);
    }
    
    // 检查耗时是否超过阈值
    private void checkCost(boolean logCostSelf, Object... params) {
        // 避免数据量过大
        if( paramsSize >= Audit.maxParamsDataSize ) {
            // Once the cap is reached, no more detail is stored and the immediate warning check is
            // skipped as well.
            return;
        }
        // 缓存日志明细
        if( Audit.isLogDetail() ) {
            requireLock();
            try{
                String s = parameter2String(params);
                paramsSize += s.length();
                paramsList.add(s);
            }finally {
                releaseLock();
            }
            // “立即警告”功能提供耗时超标信息; after the lock is released, as the report reads the detail
            if( ct.isWarnningImmediately() ) {
                throwWarnningImmediately(logCostSelf);
            }
        }
    }
    
    /**
     * Makes the immediate report one-shot per instance: while it is true, neither the report nor
     * the exception repeats, even if thresholds stay exceeded.
     */
    private boolean warnedImmediately = false;
    private void throwWarnningImmediately(boolean logCostSelf) {
        // 以提示信息代替异常时，跳过检查逻辑
        if( Audit.isShowMessageInsteadException() ) {
            return;
        }
        // With every limit at zero or below there is nothing that could be exceeded.
        if( !(ct.withTimes() || ct.withCosts() || ct.withMaxCost()) ) return;
        
        getWarnning().ifPresent( msg->{
            if( !warnedImmediately ) {
                warnedImmediately = true;
                msg = "性能审计未达标" + msg;
                // 提交异常日志
                boolean costItemReported = AuditLogger.report(this, msg);
                
                if( ct.isThrowException() ) {
                    // The item's own cost log is written only when the report did not already
                    // cover it and the call came through cost rather than costDirect.
                    if( !costItemReported && logCostSelf && Audit.isLogCost() ) {// 避免重复日志
                        // 输出日志文件
                        Audit.logCost(this);
                    }
                    // 主动抛出异常
                    try {
                        // Audit.get() is read before the finally clause resets Audit, so the trace
                        // id is the current one; the exception leaves through ifPresent to whoever
                        // called cost's callback or costDirect.
                        throw new OverCostException("[traceId=" + Audit.get().getTraceId() + "]" + msg);
                    }finally {
                        Audit.reset();
                    }
                }
            }
        });
        
    }
    
    
    // 性能点名称及阈值设置，以逗号分隔，字符串格式示例(时间单位为ms)：name=times,costs,maxCost,warnningImmediately,throwException
    // 举例：db.page.execute=0,4000,150,true,false，表示访问次数未限制，耗时总消耗超过4s，最大单次消耗超过150ms即触发告警，不强制抛出异常
    public static CostItem of(String s) {
        // Any flag text other than true (ignoring case) becomes false, and a negative limit parses
        // but turns that check off, since CostThreshold only tests values above zero.
        Matcher m = p.matcher(s);
        if( m.matches() ) {
            String name = m.group(1);
            int times = Integer.parseInt(m.group(2).trim());
            long costs = Long.parseLong(m.group(3).trim());
            long maxCost = Long.parseLong(m.group(4).trim());
            boolean warnningImmediately = Boolean.valueOf(m.group(5).trim());
            boolean throwException = Boolean.valueOf(m.group(6).trim());
            return new CostItem(name, new CostThreshold(times, costs, maxCost, warnningImmediately, throwException));
        }
        throw new IllegalArgumentException("CostItem格式不正确(name=times,costs,maxCost,warnningImmediately,throwException)："+s);
    }
    
    public CostItem(String name, CostThreshold ct){
        this.name = name;
        this.ct = ct;
    }

    public String getName() {
        return name;
    }
    
    public int getTimes() {
        return times;
    }

    public long getCosts() {
        return costs;
    }

    public long getMaxCost() {
        return maxCost;
    }
    
    public CostThreshold getCostThreshold() {
        return ct;
    }
    
    @Override
    public String toString() {
        return "{name: " + name + ", times: " + times + ", costs: " + costs + ", maxCost: " + maxCost + "}";
    }

    public String toSimpleString() {
        final int N = 25;
        StringBuilder sb = new StringBuilder(N);
        // Right-aligns the name in 25 columns: a 10-character name gets 15 leading spaces, while a
        // name of 25 or more characters gets none because n is zero or negative.
        int n = N - name.length();
        for(int i=0; i<n; i++) {
            sb.append(' ');
        }
        sb.append(name);
        return sb.toString() + " times="+times + ", costs=" + costs + ", maxCost=" + maxCost + ", params=" + getDetail();
    }
    
    public String getDetail() {
        if( paramsList.isEmpty() ) return "";
        final int LEN = 80;
        requireLock();
        String ps = paramsList.toString();
        releaseLock();
        // Text longer than 83 characters becomes its first 80 plus ..., which is 83; strings of 81
        // to 83 characters stay whole because cutting would not shorten them.
        if( ps.length() > LEN+3 ) ps = ps.substring(0, LEN) +"...";
        return ps;
    }
    
    /**
     * Joins parameters with commas and flattens one array level into the same list, so ("a",
     * int[]{1,2}, int[][]{{3}}) gives a,1,2,[3]; a null varargs array yields an empty string and a
     * null element prints as null.
     */
    String parameter2String(Object...params) {
        if( params != null ) {
            StringBuffer sb = new StringBuffer(64);
            final int n = params.length;
            for(int j=0; j<n; j++) {
                Object p = params[j];
                if( j > 0 ) sb.append(',');
                if( p != null && p.getClass().isArray() ) {
                    int m = Array.getLength(p);
                    for(int k=0; k<m; k++) {
                        if( k > 0 ) sb.append(',');
                        Object q = Array.get(p, k);
                        // 输出数组
                        if( q != null && q.getClass().isArray() ) {
                            // Wrapping q in a one-element Object[] lets deepToString handle
                            // primitive arrays; dropping the outer brackets turns [[3]] into [3].
                            String qs = Arrays.deepToString(new Object[]{q});
                            sb.append(qs, 1, qs.length() - 1);
                        }else {
                            sb.append(q);
                        }
                    }
                }else {
                    sb.append(p);
                }
            }
            // 截取最大记录长度，防止占用空间
            if( sb.length() > Audit.logMaxSize ) {
                // The result can be three characters longer than Audit.logMaxSize because of the
                // added ....
                sb.setLength(Audit.logMaxSize);
                sb.append("...");
            }
            return sb.toString();
        }
        return "";
    }
    
    /**
     * Empty when no limit is exceeded; otherwise the message is the item description, each
     * exceeded reason, then the parameter detail grouped by repetition.
     */
    Optional<String> getWarnning(){
        List<String> warnnings = fireWarnning();
        if( !warnnings.isEmpty() ) {
            StringBuffer sb = new StringBuffer(paramsList.size() *32 + 256);
            sb.append(AuditDesc.getCostItemNameDesc(name)).append(",");
            for(String s : warnnings) {
                sb.append(s).append(",");
            }
            if( !paramsList.isEmpty() ) {
                // 将相同的参数组成一组，便于识别重复出现次数最多的参数
                sb.append("详细信息:");
                int i = 0;
                ArrayList<String> list = new ArrayList<>(paramsList);
                Map<String,Integer> sameMap = new HashMap<>(paramsList.size());
                for(String p : list){
                    Integer count = sameMap.get(p);
                    if( count == null ){
                        count = 1;
                    }else{
                        count = count + 1;
                    }
                    sameMap.put(p, count);
                }
                // 查找重复次数最多的参数
                String maxP = null;
                int maxCount = 0;
                for(String p : sameMap.keySet()){
                    int count = sameMap.get(p);
                    // Strict > keeps the first key reached with the top count, so on a tie the
                    // HashMap's iteration order decides which one is shown.
                    if( count > maxCount ){
                        maxCount = count;
                        maxP = p;
                    }
                }
                // Example: entries [x, y, x] give the repeat line for x with 2, then 1. #2 x, 2.
                // #1 y, 3. #2 x; the repeat line appears only if some entry occurs at least twice.
                if( maxCount > 1 ){
                    sb.append("\n\t");
                    sb.append("#重复").append(maxCount).append("次: ")
                      .append(maxP.replace('\n',' ').replace('\r', ' '));
                }
                for(String p : list) {
                    i++;
                    sb.append("\n\t");
                    sb.append(i).append('.');
                    sb.append(" #").append(sameMap.get(p)).append(" ");
                    sb.append(p.replace('\n',' ').replace('\r', ' '));
                    // Checked after each entry, so the message is cut to Audit.logMaxSize and
                    // closed with ,... at the first entry that pushes it over.
                    if( sb.length() > Audit.logMaxSize ) {
                        sb.setLength(Audit.logMaxSize);
                        sb.append(",...");
                        break;
                    }
                }
            }
            return Optional.of(sb.toString());
        }
        return Optional.empty();
    }
    
    private List<String> fireWarnning() {
        List<String> ret = new ArrayList<>(3);
        // Each check is skipped when its limit is zero or below and fires only on strictly greater
        // values: costs 4001 against 4000 warns, 4000 does not.
        if( ct.withTimes() && times > ct.getTimes() ) {
            ret.add("访问次数超标(" + times + ">" + ct.getTimes() + ")");
        }
        if( ct.withCosts() && costs > ct.getCosts() ) {
            ret.add("累计耗时超标(" + costs + ">" + ct.getCosts() + "ms)");
        }
        if( ct.withMaxCost() && maxCost > ct.getMaxCost() ) {
            ret.add("单次最大耗时超标(" + maxCost + ">" + ct.getMaxCost() +"ms)");
        }
        return ret;
    }
    
    CostItem copy() {
        // The copy shares the same CostThreshold instance but starts with zero counters, empty
        // detail and warnedImmediately false.
        return new CostItem(name, ct);
    }
    
    boolean hasCost() {
        return times > 0 || costs > 0 || maxCost > 0;
    }
    
    // for serilable
    private void writeObject(ObjectOutputStream os) throws IOException {
        // Holding the flag while writing makes any detail write during serialization fail instead
        // of changing paramsList midway.
        requireLock();
        try {
            os.defaultWriteObject();
            os.writeUTF(name);
            os.writeInt(times);
            os.writeLong(costs);
            os.writeLong(maxCost);
            os.writeObject(paramsList);
            os.writeObject(ct);
        } finally {
            releaseLock();
        }
    }

    // for serilable
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        // Values must be read in exactly the order writeObject wrote them after the default
        // fields.
        is.defaultReadObject();
        name = is.readUTF();
        times = is.readInt();
        costs = is.readLong();
        maxCost = is.readLong();
        paramsList = (List<String>)is.readObject();
        ct = (CostThreshold)is.readObject();
        // defaultWriteObject ran while the flag was held, so the stored locking value is true; a
        // new AtomicBoolean keeps the restored item from treating itself as locked.
        locking = new AtomicBoolean();
    }
    
    private void requireLock() {
        // Any second caller while the flag is set, including the same thread re-entering, gets a
        // logged RuntimeException rather than waiting.
        if( !this.locking.compareAndSet(false, true) ) {
            String message = "性能审计信息读写冲突@"+ Thread.currentThread().getName() 
                    + "，请在新线程中修改：RequestContext.set(rc)-->RequestContext.copyAndSet(rc)";
            AuditLogger.log(message);
            throw new RuntimeException(message);
        }
        this.locking.set(true);
    }
    
    private void releaseLock() {
        this.locking.set(false);
    }
}
