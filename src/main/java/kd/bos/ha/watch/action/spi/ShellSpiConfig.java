/*
 * Bean bound by property name from the JSON config of shell actions; phone is optional.
 */
package kd.bos.ha.watch.action.spi;

/**
 * ShellSpi、WXShellSpi的action配置(json)：shellCmd为要执行的脚本，phone非空时同时发短信
 */
public class ShellSpiConfig {
    private String phone;
    private String shellCmd;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getShellCmd() {
        return shellCmd;
    }

    public void setShellCmd(String shellCmd) {
        this.shellCmd = shellCmd;
    }
}
