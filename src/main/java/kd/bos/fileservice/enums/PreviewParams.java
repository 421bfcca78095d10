/*
 * Names the keys and values used in preview results, pairing each string name with a numeric
 * index, and offers reverse lookup by either one.
 */
package kd.bos.fileservice.enums;

public enum PreviewParams{

	FALSE("false", 0),
	TRUE("true", 1),
	STATUS("status", 2),
	DESCRIPTION("description", 3),
	SUCCESS("success", 4),
	ERROR("error", 5),
	URL("url", 6),
	NOT_NEED_CHANGE("notNeedChange", 7),
	BAD_EXT("badExt", 8),
	PDF_SUCCESS("pdf_success", 9),
	XLSX_SUCCESS("xlsx_success", 10),
	RESULT("result", 11);
	
    private String enumName;
    // 定义私有变量
    private int index;

    /**
     * 构造函数，枚举类型只能为私有
     */
    private PreviewParams(String _name, int _index) {
        this.enumName = _name;
        this.index = _index;
    }

    public int getIndex(){
    	return this.index;
    }
    
    public String getEnumName(){
    	return this.enumName;
    }
    @Override
    public String toString() {
        // Prints the name and index together, e.g. TRUE prints true:1, so toString differs from
        // name().
        return this.enumName + ":" + this.index;
    }
    
    /**
     * 根据索引获取枚举，找不到时返回null。
     */
    public static PreviewParams getEnumByIndex(int index){
    	// Linear search over all constants; an index outside 0 to 11 finds nothing and returns
    	// null.
    	for (PreviewParams item : PreviewParams.values()){
    		if (item.getIndex() == index)
    			return item;
    	}
    	return null;
    }
    
    /**
     * Case-insensitive linear search; an unknown or null name returns null instead of throwing.
     */
    public static PreviewParams getEnumByEnumName(String enumName){
    	for (PreviewParams item : PreviewParams.values()){
    		if (item.getEnumName().equalsIgnoreCase(enumName))
    			return item;
    	}
    	return null;
    }
}
