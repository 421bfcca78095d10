/*
 * Starts an HTML adaptor over the platform MBean server, but only when a port and both admin
 * credentials are configured. Each setting is read first from a system property and then from the
 * environment. start() parses the port, checks the credentials, registers the adaptor under a
 * fixed object name and then starts it, logging any failure instead of throwing it.
 */
package kd.bos.monitor.jmx;

import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

// 设置系统属性或环境变量：
// JMX_HTTP_PORT --http端口，未设置则不启动
// JMX_HTTP_ADMIN_USER --查看jmx tree用户名，未设置则不启动
// JMX_HTTP_ADMIN_PASSWORD --查看jmx密码，未设置则不启动

// 启动一个jmx http adapter 打开浏览器访问：http://localhost:JMX_HTTP_PORT/
public class JmxHttpAdapter {

    private static Logger log = Logger.getLogger(JmxHttpAdapter.class);

    public static void start(){
        String s = getProperty("JMX_HTTP_PORT", null);
        if(s == null)
            return;

        // This parse sits outside the try, so a non-numeric port throws NumberFormatException to
        // the caller.
        int port = Integer.parseInt(s);

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        HtmlAdaptorServer adapter = new HtmlAdaptorServer();
        String user = getProperty("JMX_HTTP_ADMIN_USER", null);
        String password = getProperty("JMX_HTTP_ADMIN_PASSWORD", null);
        if(user == null || password == null){
            log.error("Jmx http adapter not started: JMX_HTTP_ADMIN_USER and JMX_HTTP_ADMIN_PASSWORD must be set.");
            return;
        }
        adapter.addUserAuthenticationInfo(new AuthInfo(user,password));
        try
        {
            ObjectName adapterName = new ObjectName("Server:name=HttpAdaptor");
            adapter.setPort(port);
            // A second call under the same name fails registration, and the error is only logged.
            mbs.registerMBean(adapter, adapterName);
            adapter.start();
            log.info("Jmx http adapter started.");
        }
        catch (Exception e)
        {
            log.error("Start jmx http adapter error.", e);
        }
    }

    // 先取系统属性，再取环境变量，都没有则返回默认值
    private static String getProperty(String key, String defaultValue){
        // A system property that is set, even to an empty string, takes precedence over the
        // environment variable.
        String value = System.getProperty(key);
        if(value != null){
            return value;
        }

        value = System.getenv(key);
        if(value != null){
            return value;
        }

        return defaultValue;
    }
}
