package kd.bos.fulltext.common;

/**
 * 全文检索的配置项名。
 */
public class ConstantKeys {

	/**
	 * 全文服务器分组（region）列表，逗号分隔，默认 base；每个分组的服务器在 fulltext.server.&lt;region&gt; 中配置。
	 */
	public static final String FT_SERVER_LIST = "fulltext.serverlist";
}
