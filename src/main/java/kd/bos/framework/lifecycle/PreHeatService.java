/*
 * Instantiates a set of preheat services by reflection when it starts, chosen by node role. It
 * submits each one's start as a separate thread-pool task and marks itself started without waiting
 * for them. Classes that cannot be instantiated are logged and left out. stop does nothing.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.WebPortUtil;

public class PreHeatService
  implements Service
{
  private static String[] webPreHeatServiceClasses = null;

  /**
   * Also used in single-process mode, where it already includes the class from the web list.
   */
  private static String[] msPreHeatServiceClasses = null;

  private static Log log = LogFactory.getLog(PreHeatService.class);
  boolean isStarted = false;

  public String getName() {
    return "PreHeatService";
  }

  public void start()
  {
    boolean isWeb = WebPortUtil.isWebNode();
    ArrayList<Service> preService = null;
    if (Instance.isWebMserviceInOne())
      preService = getServiceList(msPreHeatServiceClasses);
    else if (isWeb)
      preService = getServiceList(webPreHeatServiceClasses);
    else {
      preService = getServiceList(msPreHeatServiceClasses);
    }
    if (preService != null)
    {
      // start returns before any preheat task finishes, so isStarted only shows that the tasks
      // were submitted.
      preService.forEach(ps -> ThreadPools.executeOnce("Preheat-" + ps.getName(), () -> ps.start()));
    }
    this.isStarted = true;
  }

  public void stop()
  {
  }

  public boolean isStarted() {
    return this.isStarted;
  }

  /**
   * Always returns a list, possibly empty, and never contains nulls.
   */
  private static ArrayList<Service> getServiceList(String[] serviceClasses) {
    ArrayList list = new ArrayList();

    for (int i = 0; i < serviceClasses.length; i++) {
      Service s = createByClass(serviceClasses[i]);
      if (s != null) {
        list.add(s);
      }
    }
    return list;
  }

  private static Service createByClass(String className) {
    try {
      // Needs a public no-argument constructor. Only the three caught failures are logged and
      // return null; anything the constructor throws escapes from start.
      return (Service)Class.forName(className).newInstance();
    }
    catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
      log.error("Can't create preheat service by " + className, e);
    }return null;
  }

  static
  {
    log = LogFactory.getLog(PreHeatService.class);

    webPreHeatServiceClasses = new String[] { "kd.bos.dubbo.DubboServicePreheatService" };

    msPreHeatServiceClasses = new String[] { "kd.bos.framework.preheat.DataSourcePreheatService", "kd.bos.mvc.MVCService", 
      "kd.bos.dubbo.DubboServicePreheatService", "kd.bos.framework.preheat.FullTextPreheatService" };
  }
}
