/*
 * Mutable ScriptInfo bean carrying a script's name, content, properties and its system and debug
 * flags. Constructors fill name and content and leave both flags false unless debugable is passed;
 * properties stay null until setProperties is called.
 */
package kd.bos.script.util;

import java.util.Map;

import kd.bos.script.ScriptInfo;

public class SimpleScriptInfo implements ScriptInfo {

	private boolean system;
	private String name;
	private String content;
	private Map<String, String> properties;
	/**
	 * Set only through the three-argument constructor, since no setter exists.
	 */
	private boolean debugable;

	public SimpleScriptInfo() {
	}

	public SimpleScriptInfo(int no, String content) {
		// The name is whatever ScriptInfo.scriptNameOf gives for the number.
		this(ScriptInfo.scriptNameOf(no), content, false);
	}

	public SimpleScriptInfo(String name, String content) {
		this(name, content, false);
	}

	public SimpleScriptInfo(String name, String content, boolean debugable) {
		this.name = name;
		this.content = content;
		this.debugable = debugable;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public boolean isSystem() {
		return system;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public Map<String, String> getProperties() {
		// Returns the stored map itself, which may be null.
		return properties;
	}

	@Override
	public boolean debugable() {
		return debugable;
	}

}
