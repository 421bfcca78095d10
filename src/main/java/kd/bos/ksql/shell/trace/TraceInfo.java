package kd.bos.ksql.shell.trace;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.ksql.formater.FormatOptions;

/**
 * Settings of one KSQL connection: whether statements are translated, the connection's url and
 * user, and the table spaces temp tables are spread over.
 */
public class TraceInfo {
    public boolean translate = true;
    public String url;
    public String userName;
    public String password;
    public String[] tempTableSpaces;

    public String randomTableSpace() {
        if (tempTableSpaces == null || tempTableSpaces.length == 0) {
            return null;
        }
        return tempTableSpaces[ThreadLocalRandom.current().nextInt(tempTableSpaces.length)];
    }

    public FormatOptions getFormatOptions() {
        FormatOptions options = new FormatOptions();
        options.setTempTableSpace(randomTableSpace());
        return options;
    }
}
