/*
 * Keeps the set of app ids listed, comma-separated, in the system property
 * bos.app.special.deployalone.ids. The set is loaded when the class initialises and reloaded
 * whenever ConfigurationUtil reports a change to that key, and isDeployAloneApp checks membership
 * against the current set.
 */
package kd.bos.dubbo.config;

import java.util.HashSet;
import java.util.Set;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class AppUtils {
    private static Set<String> aloneDeploy = new HashSet<>();

    private static String DEPLOYALONE_KEY = "bos.app.special.deployalone.ids";

    static {
        loadConfig();

        ConfigurationUtil.observeChange(DEPLOYALONE_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // The listener ignores newValue and rereads the system property.
                loadConfig();
            }
        });
    }

    public static boolean isDeployAloneApp(String appId) {
        return appId != null && aloneDeploy.contains(appId);
    }

    private static void loadConfig() {
        String ids_str = System.getProperty(DEPLOYALONE_KEY);
        if (ids_str != null && ids_str.length() > 0) {
            Set<String> _aloneDeploy = new HashSet<>();

            // Entries are not trimmed, so "a, b" stores "a" and " b".
            String[] ids = ids_str.split(",");
            for (String id : ids) {
                _aloneDeploy.add(id);
            }

            // A whole new set replaces the old one instead of being filled in place; an absent or
            // empty property keeps the previous set.
            aloneDeploy = _aloneDeploy;
        }
    }
}
