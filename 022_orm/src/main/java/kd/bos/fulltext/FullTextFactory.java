package kd.bos.fulltext;

/**
 * 全文检索服务入口。No full-text server is part of this platform build. With full text off
 * (fulltext.enable not "true", the default) there is no index to keep in step, so the updater
 * drops the changes; asking for a query, or for an updater with full text on, fails.
 */
public class FullTextFactory {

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
		throw new IllegalStateException("No full-text service is configured (fulltext.enable).");
	}

	public static FullTextUpdater getFullTextUpdater() {
		if ("true".equals(System.getProperty("fulltext.enable"))) {
			throw new IllegalStateException("No full-text service is configured (fulltext.enable).");
		}
		return noIndexUpdater;
	}
}
