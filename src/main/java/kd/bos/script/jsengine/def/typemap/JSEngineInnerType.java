package kd.bos.script.jsengine.def.typemap;

/**
 * 内置支持处理的类型
 * 
 *
 */
public enum JSEngineInnerType {
	
	//基础类型
	Array,//数组
	/**
	 * Constant names double as the Rhino class-name keys in JSPrimitiveTypeMap, so renaming one
	 * breaks the lookup.
	 */
	ArrayBuffer,//字节数组
	BigDecimal,//大数
	Boolean,//布尔
	Date,//日期
	Number,//数值
	String,  //字符
	
	//java迭代器
	Iterator,//KS Javaish 
	ListIterator,//KS Javaish 
	Collection,//KS Javaish 
	ArrayList,
	LinkedList,//KS Javaish 
	HashSet,
	TreeSet,//KS Javaish 
	HashMap,
	TreeMap,//KS Javaish 	
	
	MapEntry,//KS Javaish 
	;

}
