/*
 * Bean bound from an SMS action's JSON config; phone is its only setting.
 */
package kd.bos.ha.watch.action.spi;

/**
 * SmsSpi的action配置(json)：接收短信的手机号
 */
public class SmsSpiConfig {
    private String phone;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
