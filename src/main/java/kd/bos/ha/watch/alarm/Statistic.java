/*
 * Aggregation functions applied to the values in one time bucket; each constant keeps a Chinese
 * display label returned by getDesc.
 */
package kd.bos.ha.watch.alarm;

/**
 * 数据聚合函数
 */
public enum Statistic {
    /**
     * 计数
     */
    Count("计数"),

    /**
     * 平均数
     */
    Average("平均"),

    /**
     * 总和
     */
    Sum("求和"),

    /**
     * 最小值
     */
    Min("最小"),

    /**
     * 最大值
     */
    Max("最大");

    private String _desc;
    Statistic(String desc)
    {
        _desc = desc;
    }
    public String getDesc()
    {
        return _desc;
    }
}
