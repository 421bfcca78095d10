/*
 * Visitor over statement and relation nodes with the same fallback chaining as the expression
 * visitor: each default calls the method for the node's broader category until visitNode, which
 * returns null. A query goes through visitStatement, while tables, set operations and query
 * specifications pass through visitQueryBody and then visitRelation.
 */
package kd.bos.algo.sql.tree;

public interface AstStatementVisitor<R, C> {
    /**
     * Root of every chain; an unhandled node yields null unless this is overridden.
     */
    default R visitNode(Node node, C context) {
        return null;
    }
    default R visitRelation(Relation relation, C context) {
        return visitNode(relation, context);
    }
    default R visitAliasedRelation(AliasedRelation aliasedRelation, C context) {
        return visitRelation(aliasedRelation, context);
    }
    default R visitJoin(Join join, C context) {
        return visitRelation(join, context);
    }
    default R visitQueryBody(QueryBody queryBody, C context) {
        return visitRelation(queryBody, context);
    }
    /**
     * A table is a query body, so a visitQueryBody override also sees tables and unions.
     */
    default R visitTable(Table table, C context) {
        return visitQueryBody(table, context);
    }
    default R visitSetOperation(SetOperation setOperation, C context) {
        return visitQueryBody(setOperation, context);
    }
    default R visitUnion(Union union, C context) {
        return visitSetOperation(union, context);
    }
    /**
     * Select, grouping, ordering and select items are plain nodes, not relations, so they skip
     * visitRelation.
     */
    default R visitSelect(Select select, C context) {
        return visitNode(select, context);
    }
    default R visitGroupingElement(GroupingElement groupingElement, C context) {
        return visitNode(groupingElement, context);
    }
    default R visitGroupBy(GroupBy groupBy, C context) {
        return visitNode(groupBy, context);
    }
    default R visitQuerySpecification(QuerySpecification querySpecification, C context) {
        return visitQueryBody(querySpecification, context);
    }
    default R visitSimpleGroupBy(SimpleGroupBy simpleGroupBy, C context) {
        return visitNode(simpleGroupBy, context);
    }
    default R visitSelectItem(SelectItem selectItem, C context) {
        return visitNode(selectItem, context);
    }
    /**
     * Single columns and all-columns items share visitSelectItem before visitNode.
     */
    default R visitSingleColumn(SingleColumn singleColumn, C context) {
        return visitSelectItem(singleColumn, context);
    }
    default R visitAllColumns(AllColumns allColumns, C context) {
        return visitSelectItem(allColumns, context);
    }
    default R visitSortItem(SortItem sortItem, C context) {
        return visitNode(sortItem, context);
    }

    default R visitOrderBy(OrderBy orderBy, C context) {
        return visitNode(orderBy, context);
    }

    default R visitStatement(Statement statement, C context) {
        return visitNode(statement, context);
    }

    default R visitQuery(Query query, C context) {
        return visitStatement(query, context);
    }

}
