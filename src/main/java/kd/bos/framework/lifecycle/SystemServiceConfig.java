/*
 * Instantiates the built-in system services by reflection during class initialization and groups
 * them by node role. The common services appear in every group as the same objects. The web group
 * is the common services plus web-only ones, and it is filled only in single-process mode or on a
 * web node. The microservice group is the common services plus microservice-only ones, filled only
 * in single-process mode or on a non-web node. The full group joins the common services with
 * whichever role-only services were created, so in single-process mode it holds two separate
 * PreHeatService instances.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.WebPortUtil;

public class SystemServiceConfig
{
    private static Log log = LogFactory.getLog(SystemServiceConfig.class);

    private static String[] systemServiceClasses = null;

    private static Service[] services = null;

    private static Service[] allServices = null;

    private static String[] webSystemServiceClasses = null;

    private static Service[] webServices = null;

    private static String[] msSystemServiceClasses = null;

    private static Service[] msServices = null;

    public static Service[] getServices()
    {
        return services;
    }

    private static void initService()
    {
        ArrayList list = getServiceList(systemServiceClasses);

        ArrayList weblist = new ArrayList();
        ArrayList _weblist = new ArrayList();
        if ((Instance.isWebMserviceInOne()) || (WebPortUtil.isWebNode())) {
            weblist.addAll(list);
            _weblist = getServiceList(webSystemServiceClasses);
            weblist.addAll(_weblist);
        }
        ArrayList mslist = new ArrayList();
        ArrayList _mslist = new ArrayList();
        // On a node not in single-process mode exactly one of these two branches runs, and the
        // other array stays empty.
        if ((Instance.isWebMserviceInOne()) || (!WebPortUtil.isWebNode())) {
            mslist.addAll(list);
            _mslist = getServiceList(msSystemServiceClasses);
            mslist.addAll(_mslist);
        }

        services = (Service[])list.toArray(new Service[list.size()]);
        webServices = (Service[])weblist.toArray(new Service[weblist.size()]);
        msServices = (Service[])mslist.toArray(new Service[mslist.size()]);

        ArrayList alllist = new ArrayList();
        alllist.addAll(list);
        alllist.addAll(_weblist);
        alllist.addAll(_mslist);
        // Order here is common, then web-only, then microservice-only; LifecycleManager starts and
        // stops the services in this order.
        allServices = (Service[])alllist.toArray(new Service[alllist.size()]);
    }

    public static Service[] getAllServices()
    {
        return allServices;
    }

    private static ArrayList<Service> getServiceList(String[] serviceClasses) {
        ArrayList list = new ArrayList();

        for (int i = 0; i < serviceClasses.length; i++) {
            Service s = createByClass(serviceClasses[i]);
            // Never adds null, because createByClass throws instead of returning.
            list.add(s);
        }
        return list;
    }

    public static Service[] getWebServices() {
        return webServices;
    }

    public static Service[] getMSServices() {
        return msServices;
    }

    private static Service createByClass(String className) {
        try {
            return (Service)Class.forName(className).newInstance();
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            log.error("Can't create service by " + className, e);
        }
        // Thrown during static initialization, so the first use of this class fails and later uses
        // get NoClassDefFoundError.
        throw new Error("Can't create service by " + className);
    }

    static
    {
        systemServiceClasses = new String[] { "kd.bos.framework.lifecycle.services.ConfigurationService", 
          "kd.bos.dubbo.DubboService", "kd.bos.ha.HAService", "kd.bos.monitor.service.MonitorServerService" };

        webSystemServiceClasses = new String[] { "kd.bos.framework.lifecycle.services.SessionManagerService", 
          "kd.bos.framework.lifecycle.services.MsgJetSubscribeService", "kd.bos.framework.lifecycle.services.RuntimeGlobalPropertiesService", 
          "kd.bos.framework.lifecycle.PreHeatService" };

        msSystemServiceClasses = new String[] { "kd.bos.framework.lifecycle.sharding.ShardingConfigService", 
          "kd.bos.framework.lifecycle.appstart.AppStarterService", "kd.bos.mq.init.MQService", "kd.bos.framework.lifecycle.PreHeatService", 
          "kd.bos.parall.service.ParallService", "kd.bos.algox.service.AlgoXService" };

        // Runs last, after all three class-name arrays are assigned, because it reads them.
        initService();
    }
}
