/*
 * Two helpers that reach outside the process: one runs an external command and collects its
 * output, and the other posts an alarm message as JSON over HTTP to the SMS API named in
 * SmsApiConfig, picking the template by alarm state. Both rely on the private read helper, which
 * drains a stream fully as UTF-8 and closes it.
 */
package kd.bos.ha.watch.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ha.watch.action.spi.SmsApiConfig;
import kd.bos.ha.watch.alarm.AlarmState;
import kd.bos.util.JSONUtils;

/**
 * 执行脚本、发送短信
 */
public class SmsUtil {

    /**
     * Runs cmd with the given arguments and waits for it; returns what it wrote (stdout and stderr).
     */
    public static String execShell(String cmd, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(cmd);
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout leaves a single pipe to drain, and reading it to the end
        // before waitFor keeps the child from blocking on a full pipe buffer.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = read(process.getInputStream());
        process.waitFor();
        return output;
    }

    /**
     * Posts the message as JSON to the SMS API; the template is smsCodeAlarm for ALARM, smsCodeOK
     * for OK and smsCode otherwise. An answer other than 2xx throws.
     */
    public static void sendSmsMessage(String phone, String text, AlarmState state, SmsApiConfig config)
        throws IOException {
        String smsCode = config.getSmsCode();
        // A state-specific template is used only when it is configured; e.g. ALARM with
        // smsCodeAlarm null, or any INSUFFICIENT_DATA, keeps smsCode.
        if (state == AlarmState.ALARM && config.getSmsCodeAlarm() != null) {
            smsCode = config.getSmsCodeAlarm();
        } else if (state == AlarmState.OK && config.getSmsCodeOK() != null) {
            smsCode = config.getSmsCodeOK();
        }
        // LinkedHashMap keeps the JSON fields in this insertion order.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("clientId", config.getClientID());
        body.put("clientSecret", config.getClientSecret());
        body.put("countryCode", config.getCountryCode());
        body.put("phone", phone);
        body.put("smsCode", smsCode);
        body.put("signature", config.getSignature());
        body.put("content", text);
        byte[] data = JSONUtils.toString(body).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(config.getApiUrl()).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body must go out before getResponseCode is called, since that call completes the
            // exchange.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            int code = conn.getResponseCode();
            // Integer division groups codes by class: 200 and 204 give 2 and pass, while 302 gives
            // 3 and 500 gives 5, and both throw with the error body.
            if (code / 100 != 2) {
                throw new IOException("sms api answered " + code + ": " + read(conn.getErrorStream()));
            }
            // Drains and closes the success body; its content is not used.
            read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no error body, and this turns that case
        // into an empty string.
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
