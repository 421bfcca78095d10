/*
 * Checks query text handling without a database. QFilter chains are checked through toString, and
 * so are the rules that reject a bad operator or the wrong number of parameters. QParser splits
 * OQL into clauses and reports errors by position, while WhereQFilters and SelectFields turn where
 * and select text into filters and property fields. Each test builds its own objects, so no state
 * is shared between them.
 */
package kd.bos.orm.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.query.oql.q.parser.QParseException;
import kd.bos.orm.query.oql.q.parser.QParser;

/**
 * D9: QFilter chains and their text; OQL split into clauses by the Q grammar; where and select
 * clauses read by the g parser.
 */
public class QFilterOqlTest {

    @Test
    public void filterChainsNestInOrder() {
        // and then or nests from the left: the and pair is wrapped first, then the or wraps that
        // pair.
        QFilter f = new QFilter("a", "=", 1).and(new QFilter("b", ">", 2)).or(new QFilter("name", "like", "x%"));
        assertEquals("((a = 1 AND b > 2) OR name like 'x%')", f.toString());
        // The repeated 2 in the IN values appears once in the text: {1, 2, 2} gives "(1,2)".
        assertEquals("(c is null AND d in (1,2))", QFilter.isNull("c").and("d", "in", new Object[] { 1, 2, 2 }).toString());
    }

    @Test
    public void filterRulesRejectBadInput() {
        try {
            new QFilter("a", "=>", 1);
            fail("bad compare operator accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("=>"));
        }
        try {
            // The text has one ? but two values are given. The exception message must quote the
            // filter text.
            QFilter.of("a = ?", 1, 2);
            fail("parameter count not checked");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("a = ?"));
        }
    }

    @Test
    public void oqlSplitsIntoClauses() {
        // Tokens are rejoined with single spaces, so "count(id)" comes back as "count ( id )" and
        // commas get spaces around them. The quoted literal 'a b%' is kept as written.
        QInfo info = QParser.parse("select top 10 distinct id, name, entry.qty as q from t_ormtest_bill where id > ? and name like 'a b%'"
                + " group by name having count(id) > 1 order by name desc, id");
        assertEquals(10, info.getTop());
        assertTrue(info.isDistinct());
        assertEquals("id , name , entry.qty as q", info.getSelectFields());
        assertEquals("t_ormtest_bill", info.getEntityName());
        assertEquals("id > ? and name like 'a b%'", info.getFilters());
        assertEquals("name", info.getGroupBys());
        assertEquals("count ( id ) > 1", info.getHaving());
        assertEquals("name desc , id", info.getOrderBys());

        // With no top the value is -1, with no where the filters are null, and an empty select
        // list prints as [DEFAULT] on a line ended by CRLF.
        QInfo plain = QParser.parse("SELECT FROM bd_material");
        assertEquals(-1, plain.getTop());
        assertFalse(plain.isDistinct());
        assertNull(plain.getFilters());
        assertEquals("SELECT [DEFAULT]\r\nFROM bd_material", plain.toString());
    }

    @Test
    public void badOqlThrowsWithPosition() {
        // The three inputs are a misspelled keyword, a missing entity name and an empty where
        // clause.
        for (String oql : new String[] { "selec id from t", "select id from", "select id from t where" }) {
            try {
                QParser.parse(oql);
                fail("accepted: " + oql);
            } catch (QParseException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("OQL parse error at line 1:"));
            }
        }
    }

    @Test
    public void whereClauseTakesParametersInOrder() {
        WhereQFilters w = WhereQFilters.parseFrom("a = ? and (b >= 2 or c not like 'x%') and d not in (?) and e is null");
        // The two ? placeholders are bound in order: 5 to a and 7 to the not in list. The literals
        // 2 and 'x%' use no parameters, so usedParamCount is 2.
        QFilter f = w.createQFilter(new Object[] { 5, 7 });
        assertEquals(2, w.usedParamCount());
        // Each and wraps everything to its left, so the expected text nests three levels deep.
        // Comparisons written with literal values print with the spacing shown.
        assertEquals("(((a = 5 AND (b >=2 OR c not like'x%')) AND d not in (7)) AND e is null)", f.toString());
        assertFalse(f.isExpressValue());
        // The first nest returned by getNests(false) is the b >= 2 filter. Its value was written
        // in the text, while the top filter's value 5 came from a parameter.
        QFilter literal = f.getNests(false).get(0).getFilter();
        assertEquals("b", literal.getProperty());
        assertTrue(literal.isExpressValue());
    }

    @Test
    public void selectClauseGivesFieldsAndAliases() {
        // Plain paths are prefixed with the entity name and aliased by their path unless "as"
        // gives an alias. The sum expression keeps its own text.
        List<PropertyField> fields = SelectFields.parseFrom("id, name as n, group.number, sum(entry.qty) as total").createPropertyFields("bill");
        assertEquals("[bill.id \"id\", bill.name \"n\", bill.group.number \"group.number\", sum(entry.qty) \"total\"]", fields.toString());
        // The full object name drops the last segment of the path: bill.group.number gives
        // bill.group.
        assertEquals("bill.group", fields.get(2).getFullObjectName());
        // a simple CASE keeps a space between CASE and its operand
        PropertyField k = SelectFields.parseFrom("case qty when 1 then 10 else 20 end as k").createPropertyFields("bill").get(0);
        // CASE keywords come back upper case, and the operand qty stays separated by a space.
        assertEquals("CASE qty WHEN 1 THEN 10 ELSE 20 END", k.getPropertySegExpress().toString());
        try {
            // "ID" clashes with the alias "id" of the first field, so alias comparison ignores
            // case.
            SelectFields.parseFrom("id, name as ID").createPropertyFields("bill");
            fail("duplicate alias accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("duplicate"));
        }
    }
}
