/*
 * Parses whole statements and a bare sort list with one shared SqlParser and checks the tree the
 * grammar builds. The trees cover select items with aliases, a left join whose sides keep their
 * qualified name and alias, the optional where, group by and having clauses, the ordering of each
 * sort item, and a two-branch union.
 */
package kd.bos.algo.sql.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kd.bos.algo.sql.tree.AliasedRelation;
import kd.bos.algo.sql.tree.Join;
import kd.bos.algo.sql.tree.Query;
import kd.bos.algo.sql.tree.QuerySpecification;
import kd.bos.algo.sql.tree.SingleColumn;
import kd.bos.algo.sql.tree.SortItem;
import kd.bos.algo.sql.tree.Table;
import kd.bos.algo.sql.tree.Union;

import org.junit.Test;

/**
 * Statements through the grammar: ASTBuilder reads the ordering, set-operation and join tokens by
 * number.
 */
public class SqlParserTest {
	private final SqlParser parser = new SqlParser();

	@Test
	public void querySpecification() {
		Query query = (Query) parser.parseStatement("SELECT a x, b FROM db.t1 LEFT JOIN t2 u ON t1.id = u.id "
				+ "WHERE a > 1 GROUP BY a HAVING b < 2 ORDER BY a DESC, b");
		QuerySpecification spec = (QuerySpecification) query.getQueryBody();
		assertEquals("x", ((SingleColumn) spec.getSelect().getSelectItems().get(0)).getAlias().get());
		Join join = (Join) spec.getFrom().get();
		assertEquals(Join.Type.LEFT, join.getType());
		// The qualified name db.t1 keeps its parts in order, so the list prints as [db, t1].
		assertEquals("[db, t1]", ((Table) join.getLeft()).getName().getParts().toString());
		assertEquals("u", ((AliasedRelation) join.getRight()).getAlias());
		assertTrue(spec.getWhere().isPresent() && spec.getGroupBy().isPresent() && spec.getHaving().isPresent());
		assertEquals(SortItem.Ordering.DESCENDING, spec.getOrderBy().get().getSortItems().get(0).getOrdering());
		// b has no ordering keyword, so its ordering is ascending.
		assertEquals(SortItem.Ordering.ASCENDING, spec.getOrderBy().get().getSortItems().get(1).getOrdering());
	}

	@Test
	public void unionAndSortList() {
		Union union = (Union) ((Query) parser.parseStatement("select a from t union select b from u")).getQueryBody();
		assertEquals(2, union.getRelations().size());
		// sql() spells out every ordering, ASC for the bare a and DESC for b, and joins the items
		// with a comma and no space.
		assertEquals("a ASC,b DESC", parser.parseSortList("a, b desc").sql());
	}
}
