/*
 * Caches, per JVM, each tenant's account list and the list of all tenants of the current
 * environment. Both are loaded from LoginMCService on first use and serve lookups by tenant ID,
 * account ID or eid. A tenant listener registered at class load reloads a tenant's accounts when
 * accounts are added and strips removed ones from the cache. Writers lock on Account.class.
 * getTenantDBInfo and getTenantDBInfoByRoutekey turn an account's database instance into JDBC
 * Properties holding driver, URL and credentials.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.StringUtils;

public class AccountUtils {

    private static Log logger = LogFactory.getLog(AccountUtils.class);

    /**
     * Account lists keyed by tenant ID. getAllAccounts fills an entry lazily and updateAccountList
     * replaces it. removeAccounts replaces it with an edited copy.
     */
    private static Map<String, List<Account>> datacenerMap = new ConcurrentHashMap<>();

    /**
     * Empty until getAllTenantsByCurrentEnv first loads it. Every writer assigns a new list rather
     * than editing the current one, so a caller still holding an earlier reference keeps an
     * unchanged snapshot, and volatile makes the new reference visible to other threads.
     */
    private static volatile List<TenantInfo> allTenantList = new ArrayList<>();

    static {
        // Runs in the static initializer, so the listener is registered as soon as any
        // AccountUtils member is first used.
        TenantListenerManager.addTenantListener(new TenantListener() {

            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                try {
                    // Added accounts are applied only when the system property mc.type equals
                    // "ZK", ignoring case. Any exception is logged and the cached entries stay as
                    // they were.
                    String typeString = System.getProperty("mc.type");
                    if ("ZK".equalsIgnoreCase(typeString)) {
                        // The whole tenant list is reloaded before this tenant's accounts, so a
                        // tenant new to the environment also shows up in getAllTenantsByCurrentEnv
                        // and the eid lookups that iterate it.
                        updateTenant(tenantListenerInfo);
                        updateAccountList(tenantListenerInfo.getTenantnumber());
                    }
                } catch (Exception e) {
                    logger.error("onTenantAccountsAdded failed to update tenant accounts", e);
                }
            }

            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                // Applied whatever mc.type is set to, unlike the added-accounts path.
                removeAccounts(tenantListenerInfo);
            }
        });
    }

    /**
     * Edits a copy and puts it back, so a list already handed out by getAllAccounts is never
     * changed under its reader; removeAll matches by Account equality. A tenant with no cached
     * entry is left alone and loads fresh on its next getAllAccounts. If the new list is empty the
     * tenant is also dropped from allTenantList, again through a copy. For example, removing both
     * of a tenant's two cached accounts leaves an empty list and drops the tenant.
     */
    private static void removeAccounts(TenantListenerInfo tenantListenerInfo) {
        synchronized (Account.class) {
            List<Account> oldList = datacenerMap.get(tenantListenerInfo.getTenantnumber());
            if (oldList != null) {
                List<Account> newList = new ArrayList<>(oldList);
                newList.removeAll(tenantListenerInfo.getAccountList());
                datacenerMap.put(tenantListenerInfo.getTenantnumber(), newList);
                if (newList.size() == 0 && allTenantList != null) {
                    List<TenantInfo> tenants = new ArrayList<>(allTenantList);
                    for (TenantInfo tenantInfo : tenants) {
                        if (tenantListenerInfo.getTenantnumber().equals(tenantInfo.getId())) {
                            tenants.remove(tenantInfo);
                            break;
                        }
                    }
                    allTenantList = tenants;
                }
            }
        }
    }

    /**
     * Uses no field of its argument: it reloads every tenant of the current environment and
     * replaces the cached list under the same lock as the other writers.
     */
    private static void updateTenant(TenantListenerInfo tenantListenerInfo) {
        synchronized (Account.class) {
            allTenantList = LoginMCService.create().getWholeTenantsByCurrentEnv();
        }
    }

    /**
     * Replaces the cached entry with a fresh load even when one is already present, unlike
     * getAllAccounts, which loads only on a miss.
     */
    public static void updateAccountList(String tenantId) {
        synchronized (Account.class) {
            datacenerMap.put(tenantId, LoginMCService.create().getAllAccounts(tenantId));
        }
    }

    public static List<Account> getAllAccounts(String tenantId) {

        // Rejects null, empty and whitespace-only IDs such as "  " before the cache is touched.
        if (tenantId == null || tenantId.trim().length() == 0) {
            throw new IllegalArgumentException("租户ID不能为空: " + tenantId);
        }

        // On a miss the list is loaded once and stored. If the loader returns null, nothing is
        // stored and null is returned, so the next call loads again. A hit returns the cached list
        // instance, shared with every other caller.
        return datacenerMap.computeIfAbsent(tenantId, t -> {
            return LoginMCService.create().getAllAccounts(t);
        });

    }

    /**
     * 在数据中心列表中查找指定ID的数据中心
     */
    public static Account getSingleAccount(List<Account> accountList, String accountId) {
        // Returns the first account with an equal ID. The result is null for a null list, a null
        // or empty accountId, or no match.
        Account returnCenter = null;
        if (accountList != null && StringUtils.isNotEmpty(accountId)) {
            for (Account center : accountList) {
                if (accountId.equals(center.getAccountId())) {
                    returnCenter = center;
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("getSingleAccount得到的数据中心为:%S", center.toString()));
                    }
                    break;
                }
            }
        }
        return returnCenter;
    }

    /**
     * Picks a driver and URL from the instance's numeric dbtype. 0 gives Oracle, or DM when the
     * port is 5236 and oracle_5236_as_dm is true. 1 gives PostgreSQL, 2 gives MariaDB or MySQL,
     * and 3 gives DM. Every failure reaches the caller as a KDException: KDExceptions raised
     * inside are rethrown as they are, and any other exception becomes a new KDException.
     */
    public static Properties getTenantDBInfo(Account currentAccount) {
        if (currentAccount == null) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{"数据中心数据库获取失败，请联系系统管理员检查数据 。。"});
        }
        Properties dbProperties = null;
        try {
            DBInstance instance = currentAccount.getDefaultDBInstance();
            if (instance == null || StringUtils.isEmpty(instance.getDbip())) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{"数据中心数据库获取失败，请联系系统管理员检查数据 。。"});
            }
            // A null or non-numeric dbtype throws NumberFormatException here, which the generic
            // catch turns into a KDException.
            int dbType = Integer.parseInt(instance.getDbtype());
            String user = instance.getDbuser();
            String ip = instance.getDbip();
            String password = instance.getDbpassword();
            String port = instance.getDbport();
            String dbInstance = instance.getDBInsatnce();
            String driver = "";
            String url = "";
            if (dbType == 0) {
                // 端口为5236且开启oracle_5236_as_dm时按达梦处理
                if ("5236".equals(port) && Boolean.getBoolean("oracle_5236_as_dm")) {
                    driver = "dm.jdbc.driver.DmDriver";
                    url = "jdbc:dm://" + ip + ":" + port + "/" + dbInstance;
                    url = url + "?user=" + user + "&password=" + password;
                } else {
                    // 认为是Oracle
                    driver = "oracle.jdbc.driver.OracleDriver";
                    url = "jdbc:oracle:thin:@" + ip + ":" + port + ":" + dbInstance;
                }
            } else if (dbType == 2) {
                // The property defaults to "true"; any value other than "true" ignoring case, e.g.
                // "false", selects the MySQL driver instead.
                boolean mairaDB = Boolean.valueOf(System.getProperty("datasource.mariadb", "true"));
                if (mairaDB) {
                    driver = "org.mariadb.jdbc.Driver";
                    url = "jdbc:mariadb://" + ip + ":" + port + "/" + dbInstance;
                } else {
                    driver = "com.mysql.cj.jdbc.Driver";
                    url = "jdbc:mysql://" + ip + ":" + port + "/" + dbInstance;
                }
            } else if (dbType == 1) {
                driver = "org.postgresql.Driver";
                // the login's SQL binds ids as text against numeric columns, which MariaDB and Oracle convert:
                // untyped parameters let PostgreSQL convert them too
                url = "jdbc:postgresql://" + ip + ":" + port + "/" + dbInstance + "?stringtype=unspecified";
            } else if (dbType == 3) {
                // 达梦
                driver = "dm.jdbc.driver.DmDriver";
                // DM URLs carry the user and password as query parameters as well as in the
                // returned properties.
                url = "jdbc:dm://" + ip + ":" + port + "/" + dbInstance;
                url = url + "?user=" + user + "&password=" + password;
            } else {
                // Thrown inside the try, so callers receive it as a KDException rather than
                // IllegalArgumentException.
                throw new IllegalArgumentException("Unsupported db instance type: " + dbType);
            }
            dbProperties = putDBInfo(driver, url, user, password);
            if (dbProperties == null) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{"数据中心数据库信息获取报错，请联系系统管理员检查数据 。"});
            }
            return dbProperties;
        } catch (KDException ex) {
            throw ex;
        } catch (Exception e) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{"数据中心数据库信息不完整，请联系系统管理员检查数据 。"});
        }

    }

    /**
     * Validates and maps errors as getTenantDBInfo does, but the database instance comes from the
     * account's lookup by routeKey instead of its default instance.
     */
    public static Properties getTenantDBInfoByRoutekey(Account currentAccount, String routeKey) {

        if (currentAccount == null) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{"数据中心数据库获取失败，请联系系统管理员检查数据 。。"});
        }
        Properties dbProperties = null;
        try {
            DBInstance instance = currentAccount.getDBInstanceByRouteKey(routeKey);
            if (instance == null || StringUtils.isEmpty(instance.getDbip())) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{"数据中心数据库获取失败，请联系系统管理员检查数据 。。"});
            }
            int dbType = Integer.parseInt(instance.getDbtype());
            String user = instance.getDbuser();
            String ip = instance.getDbip();
            String password = instance.getDbpassword();
            String port = instance.getDbport();
            String dbInstance = instance.getDBInsatnce();
            String driver = "";
            String url = "";
            // Unlike getTenantDBInfo, only 0, 2 and 3 are matched here. Every other code builds a
            // PostgreSQL URL, and port 5236 gets no DM handling.
            if (dbType == 0) {
                // 认为是Oracle
                driver = "oracle.jdbc.driver.OracleDriver";
                url = "jdbc:oracle:thin:@" + ip + ":" + port + ":" + dbInstance;
            } else if (dbType == 2) {
                boolean mairaDB = Boolean.valueOf(System.getProperty("datasource.mariadb", "true"));
                if (mairaDB) {
                    driver = "org.mariadb.jdbc.Driver";
                    url = "jdbc:mariadb://" + ip + ":" + port + "/" + dbInstance;
                } else {
                    driver = "com.mysql.cj.jdbc.Driver";
                    url = "jdbc:mysql://" + ip + ":" + port + "/" + dbInstance;
                }
            } else if (dbType == 3) {
                // 达梦
                driver = "dm.jdbc.driver.DmDriver";
                url = "jdbc:dm://" + ip + ":" + port + "/" + dbInstance;
                url = url + "?user=" + user + "&password=" + password;
            } else {
                // For example, dbtype "1" and "9" both end here with the PostgreSQL driver,
                // whereas getTenantDBInfo rejects "9".
                driver = "org.postgresql.Driver";
                url = "jdbc:postgresql://" + ip + ":" + port + "/" + dbInstance + "?stringtype=unspecified";
            }
            dbProperties = putDBInfo(driver, url, user, password);
            if (dbProperties == null) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{"数据中心数据库信息获取报错，请联系系统管理员检查数据 。"});
            }
            return dbProperties;
        } catch (KDException ex) {
            throw ex;
        } catch (Exception e) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{"数据中心数据库信息不完整，请联系系统管理员检查数据 。"});
        }

    }

    /**
     * The user name goes under both "username" and "user". Properties rejects null values, so a
     * null user or password throws NullPointerException, which the callers' generic catch turns
     * into a KDException.
     */
    private static Properties putDBInfo(String driver, String url, String user, String password) {
        Properties props = new Properties();
        props.setProperty("driverClassName", driver);
        props.setProperty("url", url);
        props.setProperty("username", user);
        props.setProperty("password", password);
        props.setProperty("user", user);
        props.setProperty("password", password);
        return props;
    }

    /**
     * A non-empty accountId must match exactly. With a null or empty one, the first account
     * flagged default is taken, else the first in the list. A miss, including an empty list,
     * throws KDException with both IDs plus cluster, app and instance names. A blank tenantId
     * fails earlier in getAllAccounts with IllegalArgumentException.
     */
    public static Account getCorrectAccount(String accountId, String tenantId) throws KDException {

        Account currentAccount = null;
        List<Account> accountList = getAllAccounts(tenantId);
        if (StringUtils.isNotEmpty(accountId)) {
            currentAccount = getSingleAccount(accountList, accountId);
        } else {
            currentAccount = getDefaultAccount(accountList);
            if (currentAccount == null) {
                currentAccount = getFirstAccount(accountList);
            }
        }
        if (currentAccount == null) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{String.format("%s,%s没有得到数据中心数据!@"
                    + ClusterUtil.getClusterNameForUsingDataCenter() + ":" + Instance.getAppName() + ":" + Instance.getInstanceId(), accountId, tenantId)});
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("得到的数据中心为:%s", currentAccount.toString()));
        }
        return currentAccount;
    }

    public static Account getAccountById(String accountId) {
        // Searches every account of every tenant, which can load each tenant's accounts on first
        // use; no match ends in KDException, never null.
        List<Account> tList = getAllAccountsOfCurrentEnv();
        Account currentAccount = null;
        if (tList != null) {
            for (Account account : tList) {
                if (account.getAccountId().equals(accountId)) {
                    currentAccount = account;
                    break;
                }
            }
        }
        if (currentAccount == null) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{"数据中心非法操作!"});

        }
        return currentAccount;
    }

    /**
     * Concatenates each tenant's cached list, in tenant order, into a new list, so adding to or
     * removing from the result leaves the cache untouched. With no tenants available,
     * getAllTenantsByCurrentEnv throws KDException instead.
     */
    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<TenantInfo> tenantList = getAllTenantsByCurrentEnv();
        List<Account> allList = new ArrayList<>();
        int allSize = 0;
        if (tenantList != null) {
            for (TenantInfo tenantInfo : tenantList) {
                List<Account> accountList = getAllAccounts(tenantInfo.getId());
                if (accountList != null) {
                    allSize += accountList.size();
                    allList.addAll(accountList);
                }
            }
        }

        return allList;
    }

    /**
     * 取出所有的租户信息，用于指定租户。
     */
    public static synchronized List<TenantInfo> getAllTenantsByCurrentEnv() {
        // Loads only when the cache is null or empty, so an empty result is fetched again on each
        // call and reported as KDException. A non-empty list stays until the listener replaces or
        // trims it. The cached list itself is returned, not a copy.
        synchronized (Account.class) {
            if (allTenantList == null || allTenantList.isEmpty()) {
                allTenantList = LoginMCService.create().getWholeTenantsByCurrentEnv();
                if (allTenantList == null || allTenantList.isEmpty()) {
                    throw new KDException(LoginErrorCode.loginBizException, new Object[]{"当前环境没有可用的租户!"});
                }
            }
            return allTenantList;
        }
    }

    public static TenantInfo getTenantByid(String tenantId) {

        // Exact-ID linear search; an unknown or null ID ends in KDException rather than null.
        for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
            if (tenantInfo.getId().equals(tenantId)) {
                return tenantInfo;
            }
        }
        throw new KDException(LoginErrorCode.loginBizException, new Object[]{"tenantId非法操作!"});
    }

    /**
     * 根据eid取所有包含该eid的租户
     */
    public static List<TenantInfo> getTenantInfoByEid(String eid) {
        List<TenantInfo> returnList = new ArrayList<>();
        // A null or empty eid returns null, not an empty list. Otherwise a tenant is added, in
        // tenant-list order, at its first account carrying the eid.
        if (StringUtils.isEmpty(eid)) {
            return null;
        }
        for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
            List<Account> list = getAllAccounts(tenantInfo.getId());
            if (list != null) {
                for (Account account : list) {
                    if (eid.equals(account.getEid())) {
                        if (!returnList.contains(tenantInfo)) {
                            returnList.add(tenantInfo);
                        }
                        break;
                    }
                }
            }
        }
        return returnList;
    }

    /**
     * 根据eid列表取包含其中eid的租户
     */
    public static List<TenantInfo> getTenantInfoByEids(List<Long> eids) {
        List<TenantInfo> returnList = new ArrayList<>();
        for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
            List<Account> list = getAllAccounts(tenantInfo.getId());
            if (list != null) {
                for (Account account : list) {
                    // Each eid is compared as its decimal string, e.g. 1001L matches "1001" but
                    // not "01001". The break leaves only the eid loop, so later accounts of an
                    // added tenant are still scanned, and contains keeps that tenant from being
                    // added twice.
                    for (long eid : eids) {
                        if (String.valueOf(eid).equals(account.getEid())) {
                            if (!returnList.contains(tenantInfo)) {
                                returnList.add(tenantInfo);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return returnList;
    }

    /**
     * 根据eid取数据中心，遍历所有租户的数据中心查找
     */
    public static Account getAccountByEid(String eid) {
        // Null is returned only for a null or empty eid. Tenants are scanned in list order and the
        // first match wins; an eid found nowhere throws KDException.
        if (StringUtils.isEmpty(eid)) {
            return null;
        }

        for (TenantInfo tenantInfo : getAllTenantsByCurrentEnv()) {
            List<Account> list = getAllAccounts(tenantInfo.getId());
            if (list != null) {
                for (Account account : list) {
                    if (eid.equals(account.getEid())) {
                        return account;
                    }
                }
            }
        }
        throw new KDException(LoginErrorCode.loginBizException, new Object[]{String.format("%s非法操作!", eid)});
    }

    private static Account getFirstAccount(List<Account> accountList) {
        // Null for a null or empty list, which makes getCorrectAccount throw its not-found
        // KDException.
        if (accountList == null || accountList.isEmpty()) {
            return null;
        }
        return accountList.get(0);

    }

    private static Account getDefaultAccount(List<Account> accountList) {
        // Returns the first account whose isDefault is true. It returns null for a null list or
        // when none is flagged, and getCorrectAccount then falls back to getFirstAccount.
        if (accountList != null) {
            for (Account account : accountList) {
                if (account.isDefault()) {
                    return account;
                }
            }
        }
        return null;

    }

}
