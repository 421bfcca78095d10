/*
 * Loads a translation table into MariaDB and switches the thread's language to English. It then
 * checks that a prompt whose id has a row comes back translated, and one without a row comes back
 * as given. The finally block restores the language, empties the prompt cache, drops the table and
 * leaves the request context, in that order.
 */
package kd.bos.dataentity.resource;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.CacheTestCluster;
import kd.bos.dataentity.resource.cache.PromptWordCacheMrg;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestSupport;
import kd.bos.lang.Lang;

/**
 * For a language other than the default, loadKDString takes the translation from the shipped
 * T_INT_PromptWordTran_L (through the distributed cache), and the given text when there is none.
 */
public class ResManagerTranslationTest {

	@BeforeClass
	public static void setup() throws Exception {
		CacheTestCluster.load();
		DBTestSupport.setupMC();
	}

	@AfterClass
	public static void cleanup() throws Exception {
		DBTestSupport.cleanupMC();
	}

	@Test
	public void loadKDStringTranslatesForAnotherLanguage() throws Exception {
		// The URL is fixed here, rather than read from dbtest.mc.url as setupMC does.
		DBTestSupport.runScript("jdbc:mariadb://127.0.0.1:3306/test?user=root", "/kd/bos/dataentity/resource/T_INT_PromptWordTran_L.sql");
		DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
		try {
			// Cleared before the lookups so that no entry cached earlier hides the rows just
			// loaded.
			PromptWordCacheMrg.clearAllCache();
			Lang.setHolder(() -> Lang.en_US);
			assertEquals("The data you are reading does not exist in the system, it may have been deleted!",
					ResManager.loadKDString("您要读取的数据在系统中不存在,可能已经被删除！", "002032030018022", SubSystemType.BOS));
			assertEquals("分录", ResManager.loadKDString("分录", "014009000009997", SubSystemType.SL));
		} finally {
			// Resetting the holder keeps English from carrying over to later tests on this thread.
			Lang.setHolder(null);
			PromptWordCacheMrg.clearAllCache();
			DB.execute(DBRoute.basedata, "/*dialect*/DROP TABLE T_INT_PromptWordTran_L");
			DBTestSupport.exit();
		}
	}
}
