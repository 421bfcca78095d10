/*
 * Holds the settings for optimizing large IN conditions in static fields. Each setting is read
 * from a system property when the class loads, and ConfigurationUtil listeners re-read it on
 * change. The enable flag and the threshold together decide whether optimization runs, and the
 * maximum size caps how many IN parameters are accepted. The optimization type selects a
 * temp-table join or split IN conditions, and the scan period and delay (in milliseconds) are
 * exposed for scheduling temp-table cleanup.
 */
package kd.bos.orm.query.hugein;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * in 条件优化相关配置
 */
public class HugeInConfig {

    private final static String orm_opt_in_enable = "orm.opt.in.enable";
    private final static String orm_opt_in_type = "orm.opt.in.type";
    private final static String orm_opt_in_threshold = "orm.opt.in.threshold";
    private final static String orm_opt_in_maxsize = "orm.opt.in.maxsize";
    private final static String orm_opt_in_temp_scan_period = "orm.opt.in.temp.scan_period";
    private final static String orm_opt_in_temp_scan_delay = "orm.opt.in.temp.scan_delay";

    /**
     * Overwritten in the static block: an absent property yields true, and any value other than a
     * case-insensitive "true" yields false.
     */
    private static boolean enableOptIn = false;
    private static OptType optType = OptType.split_in;
    // in 最佳阀值, <= 0 时不启用优化
    private static int inThreshold = 100_000;
    // in 参数最大值配置, <= 0时, 不启用该限制
    private static int inMaxSize = 500_000;
    // 扫描周期8小时
    private static long temp_scan_period = 28800000;
    // 系统启动后, 5分钟后再开始扫描
    private static long temp_scan_delay = 300000;

    static {
        // Each listener below ignores the newValue it is passed and re-reads the system property,
        // falling back to the value already held.
        enableOptIn = Boolean.valueOf(System.getProperty(orm_opt_in_enable, "true"));
        ConfigurationUtil.observeChange(orm_opt_in_enable, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                enableOptIn = Boolean.valueOf(System.getProperty(orm_opt_in_enable, "true"));
            }
        });
        // A non-numeric property value makes Integer.parseInt throw NumberFormatException, both
        // here and in the listeners.
        inThreshold = Integer.parseInt(System.getProperty(orm_opt_in_threshold, String.valueOf(inThreshold)));
        ConfigurationUtil.observeChange(orm_opt_in_threshold, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                inThreshold = Integer.parseInt(System.getProperty(orm_opt_in_threshold, String.valueOf(inThreshold)));
            }
        });
        inMaxSize = Integer.parseInt(System.getProperty(orm_opt_in_maxsize, String.valueOf(inMaxSize)));
        ConfigurationUtil.observeChange(orm_opt_in_maxsize, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                inMaxSize = Integer.parseInt(System.getProperty(orm_opt_in_maxsize, String.valueOf(inMaxSize)));
            }
        });

        // No default is passed here, so an absent property reaches from() as null and gives
        // split_in.
        optType = OptType.from(System.getProperty(orm_opt_in_type));
        ConfigurationUtil.observeChange(orm_opt_in_type, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                optType = OptType.from(System.getProperty(orm_opt_in_type));
            }
        });
        temp_scan_period = Long.parseLong(System.getProperty(orm_opt_in_temp_scan_period, String.valueOf(temp_scan_period)));
        ConfigurationUtil.observeChange(orm_opt_in_temp_scan_period, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                temp_scan_period = Long.parseLong(System.getProperty(orm_opt_in_temp_scan_period, String.valueOf(temp_scan_period)));
            }
        });
        temp_scan_delay = Long.parseLong(System.getProperty(orm_opt_in_temp_scan_delay, String.valueOf(temp_scan_delay)));
        ConfigurationUtil.observeChange(orm_opt_in_temp_scan_delay, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                temp_scan_delay = Long.parseLong(System.getProperty(orm_opt_in_temp_scan_delay, String.valueOf(temp_scan_delay)));
            }
        });

    }

    public enum OptType {

        // 临时表优化
        temp_table("temp"),

        // 切分in条件优化
        split_in("split");

        OptType(String id) {
            this.id = id;
        }

        /**
         * The configuration string that from() matches, such as "temp" for temp_table.
         */
        private String id;

        /**
         * Only the exact, case-sensitive string "temp" selects temp_table; null, "TEMP" or "split"
         * all give split_in.
         */
        public static OptType from(String value) {
            return temp_table.id.equals(value) ? temp_table : split_in;
        }

    }


    public static int inThreshold() {
        return inThreshold;
    }

    public static int inMaxSize() {
        return inMaxSize;
    }

    /**
     * in语句是否需要优化
     */
    public static boolean isEnableOpt() {
        // A threshold of zero or less turns optimization off even when the flag is true.
        return enableOptIn && inThreshold > 0;
    }

    /**
     * 读取配置,限制in最大参数数量
     */
    public static void limitInSize(int c) {
        // With the default maximum of 500000, c = 500001 throws, while c = 500000 passes; a
        // maximum of zero or less disables the check.
        if (inMaxSize > 0 && c > inMaxSize) {
            throw new IllegalArgumentException("in参数个数超限：" + c + ">" + inMaxSize);
        }
    }

    public static OptType getOptType() {
        return optType;
    }

    public static long getTempScanPeriod() {
        return temp_scan_period;
    }

    public static long getTempScanDelay() {
        return temp_scan_delay;
    }

}
