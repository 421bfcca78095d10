package kd.bos.fulltext;

/**
 * 全文检索服务入口。No full-text server is part of this platform build: with fulltext.enable
 * unset (the default) the ORM never asks for one; asking anyway fails.
 */
public class FullTextFactory {

	public static FullTextQuery getFullTextQuery() {
		throw new IllegalStateException("No full-text service is configured (fulltext.enable).");
	}
}
