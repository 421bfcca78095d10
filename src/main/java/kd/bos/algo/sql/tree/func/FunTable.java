/*
 * Declares adding a function definition and looking one up by name.
 */
package kd.bos.algo.sql.tree.func;

/**
 * FunTable. <br>
 */
public interface FunTable {
	void add(FuncDef funcDef);
	void get(String name);
}
