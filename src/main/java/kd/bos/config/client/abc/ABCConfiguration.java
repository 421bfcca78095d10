/*
 * Merges several Configuration sources into one view: each key maps to an ArrayValue holding one
 * slot per source index, and reads return that value's merged get(). Keys ending in .properties
 * hold properties-format text whose entries are parsed and stored per source as keys of their own.
 * The constructor builds the map, pushes every other key through the SystemPropertySetter, and
 * then attaches one MyListener per source. After a later source change the slot is updated, and
 * system properties, ConfigurationUtil and this object's listeners are told only when the merged
 * value differs.
 */
package kd.bos.config.client.abc;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import kd.bos.config.client.Configuration;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.apache.log4j.Logger;

public class ABCConfiguration extends Configuration {
	private static Logger logger = Logger.getLogger(ABCConfiguration.class);
	private int n;
	private Configuration[] configurations;
	private HashMap<String, ArrayValue> map = new HashMap<>();
	private SystemPropertySetter systemPropertySetter;

	/**
	 * The map is filled and system properties are set before any listener is attached, so change
	 * callbacks always work against a complete map.
	 */
	public ABCConfiguration(Configuration[] configurations, SystemPropertySetter systemPropertySetter) {
		this.systemPropertySetter = systemPropertySetter;
		this.n = configurations.length;
		this.configurations = configurations;
		init();
		initSystemProperties();
		for (int i = 0; i < n; i++) {
			configurations[i].addConfigurationChangeListener(new MyListener(i));
		}
	}

	private void initSystemProperties() {
		map.forEach((key, av) -> setSystemProperty(key, av.get()));
	}

	private void setSystemProperty(String key, String value) {
		// Keys ending in .properties carry whole properties text, so they are kept out of system
		// properties and only their parsed entries are set.
		if (!key.endsWith(".properties")) {
			this.systemPropertySetter.set(key, value);
		}
	}

