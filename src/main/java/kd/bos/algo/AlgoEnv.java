/*
 * Lists the engine's execution environments and turns configuration text back into a constant by
 * its display name.
 */
package kd.bos.algo;

import java.util.HashMap;

public enum AlgoEnv {
    /**
     * 直接在当前JVM中执行.<br>
     */
    JVM("Jvm"),

    /**
     * 提交到分布式集群执行. <br>
     */
    CLUSTER("Cluster"),
    /**
     * 智能选择引擎. <br/>
     */
    SMART("Smart");

    // 不设初始值：枚举常量构造时已经填充了该表，静态初始化不能再把它清空
    private static HashMap<String, AlgoEnv> map;

    private static synchronized HashMap<String, AlgoEnv> getMap() {
        if (map == null) {
            map = new HashMap<>();
        }
        return map;
    }

    private String name;

    AlgoEnv(String name) {
        this.name = name;
        getMap().put(name, this);
    }

    public String getName() {
        return name;
    }

    /**
     * Lookup is exact and case-sensitive: "Jvm" gives JVM, while "JVM" or an unknown name gives
     * null.
     */
    public static AlgoEnv of(String name) {
        return map.get(name);
    }
}
