package kd.bos.ksql.formater;

/**
 * Settings a formatter applies while writing SQL.
 */
public class FormatOptions {
    /**
     * The table space temp tables and their indexes are created in; null for the default one.
     */
    private String tempTableSpace;

    public String getTempTableSpace() {
        return tempTableSpace;
    }

    public void setTempTableSpace(String tempTableSpace) {
        this.tempTableSpace = tempTableSpace;
    }
}
