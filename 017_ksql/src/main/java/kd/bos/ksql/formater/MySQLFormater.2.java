package kd.bos.ksql.formater;

import java.util.Iterator;
import java.util.List;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.parser.Token;

public class MySQLFormater extends SQLFormater {

	@Override
	protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
		// The -19000 branch writes date and time, -19001 writes date only and -19002 writes time
		// only. Any other type gives an empty quoted literal.
		buffer.append("'");
		if (expr.timeType() == -19000) {
			buffer.append(expr.getYear() < 10 ? "0" : "");
			buffer.append(expr.getYear());
			buffer.append(expr.getMonth() < 10 ? "-0" : "-");
			buffer.append(expr.getMonth());
			buffer.append(expr.getDate() < 10 ? "-0" : "-");
			buffer.append(expr.getDate());
			// Each field below 10 gets one leading zero, so hour 9, minute 7 and second 0 become
			// "09:07:00".
			buffer.append(expr.getHour() < 10 ? " 0" : " ");
			buffer.append(expr.getHour());
			buffer.append(expr.getMinute() < 10 ? ":0" : ":");
			buffer.append(expr.getMinute());
			buffer.append(expr.getSecond() < 10 ? ":0" : ":");
			buffer.append(expr.getSecond());
		} else if (expr.timeType() == -19001){
			buffer.append(expr.getYear() < 10 ? "0" : "");
			buffer.append(expr.getYear());
			buffer.append(expr.getMonth() < 10 ? "-0" : "-");
			buffer.append(expr.getMonth());
			buffer.append(expr.getDate() < 10 ? "-0" : "-");
			buffer.append(expr.getDate());
		} else if(expr.timeType() == -19002) {
			buffer.append(expr.getHour() < 10 ? "0" : "");
			buffer.append(expr.getHour());
			buffer.append(expr.getMinute() < 10 ? ":0" : ":");
			buffer.append(expr.getMinute());
			buffer.append(expr.getSecond() < 10 ? ":0" : ":");
			buffer.append(expr.getSecond());
		}
		buffer.append("'");
	}

	@Override
	public void formatSelectBase(SqlSelectBase select) throws FormaterException {
    	// The check uses the exact class, so a subclass of either type writes nothing here.
    	if (select.getClass() == SqlSelect.class) {
    		formatSelect((SqlSelect)select);
    	} else if (select.getClass() == SqlUnionSelect.class) {
    		SqlUnionSelect unionSelect = (SqlUnionSelect)select;
    		// Both sides of the union are always parenthesized. Only a side that is not a union
    		// with a different option has its subQueries merged into this node.
    		if (unionSelect.left.getClass() == SqlUnionSelect.class
    				&& (((SqlUnionSelect)unionSelect.left).option != unionSelect.option)) {
    			buffer.append("("); //$NON-NLS-1$
    			formatSelectBase(unionSelect.left);
    			buffer.append(")"); //$NON-NLS-1$
    		} else {
    			buffer.append("("); //$NON-NLS-1$
	    		formatSelectBase(unionSelect.left);
	    		buffer.append(")"); //$NON-NLS-1$
				select.subQueries.add(unionSelect.left.subQueries);
    		}

    		// UNION...
    		if (new Integer(unionSelect.option).equals(0)) {
    			buffer.append(" UNION "); //$NON-NLS-1$
    		} else {
    			if (unionSelect.option == 1) {
    				buffer.append(" UNION ALL "); //$NON-NLS-1$
    			} else {
    				throw new FormaterException("Eorr Union Option.");
    			}
			}

    		if (unionSelect.right.getClass() == SqlUnionSelect.class
    				&& (((SqlUnionSelect)unionSelect.right).option != unionSelect.option)) {
    			buffer.append("("); //$NON-NLS-1$
    			formatSelectBase(unionSelect.right);
    			buffer.append(")"); //$NON-NLS-1$
    		} else {
    			buffer.append("("); //$NON-NLS-1$
    			formatSelectBase(unionSelect.right);
    			buffer.append(")"); //$NON-NLS-1$
				select.subQueries.add(unionSelect.right.subQueries);
    		}

    		// This ORDER BY follows the last parenthesized side, so it sorts the whole union.
    		if (unionSelect.orderBy.size() != 0) {
    			buffer.append(" ORDER BY "); //$NON-NLS-1$

    			boolean flag = false;
    			Iterator<SqlOrderByItem> iterator = unionSelect.orderBy.iterator();
    			while(iterator.hasNext()) {
    				SqlOrderByItem orderByIterm = iterator.next();
    				if (flag) {
    					buffer.append(", "); //$NON-NLS-1$
    				}
    				formatExpr(orderByIterm.expr);
    				if (orderByIterm.mode == 0) {
    	    			buffer.append(" ASC"); //$NON-NLS-1$
    	    		} else {
    	    			buffer.append(" DESC"); //$NON-NLS-1$
    				}
				    flag = true;
    			}
    		}
    	}
	}
    

	@Override
	protected void formatSelect(SqlSelect select) throws FormaterException {
		int rowNumberColumnCount = 0;
		StringBuffer rowNumberStr = new StringBuffer();
		StringBuffer selectStrBuilder = new StringBuffer();
		if (select.into != null) {
			// SELECT INTO becomes CREATE TABLE name AS ( ... ), and the closing parenthesis is
			// added once buffer is restored.
			buffer.append("CREATE TABLE "); //$NON-NLS-1$
			buffer.append(this.formatTableName(select.into.new_table));
			buffer.append(" AS ("); //$NON-NLS-1$
			// The output written so far is parked in selectStrBuilder and this select is built in
			// a fresh buffer, so a ROW_NUMBER wrapper can be placed in front of it before the two
			// are joined again near the end.
			selectStrBuilder = buffer;
			buffer = new StringBuffer();
			buffer.append("SELECT "); //$NON-NLS-1$
		} else {
			selectStrBuilder = buffer;
			buffer = new StringBuffer();
			buffer.append("SELECT "); //$NON-NLS-1$
		}
		// 0 writes nothing, 1 writes DISTINCT and 2 writes DISTINCTROW. Any other value is
		// rejected.
		if (select.distinct == 1) {
			buffer.append("DISTINCT "); //$NON-NLS-1$
		} else if (select.distinct == 0) {
			// default
		} else if (select.distinct == 2) {
			buffer.append("DISTINCTROW "); //$NON-NLS-1$
		} else {
			throw new FormaterException("distinct option not support.");
		}
		Iterator iterator = select.selectList.iterator();
		boolean flag = false;
		while (iterator.hasNext()) {
			if (flag) {
				buffer.append(", "); //$NON-NLS-1$
			}
			SqlSelectItem item = (SqlSelectItem) iterator.next();
			if (item.expr instanceof SqlIdentifierExpr) {
				// metadata columns keep their KSQL name as alias
				if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)
						&& item.alias == null) {
					// A metadata identifier with no alias gets its KSQL name as alias. The column
					// below is rewritten to an information_schema name, and the result column
					// still carries the KSQL name.
					item.alias = Token.KSQL_COL_NAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)
						&& item.alias == null) {
					item.alias = Token.TABNAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_TABNAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_LENGTH.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_TYPE.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_NULLABLE.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_COL_DEFAULT.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)
						&& item.alias == null) {
					item.alias = Token.INDNAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_CONS_NAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_CONS_TABNAME.value;
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)
						&& item.alias == null) {
					item.alias = Token.KSQL_CONS_TYPE.value;
				}
			}
			else if (item.expr instanceof SqlAggregateExpr) {
				// map KSQL metadata column names to information_schema columns
				List TparamList = (((SqlAggregateExpr)item.expr).paramList);
				Iterator paramListItor = TparamList.iterator();
				while (paramListItor.hasNext()) {
					// Parameters are renamed inside the parse tree itself, so a second pass over
					// the same tree sees the information_schema names.
					SqlExpr param= (SqlExpr)paramListItor.next();
					if (param instanceof SqlIdentifierExpr) {
						if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
							((SqlIdentifierExpr) param).value = "COLUMN_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
							((SqlIdentifierExpr) param).value = "TABLE_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.TABNAME.value)) {
							((SqlIdentifierExpr) param).value = "TABLE_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.INDNAME.value)) {
							((SqlIdentifierExpr) param).value = "INDEX_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
							((SqlIdentifierExpr) param).value = "CONSTRAINT_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
							((SqlIdentifierExpr) param).value = "TABLE_NAME";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
							((SqlIdentifierExpr) param).value = "CONSTRAINT_TYPE";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
							((SqlIdentifierExpr) param).value = "COLUMN_DEFAULT";
						} else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
							((SqlIdentifierExpr) param).value = "IS_NULLABLE";
						}
					}
				}
			} 
			boolean itemHasAlias = false;
			if (item.alias != null && item.alias.length() != 0) {
				itemHasAlias = true;
			}
				
			if (item.expr instanceof SqlIdentifierExpr) {
				if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
					SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
					columnNameExpr.value = "COLUMN_NAME";
					formatExpr(columnNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "TABLE_NAME";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "TABLE_NAME";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "INDEX_NAME";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "CONSTRAINT_NAME";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "TABLE_NAME";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "CONSTRAINT_TYPE";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "COLUMN_DEFAULT";
					formatExpr(tableNameExpr, itemHasAlias);
				} else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
					SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
					tableNameExpr.value = "IS_NULLABLE";
					formatExpr(tableNameExpr, itemHasAlias);
				} else {
					formatExpr(item.expr, itemHasAlias);
				}

				if (item.alias != null && item.alias.length() != 0) {
					buffer.append(" AS "); //$NON-NLS-1$
					// Aliases are always written upper-cased.
					buffer.append(item.alias.toUpperCase());
				}
				flag = true;
			} else if (item.expr instanceof SqlAggregateExpr) {
				SqlAggregateExpr aggregateExpr = (SqlAggregateExpr) item.expr;
				if (aggregateExpr.methodName.compareToIgnoreCase("ROW_NUMBER")==0) { //$NON-NLS-1$
					// ROW_NUMBER is emulated with a user variable in an outer query
					FormatRowNumberExpr(aggregateExpr, select, rowNumberColumnCount);
					rowNumberStr.append(", ");
					rowNumberStr.append(String.format("(@rowNum%1$s:=@rowNum%1$s+1)", rowNumberColumnCount));
					if (item.alias != null && item.alias.length() != 0) {
						rowNumberStr.append(" AS "); //$NON-NLS-1$
						rowNumberStr.append(item.alias.toUpperCase());
					}
					rowNumberColumnCount++;
					if (flag) {
						// A ROW_NUMBER item writes no column of its own to the inner list, so the
						// last two characters, the ", " added for it, are taken off again. flag is
						// left unchanged, so the next item does not add a leading separator.
						buffer.delete(buffer.length() - 2, buffer.length());
					}
				} else {
					formatExpr(item.expr, itemHasAlias);
					
					if (item.alias != null && item.alias.length() != 0) {
						buffer.append(" AS "); //$NON-NLS-1$
						buffer.append(item.alias.toUpperCase());
					}
					flag = true;
				}
				
			} else {
				formatExpr(item.expr, itemHasAlias);
				
				if (item.alias != null && item.alias.length() != 0) {
					buffer.append(" AS "); //$NON-NLS-1$
					buffer.append(item.alias.toUpperCase());
				}
				flag = true;
			}
		}

		if (select.tableSource != null) {
			buffer.append(" FROM "); //$NON-NLS-1$
			formatTableSource(select.tableSource);
		} else {
			// A select without a table source reads from MySQL's one-row dual table.
			buffer.append(" FROM dual "); //$NON-NLS-1$
		}
		if (select.condition != null) {
			buffer.append(" WHERE "); //$NON-NLS-1$
			boolean f = false;
			if(select.tableSource instanceof SqlTableSource) {
				SqlTableSource simpleTableSource = (SqlTableSource)select.tableSource;
				// metadata queries are restricted to the current schema
				if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value) || 
						simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value) || 
						simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value) || 
						simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
					// The schema filter is added only when a condition exists. The user condition
					// is wrapped in parentheses so an OR inside it cannot get past TABLE_SCHEMA =
					// SCHEMA().
					buffer.append("TABLE_SCHEMA = SCHEMA() AND (");
					f =  true;
				}
			}
			formatExpr(select.condition);
			if(f) {
				buffer.append(")");
			}
		}

		if (select.hierarchicalQueryClause != null) {
			// Hierarchical (CONNECT BY style) clauses are rejected, not translated.
			throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
		}
		if (select.groupBy.size() != 0) {
			buffer.append(" GROUP BY "); //$NON-NLS-1$
			flag = false;
			iterator = select.groupBy.iterator();
			while (iterator.hasNext()) {
				if (flag) {
					buffer.append(", "); //$NON-NLS-1$
				}
				SqlExpr expr = (SqlExpr) iterator.next();
				formatExpr(expr);
				flag = true;
			}
			
			if (select.hasWithRollUp) {
				buffer.append(" WITH ROLLUP"); //$NON-NLS-1$
			}
		}
		
		if (select.having != null) {
			buffer.append(" HAVING "); //$NON-NLS-1$
			formatExpr(select.having);
		}
		if (select.orderBy.size() != 0) {
			buffer.append(" ORDER BY "); //$NON-NLS-1$

			flag = false;
			iterator = select.orderBy.iterator();
			while(iterator.hasNext()) {
				if (flag) {
					buffer.append(", "); //$NON-NLS-1$
				}
				SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
    			SqlExpr expr=orderByIterm.expr;
    			if (orderByIterm.chineseOrderByMode != -1)
    			{
    				buffer.append("CONVERT("); //$NON-NLS-1$
    				if(expr instanceof SqlIdentifierExpr)
    				{
    					SqlIdentifierExpr expr1 = (SqlIdentifierExpr)expr;
    					String ident=expr1.value;
    					// An identifier starting with a double quote is written upper-cased as it
    					// stands instead of going through formatExpr.
    					if(ident!=null && ident.length()!=0 && ident.charAt(0) == '\"')
    						buffer.append(ident.toUpperCase());
    					else
    						formatExpr(expr);
    				}
    				else
    					formatExpr(expr);
    				buffer.append(" USING "); //$NON-NLS-1$
    				// Modes 2, 3 and 4 all convert to GBK, so the column sorts by its GBK
    				// encoding.
    				if (orderByIterm.chineseOrderByMode  == 2)
    	    			buffer.append("GBK)"); //$NON-NLS-1$
    				else if (orderByIterm.chineseOrderByMode == 3)
    					buffer.append("GBK)"); //$NON-NLS-1$
    				else if (orderByIterm.chineseOrderByMode == 4)
    					buffer.append("GBK)"); //$NON-NLS-1$
    			}
    			else if(expr instanceof SqlIdentifierExpr)
    			{
    				SqlIdentifierExpr expr1 = (SqlIdentifierExpr)expr;
    				String ident=expr1.value;
    				if(ident!=null && ident.length()!=0 && ident.charAt(0)=='\"')
    					buffer.append(ident.toUpperCase());
    				else
    					formatExpr(expr);
    			}
    			else
    				formatExpr(expr);

				// Mode 0 is ascending and any other value is descending.
				if (orderByIterm.mode
						== 0) {
	    			buffer.append(" ASC"); //$NON-NLS-1$
	    		} else {
	    			buffer.append(" DESC"); //$NON-NLS-1$
				}
				flag = true;
			}
		}

		if (select.limit != null) {
			// Both offset and count are always written, in the form "LIMIT offset, count".
			buffer.append(" LIMIT "+select.limit.offset+", ");
			buffer.append(select.limit.value);
			if (select.limit.type == 1) {
				throw new FormaterException("Not support");
			}
		}
		if (rowNumberColumnCount > 0)
		{
			// With ROW_NUMBER items the inner select becomes a derived table, and each such column
			// is added after all the inner columns whatever its position in the list. For two
			// items this gives "select row_number_buffer.* , (@rowNum0:=@rowNum0+1) AS A,
			// (@rowNum1:=@rowNum1+1) from ( ... ) row_number_buffer" followed by the reset tables
			// ROW_NUMBER0 and ROW_NUMBER1.
			selectStrBuilder.append("select row_number_buffer.* ").append(rowNumberStr).append(" from ( ").append(buffer).append(") row_number_buffer ");
			for (int i = 0; i < rowNumberColumnCount; i++)
			{
				// Each counter @rowNumN is set to 0 in its own one-row derived table joined into
				// the outer FROM, so numbering starts at 1 on every run.
				selectStrBuilder.append(String.format(", (Select (@rowNum%1$s :=0) ) ROW_NUMBER%1$s ", i));
			}
		}
		else
		{
			selectStrBuilder.append(buffer);
		}
		// buffer points to the combined text again, so callers see one continuous output.
		buffer = selectStrBuilder;
		if (select.into != null) {	
			buffer.append(")"); //$NON-NLS-1$
		}
	}
	
	
    public void formatSelectList(SqlSelect select) throws FormaterException 
    {
    	boolean sysTableFlag = false;
		boolean sysIndexFlag = false;
		boolean sysConstraintFlag = false;
		// All three system flags are always false here, so the column list is formatted as for an
		// ordinary table.
		formatSelectColumnList(select, sysTableFlag, sysIndexFlag, sysConstraintFlag);
    }

}
