package kd.bos.ksql.formater;

import java.util.Collection;
import java.util.Iterator;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.util.UUTN;

/**
 * Renders the KSQL syntax tree as MySQL text into the shared buffer, overriding only the parts of
 * SQLFormater whose MySQL output differs.
 */
public class MySQLFormater extends SQLFormater {

	@Override
    protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt) throws FormaterException {
		if (stmt.isUnique) {
			this.buffer.append("CREATE UNIQUE INDEX ");
		} else {
			this.buffer.append("CREATE INDEX ");
		}
		
		this.buffer.append(stmt.indexName);
		this.buffer.append(" ON ");
		this.buffer.append(stmt.tableName);
		this.buffer.append(" (");
		// The flag is set after the first item, so ", " appears only between items. An empty
		// itemList yields "()".
		boolean flag = false;
		Iterator iterator = stmt.itemList.iterator();
		do {
			if (!iterator.hasNext()) {
				break;
			}

			if (flag) {
				this.buffer.append(", ");
			}

			SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
			// Any mode other than -1 wraps the expression in CONVERT(expr USING GBK), so the index
			// is built on the converted value.
			if (orderByIterm.chineseOrderByMode != -1) {
				this.buffer.append("CONVERT(");
				formatExpr(orderByIterm.expr);
				this.buffer.append(" USING ");
				if (orderByIterm.chineseOrderByMode == 2) {
					this.buffer.append("GBK)");
				} else if (orderByIterm.chineseOrderByMode == 3) {
					this.buffer.append("GBK)");
				} else if (orderByIterm.chineseOrderByMode == 4) {
					this.buffer.append("GBK)");
				}
			} else {
				formatExpr(orderByIterm.expr);
			}

			// A mode of 0 is ascending and writes nothing; any other value appends DESC.
			if (orderByIterm.mode != 0) {
				this.buffer.append(" DESC");
			}

			flag = true;
		} while (true);

		this.buffer.append(")");
		// A tablespace is looked up only for temp tables and only when options are set. Otherwise
		// null is passed on.
		String ts = null;
		if (UUTN.isTempTable(stmt.tableName) && options != null) {
			ts = options.getTempTableSpace();
		}
		formatTableSpace(ts);		
	}
	
	/**
	 * Every constraint, including the first, is prefixed with ", ". The caller must therefore
	 * already have written at least one element of the list. An empty collection writes nothing.
	 */
	protected final void formatTableConstraintList(Collection constraintList) throws FormaterException {
		Iterator constraintIterator = constraintList.iterator();
		while (constraintIterator.hasNext()) {
			SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator.next();
			this.buffer.append(", ");
			formatTableConstraint(constraint);
		}
	}

	/**
	 * The name is validated before anything is appended. A null or empty name omits the CONSTRAINT
	 * clause, and the output then begins with the space before the type keyword. Constraint kinds
	 * not handled here raise FormaterException.
	 */
	protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
		validConstraintName(constraint.name);
		if (constraint.name != null && constraint.name.length() != 0) {
			this.buffer.append("CONSTRAINT ");
			this.buffer.append(constraint.name);
		}

		if (constraint instanceof SqlTablePrimaryKey) {
			SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
			if (primaryKey.clustered) {
				this.buffer.append(" PRIMARY KEY (");
			} else {
				this.buffer.append(" PRIMARY KEY (");
			}

			boolean flag = false;
			Iterator iterator = primaryKey.columnList.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}

				if (flag) {
					this.buffer.append(", ");
				}

				String columnName = (String) iterator.next();
				this.buffer.append(columnName);
				flag = true;
			} while (true);

			this.buffer.append(")");
		} else if (constraint instanceof SqlTableUnique) {
			SqlTableUnique unique = (SqlTableUnique) constraint;
			this.buffer.append(" UNIQUE (");
			boolean flag = false;
			Iterator iterator = unique.columnList.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				if (flag) {
					this.buffer.append(", ");
				}
				String columnName = (String) iterator.next();
				this.buffer.append(columnName);
				flag = true;
			} while (true);

			this.buffer.append(")");
		} else if (constraint instanceof SqlTableUnique) {
			SqlTableUnique unique = (SqlTableUnique) constraint;
			this.buffer.append(" UNIQUE (");
			boolean flag = false;
			Iterator iterator = unique.columnList.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				if (flag) {
					this.buffer.append(", ");
				}
				String columnName = (String) iterator.next();
				this.buffer.append(columnName);
				flag = true;
			} while (true);

			this.buffer.append(")");
		} else if (constraint instanceof SqlTableForeignKey) {
			SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;
			this.buffer.append(" FOREIGN KEY (");
			boolean flag = false;
			Iterator iterator = foreignKey.columnList.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}

				if (flag) {
					this.buffer.append(", ");
				}

				String columnName = (String) iterator.next();
				this.buffer.append(columnName);
				flag = true;
			} while (true);

			this.buffer.append(")");
			this.buffer.append(" REFERENCES ");
			this.buffer.append(foreignKey.refTableName);
			this.buffer.append(" (");
			flag = false;
			iterator = foreignKey.refColumnList.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}

				if (flag) {
					this.buffer.append(", ");
				}

				String refColumnName = (String) iterator.next();
				this.buffer.append(refColumnName);
				flag = true;
			} while (true);

			this.buffer.append(")");
		} else {
			if (!(constraint instanceof SqlTableCheck)) {
				throw new FormaterException("TODO");
			}

			SqlTableCheck check = (SqlTableCheck) constraint;
			this.buffer.append(" CHECK (");
			formatExpr(check.expr, false);
			this.buffer.append(")");
		}
	}

	/**
	 * Searches for a table name, ignoring case, through both sides of joins (left first) and into
	 * the FROM of a sub-select. A sub-query that is not a SqlSelect reports false.
	 */
	private boolean hasTableSource(SqlTableSourceBase tableSource, String tabName) {
		boolean flag;

		if (tableSource instanceof SqlTableSource) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			return simpleTableSource.name.equalsIgnoreCase(tabName);
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
			flag = hasTableSource(joinedTable.left, tabName);
			if (!flag) {
				flag = hasTableSource(joinedTable.right, tabName);
			}
			return flag;
		} else if (tableSource instanceof SqlSubQueryTableSource) {
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
			if (subQueryTableSource.subQuery instanceof SqlSelect) {
				return hasTableSource(((SqlSelect) subQueryTableSource.subQuery).tableSource, tabName);
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	protected final void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
		if (tableSource instanceof SqlTableSource) {
			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;

			String sAlias = "";

			// KSQL catalog pseudo-tables are mapped onto INFORMATION_SCHEMA. USERTABLES and
			// USERVIEWS become derived tables filtered by SCHEMA(), so only the current database's
			// objects are listed. MySQL requires an alias on every derived table, hence the
			// default alias set in those two branches.
			if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
				// USER_TABLES VIEW (MYSQL)
				this.buffer.append(
						"(select TABLE_NAME, case when TABLE_TYPE = 'BASE TABLE' then 'U' else 'V' end TABLE_XTYPE, TABLE_SCHEMA from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = SCHEMA())");
				sAlias = " AS KSQL_USERTABLES";
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
				this.buffer.append("INFORMATION_SCHEMA.COLUMNS");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.TABLECOLUMNDEFAULTVALUE.value)) {
				this.buffer.append("INFORMATION_SCHEMA.COLUMNS");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {				
				this.buffer.append("INFORMATION_SCHEMA.STATISTICS");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.INDCOLUMNS.value)) {
				this.buffer.append("INFORMATION_SCHEMA.STATISTICS");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
				this.buffer.append("INFORMATION_SCHEMA.TABLE_CONSTRAINTS");
			} else if (simpleTableSource.name.equalsIgnoreCase(Token.USERVIEWS.value)){
				this.buffer.append("(select * from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = SCHEMA() )");
				sAlias = " AS KSQL_USERVIEWS";
			} else {
				String name = simpleTableSource.name;
				this.buffer.append(name);
			}

			// An explicit alias replaces the default one. For plain tables the default is empty,
			// so no alias is written.
			if (simpleTableSource.alias == null || simpleTableSource.alias.length() == 0) {
				this.buffer.append(sAlias); 
			} else {
				this.buffer.append(" AS ");
				String alias = simpleTableSource.alias;
				this.buffer.append(alias);
			}
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
			formatTableSource(joinedTable.left);
			// Join codes 0 to 4 are the only ones accepted; 4 is the comma form, and any other
			// code throws. Nested joins are written left to right without parentheses.
			switch (joinedTable.joinType) {
			case 0:
				this.buffer.append(" INNER JOIN ");
				break;
			case 1:
				this.buffer.append(" LEFT OUTER JOIN ");
				break;
			case 2:
				this.buffer.append(" RIGHT OUTER JOIN ");
				break;
			case 3:
				this.buffer.append(" FULL OUTER JOIN ");
				break;

			case 4:
				this.buffer.append(", ");
				break;

			default:
				throw new FormaterException("error");
			}
			formatTableSource(joinedTable.right);

			// ON is written only when a condition exists, and always after the right side.
			if (joinedTable.condition != null) {
				this.buffer.append(" ON ");
				formatExpr(joinedTable.condition);
			}
		} else if (tableSource instanceof SqlSubQueryTableSource) {
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
			this.buffer.append("(");
			formatSelectBase(subQueryTableSource.subQuery);
			this.buffer.append(")");

			if (tableSource.alias != null) {
				this.buffer.append(" AS ");
				String alias = tableSource.alias;
				this.buffer.append(alias);
			}
		} else {
			throw new FormaterException("error");
		}
	}

	@Override
	protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
		// PRIOR identifiers have no MySQL rendering here, so this always throws.
		throw new FormaterException("Not Support. PriorIdentifierExpr");
	}

	@Override
	protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
		if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
			int size = stmt.declItemList.size();
			for (int i = 0; i < size; ++i) {
				SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);
				if (item instanceof SqlBlockStmt.DeclVarItem) {
					SqlBlockStmt.DeclVarItem varItem = (SqlBlockStmt.DeclVarItem) item;
					this.buffer.append("DECLARE ");
					String name = varItem.name;
					this.buffer.append(name);
					this.buffer.append(" ");

					// KSQL type names map to MySQL types, and unknown names pass through verbatim.
					// Large-object types become LONGTEXT or BLOB, and NVARCHAR becomes VARCHAR.
					// For example, DECIMAL with precision 18 and scale 2 becomes "DECIMAL (18,
					// 2)".
					if (varItem.dataType.equalsIgnoreCase("BIGINT")) {
						this.buffer.append("BIGINT(20)");
					} else if (varItem.dataType.equalsIgnoreCase("BINARY")) {
						this.buffer.append("BINARY (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("BIT")) {
						this.buffer.append("BIT");
					} else if (varItem.dataType.equalsIgnoreCase("CHAR")) {
						this.buffer.append("CHAR (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("DATETIME")) {
						this.buffer.append("DATETIME");
					} else if (varItem.dataType.equalsIgnoreCase("DECIMAL")) {
						this.buffer.append("DECIMAL (");
						this.buffer.append(varItem.precision);
						this.buffer.append(", ");
						this.buffer.append(varItem.scale);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("FLOAT")) {
						this.buffer.append("FLOAT");
					} else if (varItem.dataType.equalsIgnoreCase("IMAGE")) {
						this.buffer.append("BLOB");
					} else if (varItem.dataType.equalsIgnoreCase("INT")) {
						this.buffer.append("INT");
					} else if (varItem.dataType.equalsIgnoreCase("NCHAR")) {
						this.buffer.append("NCHAR (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NTEXT")) {
						this.buffer.append("LONGTEXT");
					} else if (varItem.dataType.equalsIgnoreCase("NUMERIC")) {
						this.buffer.append("NUMERIC (");
						this.buffer.append(varItem.precision);
						this.buffer.append(", ");
						this.buffer.append(varItem.scale);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NVARCHAR")) {
						this.buffer.append("VARCHAR (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("REAL")) {
						this.buffer.append("REAL");
					} else if (varItem.dataType.equalsIgnoreCase("SMALLDATETIME")) {
						this.buffer.append("DATETIME");
					} else if (varItem.dataType.equalsIgnoreCase("SMALLINT")) {
						this.buffer.append("SMALLINT");
					} else if (varItem.dataType.equalsIgnoreCase("TEXT")) {
						this.buffer.append("LONGTEXT");
					} else if (varItem.dataType.equalsIgnoreCase("TIMESTAMP")) {
						this.buffer.append("TIMESTAMP");
					} else if (varItem.dataType.equalsIgnoreCase("TINYINT")) {
						this.buffer.append("TINYINT");
					} else if (varItem.dataType.equalsIgnoreCase("UNIQUEIDENTIFIER")) {
						this.buffer.append("UNIQUEIDENTIFIER");
					} else if (varItem.dataType.equalsIgnoreCase("VARCHAR")) {
						this.buffer.append("VARCHAR (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("VARBINARY")) {
						this.buffer.append("VARBINARY (");
						this.buffer.append(varItem.length);
						this.buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("BLOB")) {
						this.buffer.append("LONGBLOB");
					} else if (varItem.dataType.equalsIgnoreCase("CLOB")) {
						this.buffer.append("LONGTEXT");
					} else if (varItem.dataType.equalsIgnoreCase("NCLOB")) {
						this.buffer.append("LONGTEXT");
					} else if (varItem.dataType.equalsIgnoreCase("XMLTYPE")
							|| varItem.dataType.equalsIgnoreCase("XML")) {
						this.buffer.append("LONGTEXT");
					} else {
						this.buffer.append(varItem.dataType);
					}

					if (varItem.defaultValueExpr != null) {
						this.buffer.append(" DEFAULT ");
						formatExpr(varItem.defaultValueExpr);
					}
				} else if (item instanceof SqlBlockStmt.DeclCurItem) {					
					SqlBlockStmt.DeclCurItem curItem = (SqlBlockStmt.DeclCurItem) item;
					this.buffer.append("DECLARE ");
					String name = curItem.name;
					// A leading '@' is stripped from cursor names only; variable names are written
					// as stored.
					if (name != null && name.length() > 0 && name.charAt(0) == '@') {
						name = name.substring(1);
						this.buffer.append(name);
					} else {
						this.buffer.append(name);
					}
					this.buffer.append(" CURSOR FOR ");
					formatSelectBase(curItem.select);
				} else {
					throw new FormaterException("unexpected statement: '" + item + "'");
				}
				this.buffer.append(";\n");
			}

			this.buffer.append("\n");
		}		
		// declItemList may be null, but stmtList is used without a check and must be present.
		int size = stmt.stmtList.size();
		for (int i = 0; i < size; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			formatStmt(itemStmt);
			this.buffer.append(";\n");
		}
		
		if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
			int size1 = stmt.declItemList.size();
			for (int i = 0; i < size1; ++i) {
				SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);
				if (item instanceof SqlBlockStmt.DeclCurItem) {
					this.buffer.append("DEALLOCATE ");
					this.buffer.append(item.name);
					this.buffer.append(";\n");
				}
			}
		}
	}

	@Override
	protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
		// Writes a plain SET variable = value. Both sides go through the normal expression
		// formatter.
		this.buffer.append("SET ");
		formatExpr(stmt.variant);
		this.buffer.append(" = ");
		formatExpr(stmt.value);
	}

	@Override
	protected void formatIdentifierExpr(SqlExpr expr) {
		String ident = ((SqlIdentifierExpr) expr).value;
		if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
			ident = "COLUMN_NAME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
			ident = "COLUMN_DEFAULT";
		} else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
			ident = "IS_NULLABLE";
                } else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
			ident = "TABLE_NAME";
                } else if (ident.equalsIgnoreCase(Token.INDNAME.value)) {
			ident = "INDEX_NAME";
                } else if (ident.equalsIgnoreCase(Token.TABNAME.value)) {
			ident = "TABLE_NAME";
                } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
			ident = "CONSTRAINT_NAME";
                } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
			ident = "TABLE_NAME";
                } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
			ident = "CONSTRAINT_TYPE";
			}

		// An identifier starting with a double quote is upper-cased in full, quotes included.
		// Other identifiers are written exactly as given.
		if (ident == null || ident.length() == 0 || ident.charAt(0) != '"') {			
			this.buffer.append(ident);
		} else {
			this.buffer.append(ident.toUpperCase());
		}
	}

	@Override
	protected void formatChar(SqlCharExpr expr) throws FormaterException {
		String text = expr.text;

		if (text.equalsIgnoreCase(Token.KSQL_CT_P.value)) {
			text = "PRIMARY KEY";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_F.value)) {
			text = "FOREIGN KEY";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_U.value)) {
			text = "UNIQUE";
		} else if (text.equalsIgnoreCase(Token.KSQL_CT_C.value)) {
			text = "CHECK";
		} 

		this.buffer.append("'");
		// Any non-null "toUpperCase" entry in the context upper-cases the literal, whether it was
		// mapped or not.
		if (context.get("toUpperCase") != null) {
					this.buffer.append(text.toUpperCase());
		} else {
			this.buffer.append(text);
		}
		this.buffer.append("'");
	}
}
