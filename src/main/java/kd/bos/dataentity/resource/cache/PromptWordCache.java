/*
 * Fetches the translation string for a resource-ID-plus-locale key from the per-account
 * prompt-word cache. On a miss it loads every row of the translation table into that cache in one
 * query. If the key is still absent after that, a marker value is stored for it, so later lookups
 * for the same key skip the database.
 */
package kd.bos.dataentity.resource.cache;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class PromptWordCache {

	public static String getPromptWord( String key ){
		String promptWordStr = null;		
		promptWordStr = loadPromptWordCache( key );
										
		return promptWordStr;
	}
	
	private static String loadPromptWordCache( String key ){
		String promptWordStr = null;
		//读取缓存
		String type = PromptWordCacheMrg.getType4PromptWordRes();
		
		promptWordStr = PromptWordCacheMrg.getCache(type, key);
	
		// Any non-empty value counts as loaded, including the marker, which is returned as is for
		// the caller to filter out.
		if(PromptWordCacheMrg.isLoaded(promptWordStr)){			
			if(PromptWordCacheMrg.isData(promptWordStr)){				
				// 读取到数据，返回
			}
			
		}else{
			// 没读取到缓存，或缓存过期，则标记读取数据库
			promptWordStr = reloadPromptWord( key );		
		}
		
		return promptWordStr;
	}
	
	private static String reloadPromptWord( String key ){
		
		String promptWordStr = null;
		StringBuffer qryCmd = new StringBuffer();		
		// There is no WHERE clause, so a single miss reloads every resource in every locale into
		// the cache.
		qryCmd.append("select FPKID id,FResID resid,FLocaleID localeid,FTranslation translation from T_INT_PromptWordTran_L ");
									
		SqlParameter[] params = new SqlParameter[0];
		final String type  = PromptWordCacheMrg.getType4PromptWordRes();
		DB.query(DBRoute.basedata, qryCmd.toString(), params, new ResultSetHandler<String>() {
						
			@Override
			public String handle(ResultSet rs) throws Exception {
				try {
										
					while (rs.next()) {
											
						// The key is resid followed by localeid, the same concatenation ResManager
						// uses for its lookups.
						PromptWordCacheMrg.putCache(type,  rs.getString("resid")+""+rs.getString("localeid"), rs.getString("translation"));
						
					}
				} catch (SQLException e) {
					throw new KDException(e, BosErrorCode.sQL,
							new Object[] { String.format("Error:%s", e.getMessage()), e });
				}
				// The handler's return value is ignored; its results reach the caller only through
				// the cache.
				return null;
			}
		});
		
		// 更新缓存
		promptWordStr = PromptWordCacheMrg.getCache(type, key);		
		// If the key is still absent after the reload, the marker is stored, but the blank value
		// itself is what gets returned.
		if( StringUtils.isBlank(promptWordStr)){
			PromptWordCacheMrg.putCache(type, key, PromptWordCacheMrg.LOADED);			
		}		
		return promptWordStr;
	}
}
