/*
 * Reads RabbitMQ connection settings once, when the class loads, by parsing the mq.server system
 * property as properties text, and exposes its host, user and password entries. The port comes
 * separately from monitor.rabbit.port, default 15672.
 */
package kd.bos.monitor.mq.rabbit;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class ConfigPicker {
    static Properties prop = new Properties();
    static {
        String serverInfo = System.getProperty("mq.server");
        // StringReader needs a non-null string, so mq.server must be set before this class is
        // first used.
        StringReader reader = new StringReader(serverInfo);
        try {
            prop.load(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static String getHost() {
        return prop.getProperty("host");
    }

    public static String getUser() {
        return prop.getProperty("user");
    }

    public static String getPassword() {
        return prop.getProperty("password");
    }

    public static int getPort() {
        // The property is read again on each call, and a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(System.getProperty("monitor.rabbit.port","15672"));
    } 
}
