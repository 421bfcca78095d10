/*
 * Bean bound from a stop action's JSON config; a timeout that is never set stays at Java's int
 * default of 0.
 */
package kd.bos.ha.watch.action.spi;

/**
 * StopServiceSpi的action配置(json)：phone非空时同时发短信，timeout为等待活动请求结束的秒数
 */
public class StopServiceSpiConfig {
    private String phone;
    private int timeout;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
