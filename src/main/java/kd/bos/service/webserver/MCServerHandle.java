/*
 * When the isMC setting is "true", prepares the running process as an MC server: it requires a
 * clusterName, takes the tenant code from it, sets a group of JVM system properties and writes a
 * fixed set of configuration entries into the config store at the configUrl address through
 * ZKUtils. Control runs straight down handleMCLogin with no shared fields; the two private helpers
 * only build a path prefix and set a property when it is unset. Because other startup code reads
 * these properties, the method has to run before that code. When isMC is absent or not "true", the
 * method returns without any effect.
 */
package kd.bos.service.webserver;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.exception.KDException;
import kd.bos.login.utils.ZKUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

/**
 * MC平台-登录处理
 * 
 */
public class MCServerHandle {

    /**
     * Fails with a plain Exception when clusterName is missing, and any failure from ZKUtils or
     * ConfigUtils before the guarded block near the end also leaves the method, so the steps after
     * it do not run; failures inside that guarded block are only printed.
     */
    public static void handleMCLogin() throws KDException, Exception {

        boolean isMC = false;

        String isMCString = SystemProperties.getWithEnv("isMC");
        // The comparison ignores case, so "TRUE" or "True" turn the MC setup on, while null, an
        // empty value or anything else such as "yes" leaves isMC false and makes the whole method
        // a no-op.
        if (StringUtils.isNotEmpty(isMCString) && "true".equalsIgnoreCase(isMCString)) {
            isMC = true;
        }

        if (isMC) {

            String tenant = "mc-test";
            // Read through SystemProperties.getWithEnv, so the value can come from either a JVM
            // property or the environment; the same lookup is used for isMC and configUrl.
            String clusterName = SystemProperties.getWithEnv("clusterName");

            if (StringUtils.isEmpty(clusterName)) {
                // Thrown before any property is set or any store entry is written, so a missing
                // clusterName leaves both the JVM and the config store unchanged.
                throw new Exception("没有配置clusterName,启动终止");
            }

            // The tenant code is always the cluster name from here on; for example, clusterName
            // "demo" gives tenant "demo", which then appears in domain.tenantCode, mc.tenant.code,
            // the tenant list and the key mc.tenant.demo.data.
            tenant = clusterName;

            // Fixed fallback address used when configUrl is unset or empty; whichever value wins
            // is written back to the configUrl property below and is the target of every store
            // write and read in this method.
            String zkUrl = "172.17.5.185:2181";

            if (StringUtils.isNotEmpty(SystemProperties.getWithEnv("configUrl"))) {
                zkUrl = SystemProperties.getWithEnv("configUrl");
            }

            // Read straight from the OS environment rather than through SystemProperties, so a JVM
            // property with this name has no effect here.
            String domainUrl = System.getenv("domain_contextUrl");
            // Prints "domainUrl=null" when the variable is not set.
            System.out.println("domainUrl=" + domainUrl);

            if (StringUtils.isNotEmpty(domainUrl)) {
                // Only a non-empty value is copied, so an existing domain.contextUrl property is
                // kept when the variable is missing or empty.
                System.setProperty("domain.contextUrl", domainUrl);
            }

            // The properties set from here on overwrite any value already present, except
            // clusterName, which goes through setPropertyIfEmpty.
            System.setProperty("mc.is.mcserver", "true");
            System.setProperty("domain.tenantCode", tenant);

            // 默认的租户
            System.setProperty("mc.tenant.code", tenant);
            // Same key and value are also written into the store under the cluster's common prop
            // path inside the guarded block below.
            System.setProperty("tenant.code.type", "config");
            // Stores the address actually used, so later readers of configUrl see the fallback
            // address when none was supplied.
            System.setProperty("configUrl", zkUrl);

            // Writes only when getWithEnv yields null for clusterName; any value it already finds,
            // from a property or the environment, is left as it is.
            setPropertyIfEmpty("clusterName", clusterName);

            System.setProperty("mc.type", "ZK");
            // Together with mc.type, fixes the login and config mode to constant values regardless
            // of earlier settings.
            System.setProperty("login.type", "YUNZHIJIA");

            // 设置配置项
            String configPath = ConfigUtils.getCommonPropertyPath(clusterName);
            // The common property path comes from ConfigUtils for this cluster; the stored value
            // is a comma-separated list of key names ending in a comma.
            ZKUtils.setZkData(zkUrl, configPath +"/SystemPropertiesNotShow", "mcdburl_ksql,mcdbdriver_ksql,");

            // 设置log配置
            ZKUtils.setZkData(zkUrl, configPath + "/log.config", "  <root level=\"INFO\"></root>");

            // 设置租户编码
            String allTeant = String.format("[{\"tenantnumber\":\"%s\",\"tenantid\":\"15321599999999999\",\"tenantname\":\"MC租户\"}]",
                    tenant);
            // A JSON array with one tenant entry whose tenantnumber is the tenant code filled in
            // by %s; the id and name are constants.
            ZKUtils.setZkData(zkUrl, configPath + "/mc.tenant.ids", allTeant);

            // 添加数据源配置项
            String propPath = ConfigUtils.getAppPropertyPath(clusterName, "mservice");
            // Stored as properties-style text, one key=value pair per line separated by \n, under
            // the mservice application's property path.
            ZKUtils.setZkData(zkUrl, propPath + "/datasource.properties",
                    "maxIdle=2\n" + "datasource.type=dbcp\n" + "maxTotal=123");

            // 添加服务配置项
            String servicePath = ConfigUtils.getAppServicePath(clusterName, "mservice");
            // Each service entry is newline-separated key=value text naming an interface and, for
            // the provider entry, its implementing class.
            ZKUtils.setZkData(zkUrl, servicePath + "/dispatch.service",
                    "interface=kd.bos.service.DispatchService\nclass=kd.bos.service.DispatchServiceImpl");
            // Consumer entry for the same interface under mservice; the web application gets a
            // matching consumer entry just below.
            ZKUtils.setZkData(zkUrl, servicePath + "/DispatchService.consumer",
                    "interface=kd.bos.service.DispatchService");

            String webPath = ConfigUtils.getAppServicePath(clusterName, "web");
            // Written outside any try block, so a store failure here ends the method with the
            // exception and skips the tenant steps that follow.
            ZKUtils.setZkData(zkUrl, webPath + "/DispatchService.consumer",
                    "interface=kd.bos.service.DispatchService");

            // propPath is reused and now points at the web application's property path instead of
            // mservice.
            propPath = ConfigUtils.getAppPropertyPath(clusterName, "web");

            // Value is a newline-separated list of file names, stored as given.
            ZKUtils.setZkData(zkUrl, propPath + "/actionfiles.config",
                    "/kd.eas.file.a.xml\nkd.eas.b.xml\nc.xml\nd.eas.file.xml");

            String dbCenter = "[{\"eid\":\"\",\"instancelist\":[{\"dbport\":\"3306\",\"routekey\":\"fi\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"fibd\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"gl\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"fa\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"em\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"cas\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"ap\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"bcm\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"ssc\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"er\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"ir\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"embase\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"pa\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"ai\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"aifs\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"pur\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"st\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"mal\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"sal\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"wf\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"qing\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"basedata\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"log\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"permission\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"secd\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"hr\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"hbs\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"haos\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"hbsc\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"hbss\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"hers\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"hjms\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"hjps\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"},"
                    +
                    "{\"dbport\":\"3306\",\"routekey\":\"hbp\",\"readonly\":\"0\",\"dbpassword\":\"DB_PASSWORD_PLACEHOLDER\",\"dbtype\":2,\"dbuser\":\"mc_admin\",\"loadfactor\":0,\"dbinsatnce\":\"bos_branch_dev_new_sys\",\"dbip\":\"192.168.63.96\",\"defaultproperties\":\"{\\\"poolMinIdle\\\":8,\\\"poolMaxWait\\\":6000,\\\"poolMaxIdle\\\":16,\\\"poolMaxActive\\\":200,\\\"poolInitialSize\\\":16}\"}],\"ssoplugin\":\"\","
                    +
                    "\"yzjorgno\":\"\",\"yzjurl\":\"\",\"datacenterid\":\"1550804083553935890\",\"yzjweb\":\"\",\"productversion\":\"\",\"version\":\"1.0\",\"datacentername\":\"租户管理中心测试库\",\"usersourcetype\":\"[2]\",\"keyfile\":\"\",\"isdefault\":false,\"datacenternumber\":\"mc-test-datacenter-01\"}]";

            // For tenant "demo" this gives "mc.tenant.demo.data"; the same format is reused below
            // as the system property name.
            String dbKey = String.format("mc.tenant.%s.data", tenant);
            // Joins the helper's prefix and the key, e.g.
            // "/demo/config/common/prop/mc.tenant.demo.data"; this prefix is built directly and
            // not through ConfigUtils.
            String dbZKKey = getCommonPropPathByCluster(clusterName) + dbKey;
            // Starts as null so that, if the read below never completes, the empty check
            // afterwards takes the no-data branch.
            String dbContent = null;

            // The two writes and the read in this block are guarded: any Exception or Error is
            // printed and startup continues with whatever dbContent holds.
            try {
                String tenantConfigKey = getCommonPropPathByCluster(clusterName) + "tenant.code.type";
                // Mirrors the tenant.code.type system property into the store under the cluster
                // prefix, e.g. "/demo/config/common/prop/tenant.code.type".
                ZKUtils.setZkData(zkUrl, tenantConfigKey, "config");
                String tenantKey = getCommonPropPathByCluster(clusterName) + "mc.tenant.code";
                // Mirrors mc.tenant.code into the store so both the JVM property and the stored
                // key hold the same tenant code.
                ZKUtils.setZkData(zkUrl, tenantKey, tenant);
                // 查询是否有数据
                dbContent = ZKUtils.getZkData(zkUrl, dbZKKey);
            } catch (Exception e) {
                // Only prints the stack trace; if the failure happened before getZkData returned,
                // dbContent stays null.
                e.printStackTrace();
            } catch (Error e) {
                // Catching Error too means even errors raised by the store client do not stop
                // startup; the handling matches the Exception branch.
                e.printStackTrace();
            }

            // isEmpty covers both a null result (read failed or no data) and an empty string read
            // from the store.
            if (StringUtils.isEmpty(dbContent)) {
                // Defines the property with an empty value only in the no-data case; when the
                // store returned content, the property is not touched here.
                System.setProperty(String.format("mc.tenant.%s.data", tenant), "");
            }

        }
    }

    /**
     * Builds the cluster's common prop prefix with a trailing slash, so keys are appended
     * directly; clusterName "demo" gives "/demo/config/common/prop/".
     */
    private static String getCommonPropPathByCluster(String clusterName) {
        return "/" + clusterName + "/config/common/prop/";
    }

    /**
     * Only a null lookup counts as empty: if getWithEnv returns an empty string, the value is not
     * written.
     */
    private static void setPropertyIfEmpty(String key, String value) {
        // Checks through getWithEnv, so a value found only in the environment also blocks the
        // write, even though no JVM property exists yet.
        if (SystemProperties.getWithEnv(key) == null) {
            System.setProperty(key, value);
        }
    }

}
