package kd.bos.ha.watch.alarm;

import kd.bos.ha.watch.util.CommonUtil;

/**
 * 阈值比较方式
 */
public enum ComparisonOperator {
    GreaterThanOrEqualToThreshold(">="),

    GreaterThanThreshold(">"),

    LessThanThreshold("<"),

    LessThanOrEqualToThreshold("<=");

    private String _desc;

    ComparisonOperator(String desc)
    {
        _desc = desc;
    }

    public String getDesc()
    {
        return _desc;
    }

    /**
     * The threshold is given in the alarm's unit (80 with Percent, 2 with Megabytes) and is turned
     * into the stored value's scale before comparing.
     */
    public static boolean eval(ComparisonOperator operator, double value, double threshold, Unit unit)
    {
        double limit = CommonUtil.getNumberFromHumanSize(threshold, unit);
        switch (operator) {
            case GreaterThanOrEqualToThreshold:
                return value >= limit;
            case GreaterThanThreshold:
                return value > limit;
            case LessThanThreshold:
                return value < limit;
            case LessThanOrEqualToThreshold:
            default:
                return value <= limit;
        }
    }
}
