package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;

/**
 * 说明：MySQL语句处理类
 */
public class MySQLFormater extends SQLFormater {
	static int tempColIndex = 1;
	static int tempTabIndex = 1;

	private static String getRandomString() {
		long tick = new Date().getTime();
		// The seed folds the high and low 32 bits of the current millisecond time together, so
		// calls in the same millisecond return the same string, a decimal number from 0 to
		// 999999999 with no padding.
		Random ran = new Random((int) (tick & 0xFFFFFFFF) | (int) (tick >> 32));
		int random = ran.nextInt(1000000000);
		if (random < 0) throw new RuntimeException();
		return new Integer(random).toString();
	}

	@Override
	protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
		this.buffer.append("CREATE PROCEDURE ");
		// Math.round on nextDouble() * 9999 yields 0 to 9999, so after the padding below the part
		// is always four digits.
		long num = Math.round(ThreadLocalRandom.current().nextDouble() * 9999.0);
		String randomNum = "" + num;
		if (num < 10L) {
			randomNum = "0" + randomNum;
		}
		if (num < 100L) {
			randomNum = "0" + randomNum;
		}
		if (num < 1000L) {
			randomNum = "0" + randomNum;
		}
		// The name is the fixed prefix, a four-digit zero-padded number and the time-seeded
		// string; for example, 7 and 123456 give KSQL_TEMP_PROCEDURE_0007123456.
		String tempProcedureName = "KSQL_TEMP_PROCEDURE_" + randomNum + getRandomString();
		this.buffer.append(tempProcedureName);
		this.buffer.append("() ");
		this.buffer.append("BEGIN ");
		this.buffer.append("IF ");
		this.formatExpr(stmt.condition);
		this.buffer.append(" THEN ");
		StringBuffer sb;
		// MySQL accepts IF only inside a stored program, so the statement is wrapped in a
		// procedure that is created, called once and dropped again.
		for (int i = 0, pos = this.buffer.length(); i < stmt.trueStmtList.size(); i++) {
			SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
			// Each nested statement is formatted into a fresh buffer so its text can be split and
			// wrapped; the outer buffer must be restored before anything more is appended.
			sb = this.buffer;
			this.buffer = new StringBuffer();
			this.formatStmt(itemStmt);
			// The split is on every single CR or LF, and the limit of -1 keeps trailing empty
			// pieces; each piece becomes its own PREPARE/EXECUTE pair.
			String[] sqls = this.buffer.toString().split("[\\r\\n]", -1);
			this.buffer = sb;
			// Every piece except the last has its final character cut off before it is quoted; the
			// last piece keeps it only when the output had one line.
			for (int j = 0; j < sqls.length - 1; j++) {
				sb = new StringBuffer(sqls[j]);
				sb = this.handleComma(sb, 0);
				this.buffer.append("PREPARE stmt from '");
				this.buffer.append(sb.substring(0, sb.length() - 1));
				this.buffer.append("'; ");
				this.buffer.append("EXECUTE stmt; ");
			}
			sb = new StringBuffer(sqls[sqls.length - 1]);
			sb = this.handleComma(sb, 0);
			this.buffer.append("PREPARE stmt from '");
			if (sqls.length == 1) {
				this.buffer.append(sb.toString());
			} else {
				this.buffer.append(sb.substring(0, sb.length() - 1));
			}
			this.buffer.append("'; ");
			this.buffer.append("EXECUTE stmt; ");
		}
		if (stmt.falseStmtList != null && stmt.falseStmtList.size() > 0) {
			this.buffer.append("ELSE ");
			this.buffer.append("BEGIN ");
			for (int i = 0, pos = this.buffer.length(); i < stmt.falseStmtList.size(); i++) {
				SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
				sb = this.buffer;
				this.buffer = new StringBuffer();
				this.formatStmt(itemStmt);
				String[] sqls = this.buffer.toString().split("[\\r\\n]", -1);
				this.buffer = sb;
				for (int j = 0; j < sqls.length - 1; j++) {
					sb = new StringBuffer(sqls[j]);
					sb = this.handleComma(sb, 0);
					this.buffer.append("PREPARE stmt from '");
					this.buffer.append(sb.substring(0, sb.length() - 1));
					this.buffer.append("'; ");
					this.buffer.append("EXECUTE stmt; ");
				}
				sb = new StringBuffer(sqls[sqls.length - 1]);
				sb = this.handleComma(sb, 0);
				this.buffer.append("PREPARE stmt from '");
				if (sqls.length == 1) {
					this.buffer.append(sb.toString());
				} else {
					this.buffer.append(sb.substring(0, sb.length() - 1));
				}
				this.buffer.append("'; ");
				this.buffer.append("EXECUTE stmt; ");
			}
		}
		this.buffer.append("END IF; ");
		this.buffer.append("END;\r\n");
		this.buffer.append("CALL ");
		this.buffer.append(tempProcedureName);
		this.buffer.append("();\r\n");
		this.buffer.append("DROP PROCEDURE IF EXISTS ");
		this.buffer.append(tempProcedureName);
		this.buffer.append(";");
	}

	@Override
	protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
		this.buffer.append("WHILE ");
		this.formatExpr(stmt.condition);
		this.buffer.append(" DO\n");

		// Each body statement is closed with ";\n" inside a BEGIN/END block.
		this.buffer.append("BEGIN\n");
		for (int i = 0; i < stmt.stmtList.size(); ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(itemStmt);
			this.buffer.append(";\n");
		}
		this.buffer.append("END;\n");
		this.buffer.append("END WHILE;\n");
	}

	@Override
	protected void formatDeallocateStmt(SqlDeallocateStmt stmt)
			throws FormaterException {
		this.buffer.append("DEALLOCATE ");
		this.buffer.append(stmt.curName);
	}

	@Override
	protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
		this.buffer.append("CLOSE ");
		this.buffer.append(stmt.curName);
	}

	@Override
	protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
		this.buffer.append("OPEN ");
		this.buffer.append(stmt.curName);
	}

	@Override
	protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt)
			throws FormaterException {

		// A leading '@' is removed, so "@cur" becomes "cur"; null or empty names are kept as they
		// are.
		String curName = stmt.curName;
		if (curName != null && curName.length() > 0 && curName.charAt(0) == '@') {
			curName = curName.substring(1);
		}

		this.buffer.append("OPEN ");
		this.buffer.append(curName);
		this.buffer.append(";\n");

		// One FETCH runs before the loop and another at the end of the body, so each test of
		// FETCH_STATUS sees the latest fetch.
		this.buffer.append("FETCH ");
		this.buffer.append(curName);
		this.buffer.append(" INTO ");

		int size = stmt.intoList.size();
		for (int i = 0; i < size; ++i) {
			if (i != 0) {
				this.buffer.append(", ");
			}

			SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
			formatExpr(expr);
		}
		this.buffer.append(";\n");

		this.buffer.append("WHILE FETCH_STATUS = 0 DO\n");

		this.buffer.append("BEGIN\n");
		int size1 = stmt.stmtList.size();
		for (int i = 0; i < size1; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(itemStmt);
			this.buffer.append(";\n");
		}

		this.buffer.append("FETCH ");
		this.buffer.append(curName);
		this.buffer.append(" INTO ");

		int size2 = stmt.intoList.size();
		for (int i = 0; i < size2; ++i) {
			if (i != 0) {
				this.buffer.append(", ");
			}

			SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
			formatExpr(expr);
		}
		this.buffer.append(";\n");

		this.buffer.append("END;\nEND WHILE;\n");

		this.buffer.append("CLOSE ");
		this.buffer.append(curName);
	}

	@Override
	protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
		this.buffer.append("FETCH ");
		String curName = stmt.curName;
		if (curName != null && curName.length() > 0 && curName.charAt(0) == '@') {
			curName = curName.substring(1);
		}
		this.buffer.append(curName);

		this.buffer.append(" INTO ");

		int size = stmt.intoList.size();
		for (int i = 0; i < size; ++i) {
			if (i != 0) {
				this.buffer.append(", ");
			}

			SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
			formatExpr(expr);
		}
	}

	@Override
	protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
		throw new FormaterException("Not Support. BreakExpr");
	}

	@Override
	protected void formatContinueStmt(SqlContinueStmt stmt)
			throws FormaterException {
		this.buffer.append("CONTINUE");
	}

	@Override
	protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
		this.buffer.append("GOTO ");
		this.buffer.append(stmt.name);
	}

	@Override
	protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
		this.buffer.append(stmt.name);
		this.buffer.append(":");
	}

	@Override
	protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
		this.buffer.append("INSERT INTO ");

		SqlInsert insert = stmt.insert;

		this.buffer.append(this.formatTableName(insert.tableName));
		if (!insert.columnList.isEmpty()) {
			this.buffer.append(" (");

			// flag stays false until a column is actually written, so a skipped first column
			// leaves no leading comma.
			boolean flag = false;
			for (Iterator iterator = insert.columnList.iterator(); iterator.hasNext(); ) {
				Object colItem = iterator.next();
				// the KSQL_SEQ column is left out, separator included
				if (colItem instanceof SqlIdentifierExpr
						&& ((SqlIdentifierExpr) colItem).value.equalsIgnoreCase("KSQL_SEQ")) {
					continue;
				}
				if (flag) {
					this.buffer.append(", ");
				}
				if (colItem instanceof SqlIdentifierExpr) {
					SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
					this.buffer.append(this.formatColumnName(identExpr.value));
				} else if (colItem instanceof String) {
					this.buffer.append(this.formatColumnName((String) colItem));
				} else {
					throw new FormaterException("unexpect expression: '" + colItem + "'");
				}
				flag = true;
			}
			this.buffer.append(")");
		}

		// With no value list the insert is written as INSERT ... SELECT from the subquery.
		if (insert.valueList.size() != 0) {
			this.buffer.append(" VALUES (");

			boolean flag = false;
			for (Iterator iterator1 = insert.valueList.iterator(); iterator1.hasNext(); ) {
				if (flag) {
					this.buffer.append(", ");
				}
				SqlExpr valueExpr = (SqlExpr) (iterator1.next());
				this.formatExpr(valueExpr);
				flag = true;
			}

			this.buffer.append(")");

		} else {
			this.buffer.append(" ");
			this.formatSelectBase(stmt.insert.subQuery);
		}
	}

	@Override
	protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
		StringBuffer sb;
		SqlUpdate update = stmt.update;

		if (update.tableSource != null) {
			throw new FormaterException("update's tableSource is null");
		}

		List<String> createTableList = new ArrayList<>();
		List<String> updateTableSourceEx = new ArrayList<>();
		List<String> updateTableSourceEx2 = new ArrayList<>();
		// The start of this statement is recorded so the CREATE TABLE statements can later be
		// inserted in front of the UPDATE.
		int offset = this.buffer.length();
		// The counters are static and shared by every formatter; after passing 1000 and 2000 they
		// restart at 0, so temp names repeat in later statements.
		if (tempTabIndex > 1000) {
			tempTabIndex = 0;
		}
		if (tempColIndex > 2000) {
			tempColIndex = 0;
		}

		this.buffer.append("UPDATE ");

		// "UPDATE " stays in the outer buffer while SET is built separately, because the table
		// list depends on which subqueries the SET items turn out to have.
		sb = this.buffer;
		this.buffer = new StringBuffer();
		this.buffer.append(" SET ");

		Iterator iterator = update.updateList.iterator();
		List<SubQueryUpdateItem> subqueryUpdateItemList = new ArrayList<SubQueryUpdateItem>();

		int count = 0;
		for (boolean flag = false; iterator.hasNext(); flag = true) {

			AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();

			if (flag) {
				this.buffer.append(", ");
			}

			if (abstract_item instanceof SqlUpdateItem) {

				SqlUpdateItem item = (SqlUpdateItem) abstract_item;

				this.buffer.append(this.formatColumnName(item.name));
				this.buffer.append(" = ");
				if (item.expr instanceof QueryExpr) {
					QueryExpr expr = (QueryExpr) item.expr;
					if (expr.subQuery instanceof SqlSelect) {
						boolean hasTabSource = hasTableSource(((SqlSelect) expr.subQuery).tableSource,
								update.updateTable.name);
						if (hasTabSource) {
							// the subquery reads the updated table: its result goes into a temp table first
							String tempTabName = "KSQL_TEMP_TABLE_" + tempTabIndex;
							updateTableSourceEx2.add(tempTabName);
							tempTabIndex++;
							this.buffer.append("(SELECT * FROM " + tempTabName + ")");
							String sql = "CREATE TABLE " + tempTabName + " AS (";

							StringBuffer tsb = this.buffer;
							this.buffer = new StringBuffer();
							this.formatSelect((SqlSelect) expr.subQuery);
							sql += this.buffer.toString();
							sql += ");";
							createTableList.add(sql);
							this.buffer = tsb;
						}
						else {
							this.formatExpr(item.expr);
						}
					} else {
						this.formatExpr(item.expr);
					}
				} else {
					this.formatExpr(item.expr);
				}

			} else if (abstract_item instanceof SubQueryUpdateItem) {
				SubQueryUpdateItem queryItem = (SubQueryUpdateItem) abstract_item;

				boolean hasTabSource = false;
				if (queryItem.subQuery instanceof SqlSelect) {
					SqlSelect subQuerySelect = (SqlSelect) (queryItem.subQuery);
					hasTabSource = hasTableSource(subQuerySelect.tableSource, update.updateTable.name);
				}

				String tempTabName = null;
				if (hasTabSource) {
					tempTabName = "KSQL_TEMP_TABLE_" + tempTabIndex;
					updateTableSourceEx.add(tempTabName);
					tempTabIndex++;
				} else {
					// Only subqueries that do not read the updated table are joined directly;
					// their tables and conditions are merged into this UPDATE below.
					subqueryUpdateItemList.add(queryItem);
				}

				for (int i = 0; i < queryItem.columnList.size(); ++i) {
					String column = (String) queryItem.columnList.get(i);

					// 如果update中，sql带有子查询，子查询的列参数，前面需要添加查询语句增加的别名
					if (queryItem.extendedAttributes().get("tableSourceAlias") != null) {
						column = queryItem.extendedAttributes().get("tableSourceAlias") + "." + column;
					} else {
						column = formatTableName(update.updateTable.name) + "." + column;
					}
					if (i != 0) {
						this.buffer.append(", ");
					}
					this.buffer.append(this.formatColumnName(column));
					this.buffer.append(" = ");

					if (!(queryItem.subQuery instanceof SqlSelect)) {
						throw new FormaterException("unexpect subquery item: '" + queryItem.subQuery + "'");
					}

					SqlSelect subQuerySelect = (SqlSelect) (queryItem.subQuery);
					// The i-th target column takes the i-th select item, so the select list must
					// be at least as long as the column list.
					SqlSelectItem subSelectItem = (SqlSelectItem) subQuerySelect.selectList.get(i);

					if (!hasTabSource) {
						if (subQuerySelect != null && subQuerySelect.tableSource != null
								&& subQuerySelect.tableSource.alias != null
								&& !subQuerySelect.tableSource.alias.trim().equals("")) {
							// A non-blank subquery alias is passed on to the expression through
							// the "tableSourceAlias" attribute.
							subSelectItem.expr.addExtAttr("tableSourceAlias", subQuerySelect.tableSource.alias);
						}
						this.formatExpr(subSelectItem.expr, false);
					} else {
						// The alias must be set before the subquery is formatted into CREATE TABLE
						// below, so the temp table's columns carry the same KSQL_TEMP_COL names
						// used here.
						subSelectItem.alias = "KSQL_TEMP_COL" + tempColIndex;
						tempColIndex++;
						this.buffer.append(tempTabName + "." + subSelectItem.alias);
					}
					count++;
					flag = true;
				}

				if (hasTabSource) {
					String sql = "CREATE TABLE " + tempTabName + " AS (";
					StringBuffer tsb = this.buffer;
					this.buffer = new StringBuffer();
					this.formatSelect((SqlSelect) (queryItem.subQuery));
					sql += this.buffer.toString();
					sql += ");";

					createTableList.add(sql);

					this.buffer = tsb;
				}
			} else {
				throw new FormaterException("unexpect update item: '" + abstract_item + "'");
			}
		}

		// The table list is built after SET so that it can include the source tables of the
		// collected subqueries and the temp tables.
		StringBuffer sb2 = this.buffer;
		this.buffer = new StringBuffer();
		if (subqueryUpdateItemList.size() == 0) {
			this.buffer.append(formatTableName(update.updateTable.name));
			if (update.updateTable.alias != null) {
				this.buffer.append(" " + update.updateTable.alias.toUpperCase() + " ");
			}
		} else {
			boolean appendTable = false;
			for (int i = 0; i < subqueryUpdateItemList.size(); ++i) {
				if (i == 0) {
					this.buffer.append(formatTableName(update.updateTable.name));
					if (update.updateTable.alias != null) {
						this.buffer.append(" AS " + update.updateTable.alias.toUpperCase());
					}
					appendTable = true;
				}

				SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);

				if (!(queryItem.subQuery instanceof SqlSelect)) {
					throw new FormaterException("unexpect queryItem subQuery: '" + queryItem + "'");
				}

				StringBuffer oldBuff = this.buffer;
				this.buffer = new StringBuffer();
				SqlSelect subQuerySelect = (SqlSelect) (queryItem.subQuery);
				// A subquery that formats to no table source adds nothing, and no separator is
				// written for it.
				this.formatTableSource(subQuerySelect.tableSource);
				if (this.buffer.length() > 0) {
					if (appendTable) {
						oldBuff.append(", ");
					}
					oldBuff.append(this.buffer.toString());
					appendTable = true;
				}
				this.buffer = oldBuff;
			}
		}

		// Temp tables from multi-column subquery items are joined into the table list by name and
		// read as tempTable.KSQL_TEMP_COLn in SET.
		if (updateTableSourceEx.size() != 0) {
			int len = updateTableSourceEx.size();
			for (int i = 0; i < len; i++) {
				this.buffer.append(", ");
				this.buffer.append(updateTableSourceEx.get(i));
			}
		}

		// The final order is UPDATE, the table list, SET, then WHERE.
		sb.append(this.buffer);
		sb.append(sb2);
		this.buffer = sb;
		boolean flag = false;

		// Conditions of the joined subqueries become WHERE terms combined with AND, ahead of the
		// update's own condition.
		for (int i = 0; i < subqueryUpdateItemList.size(); ++i) {
			SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);

			if (!(queryItem.subQuery instanceof SqlSelect)) {
				throw new FormaterException("not support query item:" + queryItem);
			}

			SqlSelect subQuerySelect = (SqlSelect) (queryItem.subQuery);
			if (subQuerySelect.condition != null) {
				if (flag) {
					this.buffer.append(" AND ");
				} else {
					this.buffer.append(" WHERE ");
				}
				this.formatExpr(subQuerySelect.condition);
				flag = true;
			}
		}

		if (update.condition != null) {
			if (flag) {
				this.buffer.append(" AND ");
			} else {
				this.buffer.append(" WHERE ");
			}

			this.formatExpr(update.condition);
			flag = true;
		}
		if (createTableList.size() != 0) {
			StringBuffer strBuf = new StringBuffer();
			int len = createTableList.size();
			for (int i = 0; i < len; i++) {
				strBuf.append(createTableList.get(i));
				strBuf.append("\r\n");
			}
			this.buffer.insert(offset, strBuf.toString());
			// The UPDATE is ended here because the DROP statements follow it in the same buffer.
			this.buffer.append(";\r\n");

			int len1 = updateTableSourceEx.size();
			for (int i = 0; i < len1; i++) {
				this.buffer.append("DROP TABLE ");
				this.buffer.append(updateTableSourceEx.get(i));
				this.buffer.append(";\r\n");
			}
			// Temp tables used as scalar subqueries are dropped with IF EXISTS; the joined ones
			// are dropped without it. Every temp name has its CREATE entry, so the drops only
			// occur together with the inserts.
			int len2 = updateTableSourceEx2.size();
			for (int i = 0; i < len2; i++) {
				this.buffer.append("DROP TABLE IF EXISTS ");
				this.buffer.append(updateTableSourceEx2.get(i));
				this.buffer.append(";\r\n");
			}
		}
	}

	/**
	 * The identity column is expressed with MySQL's AUTO_INCREMENT attribute.
	 */
	@Override
	protected void formatIdentity(SqlExpr stmt) {
		this.buffer.append(" AUTO_INCREMENT ");
	}

}
