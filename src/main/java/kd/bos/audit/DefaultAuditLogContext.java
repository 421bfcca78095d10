/*
 * Supplies trace id, account name and runtime version to audit logs by calling platform classes
 * through reflection, so those classes are needed only at run time.
 */
package kd.bos.audit;

import java.lang.reflect.Method;

/**
 * 审计日志上下文，用于提供性能审计日志需要记录的其它信息
 */
class DefaultAuditLogContext implements AuditLogContext {
    private static Method getRequestContext; 
    private static Method getTraceId; 
    private static Method getAccountId; 
    private static Method getAccountById; 
    private static Method getAccountName;
    private static Method getVersion;
    
    static {
        // Lookups run once, in order; the first missing class or method ends the block, leaving
        // that Method and every later one null.
        try {
            Class<?> cls = Class.forName("kd.bos.context.RequestContext");
            getTraceId = cls.getMethod("getTraceId");
            getRequestContext = cls.getMethod("get");
            getAccountId = cls.getMethod("getAccountId");
            getAccountById = Class.forName("kd.bos.dc.utils.AccountUtils").getMethod("getAccountById", String.class);
            getAccountName = Class.forName("kd.bos.dc.api.model.Account").getMethod("getAccountName");
            getVersion = Class.forName("kd.bos.entity.BOSRuntime").getMethod("getVersion");
        }catch(Exception ex) {
        }
    }
    
    @Override
    public String getTraceId() {
        // Any failure, including a null Method left by the static block, yields an empty string
        // rather than an exception.
        try {
            return (String)getTraceId.invoke(getRequestContext.invoke(null));
        } catch (Throwable e) {
            return "";
        }
    }
    
    @Override
    public String getAccountName() {
        try {
            // The name takes three reflective steps: account id from the current request context,
            // account object by that id, then its name.
            String accountId = (String)getAccountId.invoke(getRequestContext.invoke(null));
            Object account = getAccountById.invoke(null, accountId); 
            return (String)getAccountName.invoke(account);
        } catch (Throwable e) {
            return "";
        } 
    }
    
    @Override
    public String getVersion() {
        try {
            return (String)getVersion.invoke(null);
        } catch (Throwable e) {
            return "";
        }
    }
}
