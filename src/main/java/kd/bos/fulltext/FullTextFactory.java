package kd.bos.fulltext;

import kd.bos.fulltext.storage.impl.ESStorage;

/**
 * 全文检索服务入口。With full text on (fulltext.enable "true") the updater and the query are the
 * Elasticsearch storage of region base (fulltext.server.base). With it off, the default, there is
 * no index to keep in step, so the updater drops the changes, and asking for a query fails.
 */
public class FullTextFactory {

	private static final String baseRegion = "base";

	private static final FullTextUpdater noIndexUpdater = new FullTextUpdater() {
		public void addProperty(String indexName, MatchProperty[] properties) {
		}

		public void insert(String indexName, BatchValue[] values) {
		}

		public void update(String indexName, BatchValue[] values) {
		}

		public void delete(String indexName, Object[] pks) {
		}
	};

	public static FullTextQuery getFullTextQuery() {
		if (!isEnabled()) {
			throw new IllegalStateException("No full-text service is configured (fulltext.enable).");
		}
		return ESStorage.get(baseRegion);
	}

	public static FullTextUpdater getFullTextUpdater() {
		return isEnabled() ? ESStorage.get(baseRegion) : noIndexUpdater;
	}

	private static boolean isEnabled() {
		return "true".equals(System.getProperty("fulltext.enable"));
	}
}