	private void init() {
		boolean firstLevel = true;
		// Walks sources from the last index down to 0; the firstLevel branch and the else branch
		// both amount to get-or-create, so each key ends up with one ArrayValue sized to all
		// sources.
		for (int i = n - 1; i >= 0; i--) {
			Iterator<String> iter = configurations[i].keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = configurations[i].getProperty(key);
				ArrayValue av;
				if (firstLevel && !map.containsKey(key)) {
					av = new ArrayValue(n);
					map.put(key, av);
				} else {
					av = map.get(key);
					if (av == null) {
						av = new ArrayValue(n);
						map.put(key, av);
					}
				}
				av.set(i, value);
				// Embedded properties text is expanded in the same pass, right after its raw value
				// is stored at this source index.
				if (key.endsWith(".properties")) {
					createProperties(i, key, value);
				}
			}
			firstLevel = false;
		}
	}

	public class MyListener implements ConfigurationChangeListener {
		private int index;

		public MyListener(int index) {
			this.index = index;
		}

		/**
		 * Handles a change reported by the source at index; a null value means the key was removed
		 * from that source.
		 */
		@Override
		public void onChange(Object key, Object value) {
			ArrayValue av = map.get(key);
			// The key is new to every source, so its slots are created and the new value is
			// announced unconditionally.
			if (av == null) {
				av = new ArrayValue(n);
				map.put((String) key, av);
				av.set(this.index, (String) value);

				ABCConfiguration.this.setSystemProperty((String) key, (String) value);
				ConfigurationUtil.fireChanged((String) key, av.get());
				ABCConfiguration.this.fireConfigurationChanged(key, av.get());
				if (((String) key).endsWith(".properties")) {
					ABCConfiguration.this.onAddProperties(this.index, (String) key, (String) value);
				}
			} else {
				// The merged value and this source's own old text are captured before overwriting,
				// for change detection and for diffing .properties content.
				String oldValue = av.get();
				String oldSourceValue = av.get(this.index);
				av.set(this.index, (String) value);
				if (value == null) {
					// No source holds the key any more, so it is dropped from the map and from JVM
					// system properties, and listeners receive null.
					if (av.isEmpty()) {
						map.remove(key);
						System.getProperties().remove(key);
						ConfigurationUtil.fireChanged((String) key, null);
						ABCConfiguration.this.fireConfigurationChanged(key, null);
					} else {
						String v = av.get();
						// Another source still supplies the key; listeners are notified only if
						// clearing this slot changed the merged value.
						if (!v.equals(oldValue)) {
							ABCConfiguration.this.setSystemProperty((String) key, v);
							ConfigurationUtil.fireChanged((String) key, v);
							ABCConfiguration.this.fireConfigurationChanged(key, v);
						}
					}
					// For a removed .properties key, entries parsed from this source's previous
					// text are cleared; a null previous text is parsed as empty and clears
					// nothing.
					if (((String) key).endsWith(".properties"))
						ABCConfiguration.this.onRemoveProperties(this.index, (String) key, oldSourceValue == null ? "" : oldSourceValue);
				} else {
					String v = av.get();
					if (!v.equals(oldValue)) {
						ABCConfiguration.this.setSystemProperty((String) key, v);
						ConfigurationUtil.fireChanged((String) key, v);
						ABCConfiguration.this.fireConfigurationChanged(key, v);
					}
					// This source's old and new text are diffed so that entries are added, updated
					// or cleared.
					if (((String) key).endsWith(".properties"))
						ABCConfiguration.this.onUpdateProperties(this.index, (String) key, oldSourceValue == null ? "" : oldSourceValue, (String) value);
				}
			}
		}
	}

	/**
	 * Stores each parsed entry in slot index; oldValue stays null unless this slot already held
	 * the entry, so entries that are fresh for this source always fire.
	 */
	private void onAddProperties(int index, String key, String value) {
		Properties prop = new Properties();
		try {
			prop.load(new StringReader(value));
			for (String name : prop.stringPropertyNames()) {
				ArrayValue av = this.map.get(name);
				String oldValue = null;
				if (av == null) {
					av = new ArrayValue(this.n);
					this.map.put(name, av);
				} else if (av.get(index) != null) {
					oldValue = av.get();
				}
				av.setInProperties(index, prop.getProperty(name));
				String newValue = av.get();
				if (!newValue.equals(oldValue))
					fireChanged(name, newValue);
			}
		} catch (IOException ioException) {
		}
	}

	/**
	 * Entries in the new text are set and then removed from oldProp, so the second loop sees only
	 * names this source dropped and clears their slot. Example: old a=1,b=2 and new a=3 updates a,
	 * then clears b.
	 */
	public void onUpdateProperties(int index, String key, String oldValue, String newValue) {
		Properties oldProp = new Properties();
		Properties newProp = new Properties();
		try {
			oldProp.load(new StringReader(oldValue));
			newProp.load(new StringReader(newValue));
			for (String name : newProp.stringPropertyNames()) {
				ArrayValue av = this.map.get(name);
				if (av == null) {
					av = new ArrayValue(this.n);
					this.map.put(name, av);
				}
				String beforePropValue = av.get();
				av.setInProperties(index, newProp.getProperty(name));
				String afterPropValue = av.get();
				if (!afterPropValue.equals(beforePropValue))
					fireChanged(name, afterPropValue);
				oldProp.remove(name);
			}
			for (String name : oldProp.stringPropertyNames()) {
				ArrayValue av = this.map.get(name);
				String beforePropValue = av.get();
				av.setInProperties(index, null);
				String afterPropValue = av.get();
				// A null merged value means no source holds the entry, so it is always announced
				// as a removal.
				if (afterPropValue == null || !afterPropValue.equals(beforePropValue))
					fireChanged(name, afterPropValue);
			}
		} catch (IOException iOException) {
		}
	}

	private void onRemoveProperties(int index, String key, String value) {
		Properties prop = new Properties();
		try {
			prop.load(new StringReader(value));
			for (String name : prop.stringPropertyNames()) {
				ArrayValue av = this.map.get(name);
				String oldValue = av.get();
				av.setInProperties(index, null);
				String newValue = av.get();
				if (newValue == null || !newValue.equals(oldValue))
					fireChanged(name, newValue);
			}
		} catch (IOException ioException) {
		}
	}

	/**
	 * Shared notifier for parsed entries: null removes the system property, otherwise the value
	 * goes through setSystemProperty, and then both listener paths are told.
	 */
	private void fireChanged(String key, String value) {
		if (value == null) {
			System.getProperties().remove(key);
		} else {
			setSystemProperty(key, value);
		}
		ConfigurationUtil.fireChanged(key, value);
		fireConfigurationChanged(key, value);
	}

	private void createProperties(int index, String key, String value) {
		Properties prop = new Properties();
		try {
			prop.load(new StringReader(value));
			for (String name : prop.stringPropertyNames()) {
				ArrayValue av = map.get(name);
				if (av == null) {
					av = new ArrayValue(this.n);
					map.put(name, av);
				} else if (av.get(index) != null) {
					logger.warn("Config item " + name + " of " + key + " defined twice.");
				}
				av.setInProperties(index, prop.getProperty(name));
			}
		} catch (IOException iOException) {
		}
	}

	public Iterator<String> keys() {
		return this.map.keySet().iterator();
	}

	/**
	 * Only keys absent from the map fall back to defaultValue; a known key returns av.get() as it
	 * is.
	 */
	public String getProperty(String key, String defaultValue) {
		ArrayValue av = this.map.get(key);
		if (av == null) {
			return defaultValue;
		}
		return av.get();
	}
}
