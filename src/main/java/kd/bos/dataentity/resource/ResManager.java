/*
 * Looks up translated text for a resource ID in the current thread's language, falls back to the
 * caller's description, and can fill numbered %n placeholders with arguments. Every public
 * overload funnels into a private loadKDString. That method returns the description untouched for
 * zh_CN and otherwise reads the prompt-word cache, keyed by resource ID plus locale. The subsystem
 * type is held per thread, while the image source is a static field shared by all threads.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.resource.cache.PromptWordCache;
import kd.bos.dataentity.resource.cache.PromptWordCacheMrg;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;

/*
 * 资源管理: 取多语言资源
 *  通过唯一标识取资源,如果没有找到则取传入的默认值
 *  通过唯一标识取资源并格式化,如果没有找到则取传入的默认值
 * */
public final class ResManager {	
	/*
	 * 获取运行路径
	*/
    public static String getClientPath(){
        return mClientPath;
    }
    private static String mClientPath;
    /*
     * 当前区域性
     * 
     */
    public static String getLanguage(){
    	// This gives a locale string such as zh_CN, and loadKDString compares it against that
    	// exact form to skip translation.
    	return Lang.get().getLocale().toString();
    }
    
    /*
     * 子系统类型,若未赋值则默认为空
     * 
     * 
     */
    public static String getSubSystemType(){
    	// The value is per thread and is null on any thread that has not called setSubSystemTpe.
    	return userData.get();
    }
    public static void setSubSystemTpe(String value){
    	userData.set(value);
    }
    private static ThreadLocal<String> userData = new ThreadLocal<String>();  
    
    public static String getImageClientPath(){
    	return mImageClientPath;
    }
    private static String mImageClientPath;
    
    public static ImageDirectory getImageSource(){
    	return enuImageSource;
    }
    public static void setImageSource(ImageDirectory value){
    	enuImageSource = value;
    }
    private static  ImageDirectory enuImageSource = ImageDirectory.Gui ;
    private static String subSystemType;
    
   
    /*
     * 得到子系统默认的资源名称
     * 
     * description--描述文本
     * resourceID--资源标识
     * return 资源描述内容
     * */
	public static String LoadKDString(String description, String resourceID)
    {
		return ResManager.loadKDString(description, resourceID, getSubSystemType());
    }
	
	/*
     * description--描述文本
     * resourceID--资源标识
     * systemType--不使用,取当前线程的子系统类型
     * return 资源描述内容
     * */
	public static String loadKDString(String description, String resourceID, SubSystemType systemType, Object...args)
    {
		// The systemType parameter is not read; the language and the subsystem type both come from
		// the current thread.
		return ResManager.loadKDString(description, resourceID,          ResManager.getLanguage(), ResManager.getSubSystemType(),args);
    }
	/*
     * description--描述文本
     * resourceID--资源标识
     * systemType--不使用,取当前线程的子系统类型
     * return 资源描述内容
     * */
	public static String loadKDString(String description, String resourceID, String systemType, Object...args)
    {
       
        return ResManager.loadKDString(description, resourceID,  ResManager.getLanguage(), ResManager.getSubSystemType(),args);        
    }
	/**
	 * Example: resourceID abc with language en_US gives the cache key abcen_US. A cached value
	 * replaces the description only when it is non-empty and is not the loaded marker. Any
	 * exception during lookup, such as an empty tenant, leaves the description in place. args are
	 * not used here.
	 */
	private static String loadKDString(String description, String resourceID, String language, String systemType, Object...args)
    {		
		if("zh_CN".equals(language)){
			return description;
		}
		
		// 提示词
		String key = resourceID+""+language;
		try{			
			String promptWordStr = PromptWordCache.getPromptWord(key);
			if(StringUtils.isNotEmpty(promptWordStr) && PromptWordCacheMrg.isData(promptWordStr))
				description = promptWordStr;
		}catch(Exception e){
			// 取不到翻译时使用传入的描述文本
		}
		
   return description;
        
    }
	
	/*
	 *取资源并格式化,如果没有找到则取传入的默认值
	 */
	public static String loadResFormat(String description, String resourceID, Object...args)
    {
        // This passes the static subSystemType field rather than the thread's value, and the
        // String overload it reaches does not read it.
        return loadResFormat(description, resourceID, ResManager.subSystemType,args);
    }
	
	public static String loadResFormat(String description, String resourceID, SubSystemType systemType, Object... args)
    {
		return loadResFormat( description, resourceID, systemType.toString(), args);
    }
	
	public static String loadResFormat(String description, String resourceID, String systemType, Object... args)
    {
       String sResult = ResManager.loadKDString(description, resourceID, systemType, args);
       // args and each of its elements must be non-null, since length and toString are called on
       // them.
       int iCount = args.length;
       // The loop counts down so higher numbers are replaced first. With ten args, %10 is replaced
       // before %1; otherwise %1 would turn %10 into the first arg followed by 0.
       for (int i = iCount; i >= 1; i--)
       {
           
           sResult = sResult.replace("%" + i, args[i - 1].toString());
       }
       return sResult;
    }
	
	public static String LoadResFormat(String description,String resourceID,String sLanguage,SubSystemType systemType,Object ... args)
	{
		
		// Unlike the other overloads, this one uses the given language, and it skips replacement
		// when the args array is null.
		String sResult = ResManager.loadKDString(description, resourceID, sLanguage, systemType.toString(), args);
		if (args != null){
			int iCount = args.length;
			for (int i = iCount; i >= 1; i--)
			{
				sResult = sResult.replace("%" + i, args[i - 1].toString());
			}
		}
		return sResult;
	}
	
}
