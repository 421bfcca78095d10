/*
 * Holds one full-text index definition: its name, its fields as a single comma-separated string,
 * and a sync time that stays null until it is set.
 */
package kd.bos.orm.query.fulltext;

import java.util.Date;

/**
 * 全文索引定义：索引名（实体名）、以逗号分隔的字段和同步时间。
 */
public class FullTextIndex {
	private String name;
	private String fields;
	private Date syncTime;

	public FullTextIndex(String name, String fields) {
		this.name = name;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public String getFields() {
		return fields;
	}

	public Date getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}
}
