package kd.bos.config.client.var;

/**
 * Told, for each key whose value refers to a variable, that the variable changed.
 */
public interface VarChangeListener {

	void onChange(String refKey, String varName, String varValue);

}
