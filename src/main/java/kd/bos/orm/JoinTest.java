/*
 * Runs a manual check of a joined query: it loads the gl_balance and ai_vchtemplate entity types,
 * links period to ai_vchtemplate.id through a join filter with two parameters, fetches at most 10
 * rows and dumps them, printing any exception instead of rethrowing it.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

public class JoinTest {
    public static void test() {
        try {
            ORM orm = ORM.create();
            orm.getDataEntityType("gl_balance");
            orm.getDataEntityType("ai_vchtemplate");
            System.out.println("43");
            QFilter filter = new QFilter("id", "=", 0);
            QFilter joinFilter = QFilter.join("period", "ai_vchtemplate.id",
                                              QFilter.of("ai_vchtemplate.enable=? and ai_vchtemplate.id>?", 2018, 0));
            // try-with-resources closes the DataSet even when dumping the rows fails.
            try (DataSet ds = orm.queryDataSet("", "gl_balance", "id,period.number", new QFilter[] { joinFilter, filter }, null, 10)) {
                ORMUtil.dumpDataSet(ds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println();
    }
}
