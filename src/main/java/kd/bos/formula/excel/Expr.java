package kd.bos.formula.excel;

/*
 * The formula engine's parsed expression: a call of one function on named
 * arguments, the only form the DataSet engine (FormulaCalc) writes.
 */
public class Expr {
	private final String funName;
	private final String[] argNames;

	public Expr(String funName, String[] argNames) {
		this.funName = funName;
		this.argNames = argNames;
	}

	public String getFunName() {
		return funName;
	}

	public String[] getArgNames() {
		return argNames;
	}
}
