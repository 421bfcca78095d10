/*
 * Builds a QueryJoinParameter that left-joins main entity A to B and C on matching ids with one
 * extra condition each, sets top, select, filter and order-by, then calls queryJoinDataSet.
 */
package kd.bos.orm;

import kd.bos.orm.query.QFilter;

public class QueryJoinSampleCode {

	public static void main(String[] args) {
		QueryJoinParameter qp = new QueryJoinParameter("A");
		QueryJoinParameter.QueryJoin B = new QueryJoinParameter.QueryJoin("B").on("B.orgId=A.orgId").and("B.xxx=?");
		qp.addJoinQuery(B);
		QueryJoinParameter.QueryJoin C = new QueryJoinParameter.QueryJoin("C").on("C.userId=A.userId").and("C.xxx=?");
		qp.addJoinQuery(C);
		qp.top(100).select("...").filter(new QFilter[0]).orderBy("...");
		ORM.create().queryJoinDataSet("algoKey", qp);
	}

}
