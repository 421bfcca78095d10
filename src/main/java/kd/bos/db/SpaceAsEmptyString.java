/*
 * Switches whether blank strings count as empty in the database layer, writing the choice to both
 * a system property and XDBConfig. The by-config setup runs once per JVM and registers a listener
 * that reapplies the property on every change.
 */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;

public class SpaceAsEmptyString {

    private static final AtomicBoolean setupped = new AtomicBoolean();

    private static final String db_space_as_empty = "db.spaceAsEmptyString";

    public static void setSpaceAsEmptyString(boolean spaceAsEmpty) {
        // The system property and XDBConfig are updated together so they stay in step.
        System.setProperty(db_space_as_empty, Boolean.toString(spaceAsEmpty));
        XDBConfig.get().setSpaceAsEmptyString(spaceAsEmpty);
    }

    public static void setupSpaceAsEmptyStringByConfig() {
        // compareAndSet lets only the first caller apply the setting and register the listener;
        // later calls do nothing.
        if (setupped.compareAndSet(false, true)) {
            // The default is "true"; Boolean.valueOf yields true only for "true" in any case, so
            // "yes" or "1" turn the option off.
            setSpaceAsEmptyString(Boolean.valueOf(System.getProperty(db_space_as_empty, "true")));

            ConfigurationUtil.observeChange(db_space_as_empty, new ConfigurationChangeListener() {
                @Override
                public void onChange(Object key, Object newValue) {
                    // Re-reads the system property instead of using newValue, so the change takes
                    // effect only if the property already holds the new value.
                    setSpaceAsEmptyString(Boolean.valueOf(System.getProperty(db_space_as_empty, "true")));
                }
            });
        }
    }
}
