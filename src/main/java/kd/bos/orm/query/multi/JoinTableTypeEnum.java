/*
 * Kinds of table a join attaches, each with a Chinese display title.
 */
package kd.bos.orm.query.multi;

/***********
 * 连接类型
 *
 */
public enum JoinTableTypeEnum {
	entry("分录表"),
	extend("扩展表"),
	multi_lang("多语言表"),
	basedata("基础资料表"),
	;
	
	private String title;
	
	private JoinTableTypeEnum(String title) {
		this.title=title;
	}

	public String getTitle() {
		return title;
	}
}
