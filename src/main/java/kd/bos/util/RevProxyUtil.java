/*
 * Derives the tenant code for an HTTP request, choosing its source by the tenant.code.type system
 * property: another system property, a request header, the context path, or one dot-separated
 * label of the server name. getTenantId returns that code unchanged. getURLContextPath takes the
 * domain.contextUrl property, puts the tenant code in place of its {tenantCode} placeholder and
 * ends it with one slash. System properties are read at each call, so a change takes effect on the
 * next request.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

import kd.bos.tenant.enums.TenantConfigTypeEnum;

public final class RevProxyUtil {



    public static final String VAR_TENANTALIAS = "tenantAlias";

    public static final String VAR_HTTPS = "https";

    public static final String VAR_INTERNETSITE = "InternetSite";

    public static final String DOMAINTENANTCODE = "domain.tenantCode";

    public static final String SPREAD_FLAG_OF_DOMAIN = ".";

    /**
     * 租户编码类型
     */
    public static final String TENANT_CODE_TYPE_KEY = "tenant.code.type";

    /**
     * System property read by getURLContextPath; it may hold the {tenantCode} placeholder.
     */
    public static final String DOMAINURL = "domain.contextUrl";

    /**
     * 旧的图片服务器地址配置项 {@code fileserver}。
     */
    public static final String OLD_IMAGEFILESERVER = "fileserver";

    public static final String ATTACHMENTFILESERVER = "attachment.fileserver";

    /**
     * 存放图片的文件系统的服务器地址。
     */
    public static final String IMAGEFILESERVER = "image.fileserver";

    private static final String TENANTCODE_PAYLOAD = "{tenantCode}";

    private static final String TENANTCODE_PAYLOAD_REGEX = "\\{tenantCode\\}";

    /**
     * 获取租户编码 ：根据不同的配置获取不同的值，获取不到值的情况下返回"";
     *
     * @param request
     * @return
     */
    public static String getTenantCode(HttpServletRequest request) {

        String tenantCode = "";
        String configValue = System.getProperty(TENANT_CODE_TYPE_KEY);

        TenantConfigTypeEnum configType = TenantConfigTypeEnum.getTenantConfigTypeByString(configValue);

        // Any mode not listed leaves the code as ""; config and header give null when the property
        // or header is missing.
        switch (configType) {
            // 通过系统配置获取租户code
            case config:
                tenantCode = System.getProperty(DOMAINTENANTCODE);
                break;
            case header:
                tenantCode = request.getHeader(VAR_TENANTALIAS);
                break;
            case context:
                tenantCode = request.getContextPath();
                break;
            case subdomain:
                /**
                 * 域名必须配置正确才能获取租户名
                 */
                String domainName = request.getServerName();
                // Labels count from the right starting at 0, so 2 is the third from last:
                // "t.sample.example" gives "t".
                tenantCode = getStringFromDomainByIndex(domainName, 2);
                break;
            case domain:
                /**
                 * 域名必须配置正确才能获取租户名
                 */
                domainName = request.getServerName();
                // Index 1 is the label before the last: "t.sample.example" gives "sample".
                tenantCode = getStringFromDomainByIndex(domainName, 1);
                break;
            default:
                break;

        }
        return tenantCode;
    }

    /**
     * 根据字符串的第n次出现的"."的位置获取字符串
     *
     * @param domain
     * @param position
     * @return
     */
    private static String getStringFromDomainByIndex(String domain, int position) {
        String returnValue = "";
        if (domain != null && position >= 0) {
            String lastString = domain;
            // Each pass cuts the last label off lastString; on the pass equal to position, the
            // last label of what remains is returned. For "a.b.example" and 1: pass 0 leaves
            // "a.b", pass 1 returns "b".
            for (int i = 0; i <= position; i++) {
                String tempValue = getLastString(lastString);
                // The loop ends early with "" only when StringUtils.isNotEmpty rejects the
                // remaining prefix; too few labels do not stop it, because getLastString keeps a
                // dotless label whole: "sample.example" with 2 returns "sample".
                if (!StringUtils.isNotEmpty(tempValue)) {
                    return returnValue;
                }
                if (i == position) {
                    returnValue = getLastValue(lastString);
                }
                lastString = tempValue;
            }
        }
        return returnValue;
    }

    /**
     * 根据能否切割为多个域名判断是否是域名
     *
     * @param domainName
     * @return
     */
    private static boolean isDomainName(String domainName) {
        boolean isDomain = false;
        // True only with at least two dots, since with one or none indexOf equals lastIndexOf, and
        // only when the name minus its dots is not numeric per StringUtils.isNumericString.
        if (StringUtils.isNotEmpty(domainName) && domainName.lastIndexOf(SPREAD_FLAG_OF_DOMAIN) != domainName.indexOf(SPREAD_FLAG_OF_DOMAIN)) {
            String newDomain = domainName.replace(SPREAD_FLAG_OF_DOMAIN, "");

            if (!StringUtils.isNumericString(newDomain)) {
                isDomain = true;
            }
        }
        return isDomain;
    }

    /**
     * 获取租户id ：根据不同的配置获取不同的值，获取不到值的情况下返回"";
     *
     * @param request
     * @return
     */
    public static String getTenantId(HttpServletRequest request) {

        return getTenantIdByCode(getTenantCode(request));

    }

    private static String getTenantIdByCode(String tenantCode) {

        return tenantCode;
    }

    /**
     *
     * @param domain
     *            域名 www.sample.example
     * @return 最后一个"."之后的部分 example
     */
    private static String getLastValue(final String domain) {
        String lastString = domain;
        if (domain != null) {
            int lastIndex = domain.lastIndexOf(SPREAD_FLAG_OF_DOMAIN);

            // Without a dot the whole string is returned; a trailing dot gives "".
            if (-1 != lastIndex) {
                lastString = domain.substring((lastIndex + 1), domain.length());
            }

        }
        return lastString;
    }

    /**
     *
     * @param domain
     *            域名 www.sample.example
     * @return 最后一个"."之前的部分 www.sample
     */
    private static String getLastString(final String domain) {
        String lastString = domain;
        if (domain != null) {
            int lastIndex = domain.lastIndexOf(SPREAD_FLAG_OF_DOMAIN);

            // Without a dot the string comes back unchanged, which is why repeated cuts settle on
            // the leftmost label.
            if (-1 != lastIndex) {
                lastString = domain.substring(0, lastIndex);
            }

        }
        return lastString;
    }

    /**
     * 获取URL后面路径
     * 
     * @param request
     * @return
     */
    public static String getURLContextPath(HttpServletRequest request) {

        String domain = request.getContextPath();
        String tenantAlias = getTenantCode(request);

        String domainConfig = System.getProperty(DOMAINURL);
        // Returns null when domain.contextUrl is unset.
        if (domainConfig == null) {
            return domainConfig;
        }
        if (domainConfig.contains(TENANTCODE_PAYLOAD)) {
            // String.replace swaps every occurrence; a null tenant code becomes "".
            domainConfig = domainConfig.replace(TENANTCODE_PAYLOAD, tenantAlias == null ? "" : tenantAlias);
        }
        domainConfig = addSlash(domainConfig);
        return domainConfig;
    }

    /**
     * 给URL后面加上'/';
     * 
     * @param domainConfig
     * @return
     */
    public static String addSlash(String domainConfig) {
        String returnString;
        returnString = domainConfig;
        if (domainConfig != null) {
            // Trims surrounding whitespace in both branches, so " /app " becomes "/app/"; null
            // comes back as null.
            if (!domainConfig.trim().endsWith("/")) {
                returnString = domainConfig.trim() + "/";
            } else {
                returnString = domainConfig.trim();
            }
        }
        return returnString;
    }

}
