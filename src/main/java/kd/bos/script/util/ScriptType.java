/*
 * Script languages the engine knows; JavaScript is the only one.
 */
package kd.bos.script.util;

/**
 * 脚本类型。
 *
 */
public enum ScriptType {
	JAVASCRIPT
}
