/*
 * Maps cost item names to readable descriptions for audit messages: fixed names come from a static
 * table, and names prefixed function_ or operation_ get a generated description.
 */
package kd.bos.audit;

import java.util.HashMap;
import java.util.Map;

class AuditDesc {
    private static final Map<String, String> costItemNameDescMap = new HashMap<>();

    static {
        costItemNameDescMap.put("db_cost", "数据库访问");
        costItemNameDescMap.put("tx_duration", "含写的事务持续时间");
        costItemNameDescMap.put("tx_times", "事务出现的次数");

        costItemNameDescMap.put("connection_cost", "数据库连接耗费");
        costItemNameDescMap.put("connection_holding", "持有未关闭连接的数量");

        costItemNameDescMap.put("redis", "redis访问");
        // Both redis variants share the plain redis description.
        costItemNameDescMap.put("redis_sessionable", "redis访问");
        costItemNameDescMap.put("redis_sessionless", "redis访问");

        costItemNameDescMap.put("mservice_cost", "微服务调用");
        costItemNameDescMap.put("dubbo_cost", "dubbo远程调用");

        costItemNameDescMap.put("sql", "SQL校验");
        costItemNameDescMap.put("sql_null_filter", "SQL条件含is null、is not null");
        costItemNameDescMap.put("sql_pk_range_filter", "SQL条件含主键范围比较");
        costItemNameDescMap.put("sql_express_property_filter", "SQL条件含表达式");

        costItemNameDescMap.put("dlock_cost", "分布式锁");
        costItemNameDescMap.put("id_cost", "分布式ID");

        costItemNameDescMap.put("function", "函数调用");
        costItemNameDescMap.put("operation", "操作调用");

        costItemNameDescMap.put("datasource", "数据源创建");
    }

    /**
     * Known or prefixed names come back as "[name]description", for example "function_save"
     * becomes "[function_save]函数save"; any other name is returned unchanged, without brackets. A
     * null name throws NullPointerException at startsWith.
     */
    static String getCostItemNameDesc(String costItemName) {
        String ret = costItemNameDescMap.get(costItemName);
        if (ret == null) {
            if (costItemName.startsWith("function_")) {
                ret = "函数" + costItemName.substring("function_".length());
            } else if (costItemName.startsWith("operation_")) {
                ret = "操作" + costItemName.substring("operation_".length());
            } else {
                return costItemName;
            }
        }
        return "[" + costItemName + "]" + ret;
    }
}
