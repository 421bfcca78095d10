/*
 * Holds the clauses of one parsed OQL query as raw text, together with a TOP count, a DISTINCT
 * flag and a primary-key flag, and can render them back as SQL-like text. The static parse hands
 * the string to QParser, whose visitor fills the fields, then sets the primary-key flag from the
 * caller. A null clause means that clause is absent, and toString leaves it out.
 */
package kd.bos.orm.query.oql.q.expr;

import kd.bos.orm.query.oql.q.parser.QParser;

public class QInfo {
    private String entityName;
    private String selectFields;
    private String filters;
    private String groupBys;
    private String having;
    private String orderBys;

    /**
     * The flag is set after parsing, so the argument replaces anything stored while parsing.
     */
    public static QInfo parse(String oql, boolean shouldSelectPK) {
        QInfo info = QParser.parse(oql);
        info.setShouldSelectPK(shouldSelectPK);
        return info;
    }
    
    /**
     * -1 means no TOP limit; toString prints TOP for any value of 0 or more, including 0.
     */
    private int top = -1;
    private boolean distinct;
    private boolean shouldSelectPK;

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public String getFilters() {
        return filters;
    }

    public String getGroupBys() {
        return groupBys;
    }

    public String getHaving() {
        return having;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public boolean isShouldSelectPK() {
        return shouldSelectPK;
    }

    public int getTop() {
        return top;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public void setGroupBys(String groupBys) {
        this.groupBys = groupBys;
    }

    public void setHaving(String having) {
        this.having = having;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
    
    public void setTop(int top) {
        this.top = top;
    }

    public void setShouldSelectPK(boolean shouldSelectPK) {
        this.shouldSelectPK = shouldSelectPK;
    }

    /**
     * Clauses are joined with CRLF line breaks, a null select list prints [DEFAULT], and
     * entityName is appended even when null; top 10, distinct, fields a,b and entity e give SELECT
     * TOP 10 DISTINCT a,b, a CRLF, then FROM e.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("SELECT");
        if(top >= 0) {
            sb.append(" TOP " + top);  
        }
        if(distinct) {
            sb.append(" DISTINCT");
        }
        if(selectFields != null) {
            sb.append(' ').append(selectFields);
        }else {
            sb.append(" [DEFAULT]");
        }
        
        sb.append("\r\nFROM ");
        sb.append(entityName);
        
        if(filters != null) {
            sb.append("\r\nWHERE ");
            sb.append(filters);
        }
        if(groupBys != null) {
            sb.append("\r\nGROUP BY ");
            sb.append(groupBys);
        }
        if(having != null) {
            sb.append("\r\nHAVING ");
            sb.append(having);
        }
        if(orderBys != null) {
            sb.append("\r\nORDER BY ");
            sb.append(orderBys);
        }
        
        return sb.toString();
    }
}
