/*
 * Replaces {{name}} placeholders in a string with values from a map, matching names after trimming
 * and lowercasing both the placeholder and the map keys.
 */
package kd.bos.config.client.util;

import java.util.HashMap;
import java.util.Map;

public class VarUtils {

	private static final String var_prefix = "{{";
	private static final String var_suffix = "}}";

	// Replaces {{name}} placeholders (case-insensitive) with values from varMap
	public static String get(String string,Map<String,String> varMap){
		if(string==null) return string;
		if(varMap==null) return string;
		// Keys are normalized once, so a placeholder {{ Host }} matches a map key "host". If two
		// keys normalize to the same name, the one iterated last wins.
		Map<String,String> lowerCaseVarMap = new HashMap<String,String>(varMap.size());
		for(String name:varMap.keySet()){
			lowerCaseVarMap.put(name.toLowerCase().trim(), varMap.get(name));
		}
		StringBuilder s = new StringBuilder(string.length()+100);
		String seg = string;
		// The scan goes left to right over the text that has not been consumed yet, so a
		// substituted value that contains {{...}} is inserted literally and not expanded again.
		while(true){
			int p1 = seg.indexOf(var_prefix);
			if(p1!=-1){
				s.append(seg.substring(0,p1));
				seg = seg.substring(p1+var_prefix.length());
				int p2 = seg.indexOf(var_suffix);
				if(p2!=-1){
					String name = seg.substring(0,p2).trim().toLowerCase();
					String value = lowerCaseVarMap.get(name);
					// An unknown name, or a map entry whose value is null, throws an exception.
					if(value==null){
						throw new IllegalArgumentException("变量"+name+"未设置。");
					}
					s.append(value);
					seg = seg.substring(p2+var_suffix.length());
				}else{
					// The "{{" has already been removed from seg, so an unclosed placeholder loses
					// its opening braces: "a{{b" becomes "ab".
					s.append(seg);
					break;
				}
			}else{
				s.append(seg);
				break;
			}
		}
		return s.toString();
	}
}
