/*
 * Holds a possibly dotted column reference as parsed, such as t.name, and replaces itself with a
 * bound node once a schema is known. The name parts and the joined full name are kept in step by
 * the constructors and by addName. Resolution asks the schema for a column or table first and, for
 * a one-part name, falls back to a keyword. Callers can also check a parameter map, or a second
 * schema, before the schema lookup. The node cannot be compiled; it must be resolved first.
 */
package kd.bos.algo.sql.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.bind.ParamRef;
import kd.bos.algo.sql.tree.bind.RelationRef;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class UnresolvedAttribute extends Attribute implements Unresolved {

    private List<String> nameParts = new ArrayList<String>(2);
    /**
     * The parts joined with dots, e.g. ["t","name"] gives "t.name"; it is the SQL text, the
     * parameter key and the name given to a ColumnRef.
     */
    private String fullName;

    public UnresolvedAttribute(Optional<NodeLocation> location, String... nameParts) {
        super(location);

        for (String name : nameParts) {
            this.nameParts.add(name);
        }
        this.fullName = String.join(".", nameParts);
    }

    public UnresolvedAttribute(Optional<NodeLocation> location, List<String> nameParts) {
        super(location);

        // The list is stored as given, so a later addName call also appends to the caller's list.
        this.nameParts = nameParts;
        this.fullName = String.join(".", nameParts);
    }

    public List<String> getNameParts() {
        // Returns a new list so callers cannot change this node's parts.
        return new ArrayList<String>(nameParts);
    }

    @Override
    public String sql() {
        return fullName;
    }

    public void addName(String name) {
        nameParts.add(name);
        // Keeps fullName matching the parts: adding "id" to "t.name" gives "t.name.id".
        fullName = fullName + "." + name;
    }

    public UnresolvedAttribute copy() {
        // Builds a fresh list because the list constructor keeps the one it receives; without it
        // the copy and the original would share parts.
        List<String> copyNameParts = new ArrayList<String>(nameParts.size());
        copyNameParts.addAll(nameParts);
        return new UnresolvedAttribute(this.getLocation(), copyNameParts);
    }

    @Override
    public DataType getDataType() {
        return DataType.UnknownType;
    }

    @Override
    public Expr resolve(Schema schema) {
    	return resolve0(schema, true);
    }
    
    /**
     * With exception set to false, an unknown name yields null instead of throwing, so the
     * two-schema resolve can try another schema.
     */
    private Expr resolve0(Schema schema, boolean exception) {
        Object resolved = schema.getColumn(nameParts.toArray(new String[nameParts.size()]));

        if (resolved == null && nameParts.size() == 1) {
            // a single unknown name may still be a keyword
            resolved = Keyword.of(nameParts.get(0));
            if (resolved != null) {
                return (Expr) resolved;
            }
        }

        if (resolved == null) {
        	if(exception) {
        		throw new AlgoException("Illegal field:" + sql());
        	} else {
        		return null;
        	}
        }

        // A column becomes a ColumnRef carrying the full dotted name; a table becomes a
        // RelationRef.
        if (resolved instanceof Column) {
            return new ColumnRef(getLocation(), (Column) resolved, fullName);
        }

        if (resolved instanceof kd.bos.algo.sql.schema.Table) {
            return new RelationRef(getLocation(), (kd.bos.algo.sql.schema.Table) resolved);
        }

        return null;
    }

    public Expr resolve(Schema schema, Map<String, Object> params) {
        // A parameter whose key equals the full dotted name takes precedence over any column of
        // that name.
        if (params != null && params.containsKey(fullName)) {
            return new ParamRef(this.getLocation(), fullName, params.get(fullName));
        }

        return resolve(schema);
    }

	/**
	 * The first schema is searched before the second, so a name found in both binds to the first;
	 * only a name found in neither throws.
	 */
	public Expr resolve(Schema schema, Schema right, boolean checkAmbiguous) {
		Expr leftExpr = resolve0(schema, false);
		
		if(leftExpr != null) return leftExpr;
		
		Expr rightExpr = resolve0(right, false);
		
		if(leftExpr == null && rightExpr == null) {
			throw new AlgoException("Illegal field: " + fullName);
		}
		
		return (leftExpr != null) ? leftExpr : rightExpr;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitUnresolvedAttribute(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		throw new AlgoException("Don't call me.");
	}
}
