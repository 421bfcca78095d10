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
 * For a language other than the default, loadKDString takes the translation from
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
	public void loadKDStringTranslatesForAnotherLanguage() {
		DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
		DB.execute(DBRoute.basedata, "/*dialect*/CREATE TABLE T_INT_PromptWordTran_L (FPKID VARCHAR(36), FResID VARCHAR(50), FLocaleID VARCHAR(10), FTranslation VARCHAR(200))");
		try {
			DB.update(DBRoute.basedata, "INSERT INTO T_INT_PromptWordTran_L (FPKID, FResID, FLocaleID, FTranslation) VALUES (?, ?, ?, ?)",
					new Object[] { "de11", "014009000009998", "en_US", "Bill" });
			PromptWordCacheMrg.clearAllCache();
			Lang.setHolder(() -> Lang.en_US);
			assertEquals("Bill", ResManager.loadKDString("单据", "014009000009998", SubSystemType.SL));
			assertEquals("分录", ResManager.loadKDString("分录", "014009000009997", SubSystemType.SL));
		} finally {
			Lang.setHolder(null);
			PromptWordCacheMrg.clearAllCache();
			DB.execute(DBRoute.basedata, "/*dialect*/DROP TABLE T_INT_PromptWordTran_L");
			DBTestSupport.exit();
		}
	}
}
