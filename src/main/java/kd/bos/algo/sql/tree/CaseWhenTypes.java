/*
 * Works out the result type of a CASE expression from the types of its branch results.
 * guessDataType collects one type per when clause plus the else branch, and guessTypes merges
 * them. A single concrete type is kept, nulls and AnyType are set aside, and mixed numeric types
 * widen to LongType or BigDecimalType. Any other mix is rejected with an error that includes the
 * expression's SQL.
 */
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.HashSet;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.FractionalType;
import kd.bos.algo.datatype.IntegralType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.NumericType;

public class CaseWhenTypes {

	public static DataType guessDataType(Expr caseWhenExpr, CaseWhenClause[] clauses, boolean hasElse) {
		// The else type goes in the last slot and is read from the last child of the CASE node.
		DataType[] types = new DataType[clauses.length + (hasElse ? 1 : 0)];
		for (int i = 0; i < clauses.length; i++) {
			types[i] = clauses[i].getResultExpr().getDataType();
		}
		if (hasElse) {
			Expr elseExpr = caseWhenExpr.getChild(caseWhenExpr.getChildrenCount() - 1);
			types[types.length - 1] = elseExpr.getDataType();
		}
		return guessTypes(caseWhenExpr, types);
	}
	private static DataType guessTypes(Expr caseWhenExpr, DataType[] types) {
		boolean hasIntegral = false;
		boolean hasFractionalType = false;
		boolean hasNotNumber = false;
		HashSet<DataType> set = new HashSet<>();
		HashSet<DataType> anySet = new HashSet<>();
		for (int i = 0; i < types.length; i++) {
			DataType type = types[i];
			if (type == AnyType.instance) {
				anySet.add(type);
			} else {
				if (type != DataType.NullType) {
					set.add(type);
				}
				if (!(type instanceof NumericType) && !(type instanceof AnyType) && !(type instanceof NullType)) {
					hasNotNumber = true;
				}
				if (type instanceof IntegralType) {
					hasIntegral = true;
				}
				if (type instanceof FractionalType) {
					hasFractionalType = true;
				}
			}
		}
		// The result is AnyType only when every branch is AnyType; one AnyType plus one null falls
		// through to NullType below.
		if (anySet.size() == types.length) {
			return AnyType.instance;
		} else if (set.isEmpty()) {
			return DataType.NullType;
		} else if (set.size() == 1) {
			for (int i = 0; i < types.length; i++) {
				if (!(types[i] instanceof NullType) && types[i] != AnyType.instance) {
					return types[i];
				}
			}
		}
		// Reached with two or more distinct types: an integral type and a fractional type give
		// BigDecimalType, two integral types give LongType, and any non-numeric type among them
		// throws.
		if (hasNotNumber) {
			throw new AlgoException("Case when only support same datatypes, but " + Arrays.toString(types)
					+ " found, you can use cast(expr as datatype) to cast the same types.\r\n" + caseWhenExpr.sql());
		} else if (hasFractionalType) {
			return DataType.BigDecimalType;
		} else if (hasIntegral) {
			return DataType.LongType;
		} else {
			throw new AlgoException("Can't guess dataType for: " + caseWhenExpr.sql());
		}
	}
}
