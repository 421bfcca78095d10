/*
 * Bean bound from a pause action's JSON config; phone is its only setting.
 */
package kd.bos.ha.watch.action.spi;

/**
 * PauseServiceSpi的action配置(json)，phone非空时同时发短信
 */
public class PauseServiceSpiConfig {
    private String phone;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
