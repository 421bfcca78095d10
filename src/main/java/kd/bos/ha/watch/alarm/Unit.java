/*
 * Units in which metric values are expressed, each bound to a short display label, either a symbol
 * such as KB/s or a Chinese word, that getDesc returns.
 */
package kd.bos.ha.watch.alarm;

/**
 * 监控单位
 */
public enum Unit {
    /**
     * 秒
     */
    Seconds("秒"),

    /**
     * 微秒
     */
    Microseconds("微秒"),

    /**
     * 毫秒
     */
    Milliseconds("毫秒"),

    /**
     * 百分比
     */
    Percent("%"),

    /**
     * 个
     */
    Count ("个"),

    /**
     * 字节(Byte)
     */
    Bytes("Byte"),

    /**
     * 千字节(Kilobyte)
     */
    Kilobytes("KB"),

    /**
     * 兆字节(Megabyte)
     */
    Megabytes("MB"),

    /**
     * 吉字节(Gigabyte)
     */
    Gigabytes("GB"),

    /**
     * 太字节(Terabyte)
     */
    Terabytes("TB"),

    /**
     * 字节/秒
     */
    BytesPerSecond("Byte/s"),

    /**
     * 千字节/秒
     */
    KilobytesPerSecond("KB/s"),

    /**
     * 兆字节/秒
     */
    MegabytesToSecond("MB/s"),

    /**
     * 吉字节/秒
     */
    GigabytesPerSecond("GB/s"),

    /**
     * 太字节/秒
     */
    TerabytesPerSecond("TB/s"),

    /**
     * 个/s
     */
    CountPerSecond("个/s"),

    None("None");

    private String _desc;

    /**
     * The label is set once per constant when the enum loads and is not changed afterwards; None
     * uses its own name as its label.
     */
    Unit(String desc)
    {
        _desc = desc;
    }
    public String getDesc()
    {
        return _desc;
    }

}
