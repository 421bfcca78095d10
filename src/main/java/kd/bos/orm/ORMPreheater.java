/*
 * Runs one small query for a single bos_user row with id above 0 and logs that row as JSON when
 * one comes back, then logs the RoaringIntBitSet class, which makes the JVM load it.
 */
package kd.bos.orm;

import kd.bos.algo.util.bitset.RoaringIntBitSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ORMPreheater {
	private static Log logger = LogFactory.getLog(ORMPreheater.class);
	
	public static void preheat() {
		logger.info("Preheating ORM...");
		DynamicObjectCollection user = ORM.create().query("select top 1 id,number,name from bos_user where id>?", new Object[] { 0 });
		// A null or empty result skips serialization, so no row is logged.
		if (user != null && !user.isEmpty()) {
			String json = SerializationUtils.toJsonString(user);
			logger.info("Preheating ORM: " + json);
		}
		logger.info("Preheating class: " + RoaringIntBitSet.class);
	}
}
