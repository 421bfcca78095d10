/*
 * A debug helper that prints one key/value line per entry to IO.out. It prints an object's class
 * and superclass, and, when KJsType.js2java unwraps the object to a different value, that Java
 * value and its classes too.
 */
package kd.bos.script.jsengine;

import java.util.LinkedList;
import java.util.List;

import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.util.io.IO;

//仅为调试使用的工具类
public class KDumpper {
	
	static class DumpItem{
		
		class Item{
			String key;
			Object value;
		}
		
		/**
		 * A list, so entries print in the order they were added.
		 */
		private List<Item> list=new LinkedList<>();
		
		public void add(String key,Object value) {
			Item item=new Item();
			item.key=key;
			item.value=value;
			list.add(item);
		}
		
		public void dump() {
			for(Item item : list) {
				IO.out.println(item.key+":  \t"+item.value);
			}
		}
		
	}
	
	
	public static void dump(Object obj) {
		if(obj==null) {
			IO.out.println("[NULL Object]");
			return;
		}
		DumpItem di=new DumpItem();
		di.add("Object",obj);
		di.add("Class",obj.getClass().getName());
		di.add("Superclass",obj.getClass().getSuperclass().getName());
		Object javaObj=KJsType.js2java(obj);
		// 是否为JS包装对象
		di.add("JSObject", javaObj!=obj);
		// A reference comparison: when conversion returns the same object, it is not treated as a
		// JS wrapper.
		if(javaObj!=obj) {
			di.add("Java Object",javaObj);
			if(javaObj!=null) {
				di.add("Java Class",javaObj.getClass().getName());
				di.add("Java Superclass",javaObj.getClass().getSuperclass().getName());
			}
		}
		di.dump();
	}
	
}
