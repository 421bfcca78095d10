/*
 * Parses expression strings with SqlParser and resolves them against row metadata registered as a
 * table in a schema. The constructors build either one schema named "default", optionally with
 * parameters, or two schemas named "left" and "right" for expressions over two inputs. parse
 * combines parsing and resolution, while parseWithoutResolve and resolve run the two steps
 * separately. transformAlias turns expressions into Alias nodes. The array overloads apply the
 * single-element form to each entry and keep the input order.
 */
package kd.bos.algo.dataset;

import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.schema.DataSetTable;
import kd.bos.algo.dataset.schema.RegisterSchema;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.resolve.ColumnAliasTransformer;
import kd.bos.algo.sql.resolve.InputTypeChecker;
import kd.bos.algo.sql.resolve.RuleTraverResolver;
import kd.bos.algo.sql.resolve.SchemaTraverResolver;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;

public class ExprParser {

    private SqlParser parser = new SqlParser();
    /**
     * Built once in the constructor and reused by every resolve call on this instance.
     */
    SchemaTraverResolver schemaResolver;

    public ExprParser(RowMeta rowMeta) {
        RegisterSchema schema = new RegisterSchema();
        schema.registerRelation(new DataSetTable(schema, rowMeta, "default"));
        schemaResolver = new SchemaTraverResolver(schema, null);
    }
    
    public ExprParser(RowMeta rowMeta, Map<String, Object> params) {
        RegisterSchema schema = new RegisterSchema();
        schema.registerRelation(new DataSetTable(schema, rowMeta, "default"));
        // The params map is handed to the resolver as is; the single-argument constructor passes
        // null instead.
        schemaResolver = new SchemaTraverResolver(schema, params);
    }
    
    public ExprParser(RowMeta leftRowMeta, RowMeta rightRowMeta, boolean rightFirst) {
        RegisterSchema leftSchema = new RegisterSchema();
        leftSchema.registerRelation(new DataSetTable(leftSchema, leftRowMeta, "left"));
        
        RegisterSchema rightSchema = new RegisterSchema();
        rightSchema.registerRelation(new DataSetTable(rightSchema, rightRowMeta, "right"));
        
        // rightFirst only swaps the order in which the two schemas are passed to the resolver.
        if(rightFirst)
            schemaResolver = new SchemaTraverResolver(rightSchema, leftSchema, false);
        else
            schemaResolver = new SchemaTraverResolver(leftSchema, rightSchema, false);
    }
    
    public Expr parseWithoutResolve(String expr) {
        return parser.parseExpr(expr);
    }
    
    public Expr[] parseWithoutResolve(String[] exprs) {
    	Expr[] result = new Expr[exprs.length];
    	for(int i = 0; i < result.length; i++)
    		result[i] = parseWithoutResolve(exprs[i]);
        return result;
    }
    
    /**
     * An AlgoException from parsing or resolution propagates unchanged; any other Throwable,
     * including Errors, is wrapped with the expression text in the message.
     */
    public Expr parse(String expr) {
    	try { 
    		Expr ex = parser.parseExpr(expr);
    		return resolve(ex);
    	} catch (AlgoException e) {
    		throw e;
    	} catch (Throwable e) {
    		throw new AlgoException("parse expr error: " + expr, e);
    	}
    }
    
    /**
     * Stops at the first element that fails, because parse throws, and the partly filled result is
     * discarded.
     */
    public Expr[] parse(String[] exprs) {
        Expr[] result = new Expr[exprs.length];
        for(int i = 0; i < result.length; i++)
            result[i] = parse(exprs[i]);
        return result;
    }
    
    /**
     * The schema resolver, the rule resolver and the input type checker are handed to Expr.resolve
     * in that order.
     */
    public Expr resolve(Expr ex) {
        return ex.resolve(schemaResolver, RuleTraverResolver.instance, InputTypeChecker.instance);
    }
    
    public Expr[] resolve(Expr[] exprs) {
        Expr[] result = new Expr[exprs.length];
        for(int i = 0; i < result.length; i++)
            result[i] = resolve(exprs[i]);
        return result;
    }
    
    /**
     * The cast requires ColumnAliasTransformer to produce an Alias for this expression; any other
     * result raises ClassCastException.
     */
    public Alias transformAlias(Expr expr) {
    	return (Alias) expr.resolve(ColumnAliasTransformer.instance);
    }
    
    public Alias[] transformAlias(Expr[] exprs) {
    	Alias[] result = new Alias[exprs.length];
        for(int i = 0; i < result.length; i++)
            result[i] = transformAlias(exprs[i]);
        return result;
    }
}
