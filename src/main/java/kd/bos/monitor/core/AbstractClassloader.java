/*
 * Template for discovering implementations by package. process() lists the classes in the package
 * of getBaseClass(), keeps those the subclass accepts in match, creates each with its no-argument
 * constructor and passes the list to processClasses. Subclasses supply the three abstract methods,
 * and process drives their order.
 */
package kd.bos.monitor.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.monitor.util.ClassUtil;

public abstract class AbstractClassloader <T>{
    public abstract Class<?> getBaseClass();
    public void process(){
        List<Class<?>> clsList = ClassUtil.getAllClassByPackageName(getBaseClass().getPackage());
        List<T> objs = new ArrayList<>();
        for (Class<?> cls : clsList) {
            if(match(cls)){
                T obj = null;
                try {
                    // The cast is unchecked, so match must accept only classes assignable to T;
                    // abstract classes, interfaces and classes without an accessible no-arg
                    // constructor fail here, are printed and are skipped.
                    obj = (T)cls.newInstance();
                    objs.add(obj);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        processClasses(objs);
    }
    public  abstract void processClasses(List<T> objs);

    public abstract boolean match(Class<?> clazz);
}
