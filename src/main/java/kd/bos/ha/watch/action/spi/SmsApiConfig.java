/*
 * Plain bean of SMS gateway settings, filled by property name from the ha.watch.smsapiconfig value
 * or from the kd.sms.* keys of SmsApiConfig.properties. It holds the API address, client
 * credentials, three SMS codes, a country code and a signature, and it sets no defaults and makes
 * no checks.
 */
package kd.bos.ha.watch.action.spi;

/**
 * 短信接口配置，取自ha.watch.smsapiconfig或SmsApiConfig.properties(kd.sms.*)
 */
public class SmsApiConfig {
    private String apiUrl;
    /**
     * clientID and clientSecret are the gateway's client credentials, held in plain fields.
     */
    private String clientID;
    private String clientSecret;
    private String smsCode;
    private String smsCodeAlarm;
    private String smsCodeOK;
    /**
     * Kept as text, so leading zeros or a plus sign survive.
     */
    private String countryCode;
    private String signature;

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getSmsCodeAlarm() {
        return smsCodeAlarm;
    }

    public void setSmsCodeAlarm(String smsCodeAlarm) {
        this.smsCodeAlarm = smsCodeAlarm;
    }

    public String getSmsCodeOK() {
        return smsCodeOK;
    }

    public void setSmsCodeOK(String smsCodeOK) {
        this.smsCodeOK = smsCodeOK;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
