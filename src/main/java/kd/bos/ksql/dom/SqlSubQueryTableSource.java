package kd.bos.ksql.dom;

/**
 * (select ...) alias in a FROM clause.
 */
public class SqlSubQueryTableSource extends SqlTableSourceBase {
    public SqlSelectBase subQuery;
    public SqlSubQueryTableSource(SqlSelectBase subQuery, String alias) {
    this.subQuery = subQuery;
    this.alias = alias;
    }
}
