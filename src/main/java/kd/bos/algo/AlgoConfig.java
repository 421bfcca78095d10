/*
 * Resolves the execution environment configured for one engine key, under the setting name
 * algo.<key>.env.
 */
package kd.bos.algo;

/**
 * 计算引擎的配置. <br>
 * 主要用于配置以那种引擎运行，依次读取JVM系统属性、系统环境变量，都没有时使用默认配置 <br/>
 */
public class AlgoConfig {
    private String key;

    public AlgoConfig(String key) {
        this.key = key;
    }

    public AlgoEnv getEnv() {
        return getEnv(null);
    }

    public AlgoEnv getEnv(AlgoEnv defaultEnv) {
        String configKey = getConfigKeyForEnv();

        String v = System.getProperty(configKey);
        if (v == null) {
            v = System.getenv(configKey);
        }

        if (v != null) {
            // The value must equal a display name exactly: "Cluster" selects CLUSTER, while
            // "cluster" makes of return null and raises AlgoException.
            AlgoEnv env = AlgoEnv.of(v);
            if (env == null) {
                throw new AlgoException("error algo env config for " + configKey + ":" + v);
            }
            return env;
        }

        // getEnv() passes no default, so it returns null when nothing is configured.
        return defaultEnv;
    }


    private String getConfigKeyForEnv() {
        return "algo." + key + ".env";
    }

    public String getKey() {
        return key;
    }


}
