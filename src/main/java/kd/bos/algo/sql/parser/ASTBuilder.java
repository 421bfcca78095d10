/*
 * Turns a parse tree from the generated G grammar into query tree nodes (Query,
 * QuerySpecification, Relation and Expr subclasses) by visiting rule contexts and returning each
 * built node as an Object that the caller casts. Statement rules visit their query term, select
 * list, from clause, filters and grouping, and those rules call down into expression rules. Many
 * overrides just defer to the base visitor, and the overridden visitChildren returns only the
 * first child's result, so wrapper rules yield their inner node unchanged. The only mutable state
 * is the parameter counter, so one instance numbers question-mark parameters in visit order across
 * everything it visits.
 */
package kd.bos.algo.sql.parser;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.g.GBaseVisitor;
import kd.bos.algo.sql.g.GParser;
import kd.bos.algo.sql.g.GParser.*;
import kd.bos.algo.sql.tree.Add;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.AliasedRelation;
import kd.bos.algo.sql.tree.AllColumns;
import kd.bos.algo.sql.tree.And;
import kd.bos.algo.sql.tree.CaseWhenClause;
import kd.bos.algo.sql.tree.CaseWhenSearch;
import kd.bos.algo.sql.tree.CaseWhenSimple;
import kd.bos.algo.sql.tree.Cast;
import kd.bos.algo.sql.tree.Divide;
import kd.bos.algo.sql.tree.Equal;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.GT;
import kd.bos.algo.sql.tree.GTE;
import kd.bos.algo.sql.tree.GroupBy;
import kd.bos.algo.sql.tree.In;
import kd.bos.algo.sql.tree.IsNotNull;
import kd.bos.algo.sql.tree.IsNull;
import kd.bos.algo.sql.tree.Join;
import kd.bos.algo.sql.tree.JoinCriteria;
import kd.bos.algo.sql.tree.JoinOn;
import kd.bos.algo.sql.tree.LT;
import kd.bos.algo.sql.tree.LTE;
import kd.bos.algo.sql.tree.Like;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Multiply;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.Not;
import kd.bos.algo.sql.tree.NotEqual;
import kd.bos.algo.sql.tree.Or;
import kd.bos.algo.sql.tree.OrderBy;
import kd.bos.algo.sql.tree.Parameter;
import kd.bos.algo.sql.tree.QualifiedName;
import kd.bos.algo.sql.tree.Query;
import kd.bos.algo.sql.tree.QueryBody;
import kd.bos.algo.sql.tree.QuerySpecification;
import kd.bos.algo.sql.tree.Relation;
import kd.bos.algo.sql.tree.Remainder;
import kd.bos.algo.sql.tree.Select;
import kd.bos.algo.sql.tree.SelectItem;
import kd.bos.algo.sql.tree.SimpleGroupBy;
import kd.bos.algo.sql.tree.SingleColumn;
import kd.bos.algo.sql.tree.SortDirect;
import kd.bos.algo.sql.tree.SortItem;
import kd.bos.algo.sql.tree.SortOrder;
import kd.bos.algo.sql.tree.StringAdd;
import kd.bos.algo.sql.tree.Substract;
import kd.bos.algo.sql.tree.Table;
import kd.bos.algo.sql.tree.UnaryMinus;
import kd.bos.algo.sql.tree.Union;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedExtractValue;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.algo.sql.tree.UnresolvedStar;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Visitor whose results are untyped; each caller casts to the node type it expects, so a rule that
 * returns the wrong kind of node fails with ClassCastException at the cast, not inside the visit.
 */
public class ASTBuilder extends GBaseVisitor<Object>{
	/**
	 * Zero-based index of the next question-mark parameter. visitQuestion hands out the current
	 * value and then increments it, so in "a = ? and b = ?" the first gets 0 and the second 1;
	 * nothing shown resets it.
	 */
	private int parameterPosition;

	 /**
	  * All three overloads end in the Token version, and a rule context is located by its start
	  * token; each one rejects null with a NullPointerException carrying the given message.
	  */
	 public static Optional<NodeLocation> getLocation(TerminalNode terminalNode)
	    {
	        Objects.requireNonNull(terminalNode, "terminalNode is null");
	        return getLocation(terminalNode.getSymbol());
	    }

	    public static Optional<NodeLocation> getLocation(ParserRuleContext parserRuleContext)
	    {
	        Objects.requireNonNull(parserRuleContext, "parserRuleContext is null");
	        return getLocation(parserRuleContext.getStart());
	    }

	    public static Optional<NodeLocation> getLocation(Token token)
	    {
	        Objects.requireNonNull(token, "token is null");
	        // ANTLR reports lines from 1 and character positions from 0, so this Optional is never
	        // empty; visitSelect depends on that when it calls get().
	        return Optional.of(new NodeLocation(token.getLine(), token.getCharPositionInLine()));
	    }
	    
		/**
		 * Builds the inner expression by handing the expression child to visitExpression, which
		 * yields that child's node via visitChildren, and wraps it in an Alias only when an
		 * identifier follows; visitSelect later unwraps the Alias into a SingleColumn.
		 */
		@Override
		public Expr visitNamedExpression(NamedExpressionContext ctx) {
			Expr e = (Expr)visitExpression(ctx.expression());
			if(ctx.identifier() != null) {
				return new Alias(getLocation(ctx), e,ctx.identifier().getText());
			}else {
				return e;
			}
		}

		@Override
		public Object visitQuery(QueryContext ctx) {
			// The queryNoWith child must produce a QueryBody, such as the QuerySpecification or
			// Union built below.
			QueryBody body = (QueryBody)visit(ctx.queryNoWith());
			return new Query(getLocation(ctx) , body);
		}

		
		private static Optional<String> getTextIfPresent(Token token)
	    {
	        // Gives an empty Optional for a null token instead of throwing.
	        return Optional.ofNullable(token).map(Token::getText);
	    }
		
		/**
		 * An absent optional clause gives an empty Optional; a visit that returns null also gives
		 * empty, because Optional.map drops null results.
		 */
		private <T> Optional<T> visitIfPresent(ParserRuleContext context, Class<T> clazz)
	    {
	        return Optional.ofNullable(context).map(this::visit).map(clazz::cast);
	    }
		 /**
		  * Visits each context in list order and casts every result, so the returned list lines up
		  * with the input.
		  */
		 private <T> List<T> visit(List<? extends ParserRuleContext> contexts, Class<T> clazz)
		    {
		        return contexts.stream()
		                .map(this::visit)
		                .map(clazz::cast)
		                .collect(Collectors.toList());
		    }

		/**
		 * Builds the ORDER BY part from queryOrganization and, for a plain select, rebuilds the
		 * QuerySpecification with every other part copied and that OrderBy added. For any other
		 * body, such as a Union, the body is returned as is and the sort items built here are not
		 * part of the result.
		 */
		@Override
		public Object visitSingleInsertQuery(SingleInsertQueryContext ctx) {
			QueryBody queryBody = (QueryBody)visit(ctx.queryTerm());
			Optional<OrderBy> orderBy = Optional.empty();
			// An empty order list leaves orderBy empty, so a query without ORDER BY keeps
			// Optional.empty().
			if(!ctx.queryOrganization().order.isEmpty()) {
				// Uses visitSortItem2, which yields SortItem objects, rather than the visitor's
				// visitSortItem, which yields SortOrder.
				List<SortItem> sortList = ctx.queryOrganization().order.stream().map(this::visitSortItem2).collect(Collectors.toList());
				orderBy = Optional.of(new OrderBy(getLocation(ctx.queryOrganization()), sortList));
			}
			if(queryBody instanceof QuerySpecification) {
				QuerySpecification spec = (QuerySpecification)queryBody;
				return new QuerySpecification(spec.getLocation(),spec.getSelect(),spec.getFrom(),spec.getWhere(),spec.getGroupBy(),spec.getHaving(),orderBy,Optional.empty());
			}else { // set operation
				return queryBody;
			}
		}

		@Override
		public Object visitQueryOrganization(QueryOrganizationContext ctx) {
			// Returns null because visitSingleInsertQuery reads this context's fields directly and
			// never visits it.
			return null;
		}

		@Override
		public Object visitQueryTermDefault(QueryTermDefaultContext ctx) {
			return super.visitQueryTermDefault(ctx);
		}

		/**
		 * Both sides must produce QueryBody nodes. The result is a two-input Union located at the
		 * UNION token, and distinct is true only when the quantifier contains DISTINCT.
		 */
		@Override
		public Object visitSetOperation(SetOperationContext ctx) {
			Relation left = (QueryBody)visit(ctx.left);
			Relation right = (QueryBody)visit(ctx.right);
			boolean distinct = ctx.setQuantifier() != null && ctx.setQuantifier().DISTINCT() != null;
			// The cases here and in the other switches are token types of the generated parser.
			switch (ctx.operator.getType()) {
	        case GParser.UNION:
	            return new Union(getLocation(ctx.UNION()), ImmutableList.of(left, right), distinct);
			default:
				throw new IllegalArgumentException("Unsupported set operation: " + ctx.operator.getText());
			}
		}

		@Override
		public Object visitQueryPrimaryDefault(QueryPrimaryDefaultContext ctx) {
			return super.visitQueryPrimaryDefault(ctx);
		}

		@Override
		public Object visitSubquery(SubqueryContext ctx) {
			return super.visitSubquery(ctx);
		}

		@Override
		public Object visitSortItem(SortItemContext ctx) {
			// No DESC token means ascending, so both "x" and "x asc" give ASC.
			SortDirect direct = ctx.DESC() != null? SortDirect.DESC : SortDirect.ASC;
			// Builds the SortOrder form reached through normal visitor dispatch;
			// visitSingleInsertQuery uses visitSortItem2 for ORDER BY instead.
			return new SortOrder(getLocation(ctx),expression(ctx.expression()),direct);
		
		}

		/**
		 * With no ordering token the item defaults to ASCENDING; when a token is present
		 * getOrderingType maps it and throws on anything but ASC or DESC.
		 */
		private SortItem visitSortItem2(SortItemContext ctx)
	    {
	        return new SortItem(
	                getLocation(ctx),
	                (Expr) visit(ctx.expression()),
	                Optional.ofNullable(ctx.ordering)
	                        .map(ASTBuilder::getOrderingType)
	                        .orElse(SortItem.Ordering.ASCENDING));
	    }
		/**
		 * Only ASC and DESC are accepted. Any other ordering token throws.
		 */
		private static SortItem.Ordering getOrderingType(Token token)
	    {
	        switch (token.getType()) {
	            case GParser.ASC:
	                return SortItem.Ordering.ASCENDING;
	            case GParser.DESC:
	                return SortItem.Ordering.DESCENDING;
	            default:
	                throw new IllegalArgumentException("Unsupported ordering: " + token.getText());
	        }
	    }
		/**
		 * A missing quantifier and a quantifier without DISTINCT both count as not distinct.
		 */
		private static boolean isDistinct(SetQuantifierContext setQuantifier)
	    {
	        return setQuantifier != null && setQuantifier.DISTINCT() != null;
	    }
		/**
		 * Builds one select block. Several comma-separated FROM relations are folded left into
		 * IMPLICIT joins without criteria, so "from a, b, c" becomes Join(Join(a, b), c); the
		 * order and last slots stay empty until visitSingleInsertQuery fills in the ORDER BY.
		 */
		@Override
		public Object visitQuerySpecification(QuerySpecificationContext ctx) {
			Optional<Relation> from = Optional.empty();

            List<SelectItem> selectItems = visitSelect(ctx.namedExpressionSeq());

            // The relations come back from visitFromClause in source order, which fixes the
            // nesting of the folded joins.
            List<Relation> relations = (List)visitFromClause(ctx.fromClause());
            if (!relations.isEmpty()) {
                Iterator<Relation> iterator = relations.iterator();
                Relation relation = iterator.next();
                while (iterator.hasNext()) {
                	// Each folded join takes the location of the whole specification, not of the
                	// relation it adds.
                	relation = new Join(getLocation(ctx), Join.Type.IMPLICIT, relation, iterator.next(), Optional.empty());
                }

                from = Optional.of(relation);
            }

            return new QuerySpecification(
            		getLocation(ctx),
            		new Select(getLocation(ctx.SELECT()), isDistinct(ctx.setQuantifier()), selectItems),
                    from,
                    visitIfPresent(ctx.where, Expr.class),
                    visitIfPresent(ctx.aggregation(), GroupBy.class),
                    visitIfPresent(ctx.having, Expr.class),
                    Optional.empty(),
                    Optional.empty());
		}
		
		@Override
		public Object visitFromClause(FromClauseContext ctx) {
			// Each relation is visited and cast, so the list matches the FROM clause left to
			// right.
			return ctx.relation().stream().map(this::visit).map(Relation.class::cast).collect(Collectors.toList());
		}

		@Override
		public Object visitAggregation(AggregationContext ctx) {
		   // All grouping expressions go into one SimpleGroupBy in source order; "group by a, b"
		   // gives one element holding [a, b].
		   SimpleGroupBy groupingElements = new SimpleGroupBy(getLocation(ctx), 
				   ctx.groupingExpressions.stream().map(this::expression).collect(Collectors.toList()));
	    	// The GroupBy is built non-distinct with that single grouping element.
	    	return new GroupBy(getLocation(ctx), false, Lists.newArrayList(groupingElements));
		}

		@Override
		public Object visitSetQuantifier(SetQuantifierContext ctx) {
			return super.visitSetQuantifier(ctx);
		}

		/**
		 * A CROSS join has no criteria. Any other join must carry an ON clause, or it throws
		 * IllegalArgumentException.
		 */
		@Override
		public Object visitJoinRelation(JoinRelationContext ctx) {
			 Relation left = (Relation)visit(ctx.left);
			 if(ctx.CROSS() != null) {
				 Relation right = (Relation)visit(ctx.right);
				 return new Join(getLocation(ctx), Join.Type.CROSS, left, right, Optional.empty());
			 }else {
				Relation right = (Relation)visit(ctx.right);
				if(ctx.joinCriteria().ON() != null) {
					JoinCriteria criteria = new JoinOn((Expr)visit(ctx.joinCriteria().booleanExpression()));
					Join.Type joinType;
					// The type is picked from the join-type tokens in the order LEFT, RIGHT, FULL;
					// with none of them, including a bare JOIN, it is INNER.
					if(ctx.joinType().LEFT() != null) {
						joinType = Join.Type.LEFT;
					}else if(ctx.joinType().RIGHT() != null) {
						joinType = Join.Type.RIGHT;
					}else if(ctx.joinType().FULL() != null) {
						joinType = Join.Type.FULL;
					}else {
						joinType =  Join.Type.INNER;
					}
					return new Join(getLocation(ctx), joinType, left, right, Optional.of( criteria));
				 }else {
					 throw new IllegalArgumentException("Unsupported join criteria");
				 }
			 }
		}

		@Override
		public Object visitRelationDefault(RelationDefaultContext ctx) {
			return super.visitRelationDefault(ctx);
		}

		@Override
		public Object visitJoinType(JoinTypeContext ctx) {
			
			return super.visitJoinType(ctx);
		}

		@Override
		public Object visitJoinCriteria(JoinCriteriaContext ctx) {
			
			return super.visitJoinCriteria(ctx);
		}

		@Override
		public Object visitTableName(TableNameContext ctx) {
			// The table name comes from visitTableIdentifier as a QualifiedName.
			Relation child = new Table(getLocation(ctx), (QualifiedName)visit(ctx.tableIdentifier()));
			if(ctx.strictIdentifier() == null) {
				return child;
			}else {
				// An alias wraps the table in an AliasedRelation with an empty column-alias list;
				// without one the bare Table is returned.
				return new AliasedRelation(getLocation(ctx), child, ctx.strictIdentifier().getText(), Collections.emptyList());
			}
		}

		@Override
		public Object visitAliasedQuery(AliasedQueryContext ctx) {
			// The subquery's QueryBody is used directly as the relation; an alias wraps it the
			// same way as for a table.
			Relation child = (Relation)visit(ctx.queryNoWith()) ;
			if(ctx.strictIdentifier() == null) {
				return child;
			}else {
				return new AliasedRelation(getLocation(ctx), child, ctx.strictIdentifier().getText(), Collections.emptyList());
			}
		}

		@Override
		public Object visitAliasedRelation(AliasedRelationContext ctx) {
			// The inner relation is visited first and, as with tables, is wrapped only when an
			// alias identifier is present.
			Relation child = (Relation)visit(ctx.relation()) ;
			if(ctx.strictIdentifier() == null) {
				return child;
			}else {
				return new AliasedRelation(getLocation(ctx), child, ctx.strictIdentifier().getText(), Collections.emptyList());
			}
		}

		@Override
		public Object visitTableIdentifier(TableIdentifierContext ctx) {
			// "db.t" gives a two-part name from the db and table tokens; "t" gives a one-part
			// name.
			if(ctx.db != null) {
				return QualifiedName.of(ctx.db.getText(),ctx.table.getText());
			}else {
				return QualifiedName.of(ctx.table.getText());
			}
		}

		@Override
		public Object visitNamedExpressionSeq(NamedExpressionSeqContext ctx) {
			// Each item goes through expression, which dispatches to visitNamedExpression, so
			// aliased items stay wrapped in Alias nodes in the list.
			List<Expr> result = Lists.transform(ctx.namedExpression(), new Function<NamedExpressionContext, Expr>() {
	            @Override
	            public Expr apply(NamedExpressionContext e) {
	                return expression(e);
	            }
	        });
	        // toArray copies the lazy transformed view at once, so every item is visited here in
	        // order.
	        return new ExprList(getLocation(ctx), result.toArray(new Expr[result.size()]));	
		}
		 /**
		  * Converts select items: a star becomes AllColumns, an Alias becomes a SingleColumn
		  * carrying its name, and any other expression becomes a SingleColumn with no alias.
		  */
		 private List<SelectItem> visitSelect(NamedExpressionSeqContext ctx)
		    {
			 boolean distinct = false;
			 	
			 List<SelectItem> list = ctx.namedExpression().stream().map(
					 this::visitNamedExpression).map(expr->{
						 if(expr instanceof UnresolvedStar) {
							 // The prefix is the whole qualified-name text of the star, passed to
							 // QualifiedName.of as one string; for "t.*" it is "t".
							 String prefix = ((UnresolvedStar)expr).getPrefix();
							 if(prefix != null) {
								 QualifiedName q = QualifiedName.of(prefix);
								 return new AllColumns(((UnresolvedStar) expr).getLocation(), q);
							 }else {
								 // A bare star has a null prefix and gets an AllColumns with only
								 // its location.
								 return new AllColumns(((UnresolvedStar) expr).getLocation().get());
							 }
						 }else if(expr instanceof Alias) {
							 return new SingleColumn(expr.getLocation(), ((Alias)expr).getChild(),Optional.of(((Alias)expr).getAlias()));
						 }else {
							 return new SingleColumn(expr.getLocation(), expr,Optional.empty());
						 }
					 }).collect(Collectors.toList());
			 return list;
		    }
		 

		@Override
		public Object visitExpression(ExpressionContext ctx) {
			return super.visitExpression(ctx);
		}

		@Override
		public Object visitLogicalBinary(LogicalBinaryContext ctx) {
			// Both operands are built before the operator is examined, so errors in either side
			// surface first.
			int operatorType = ctx.operator.getType();
			
			Expr left = expression(ctx.left);
			Expr right = expression(ctx.right);
			// AND builds And and OR builds Or. Any other operator falls through to return
			// null rather than throwing.
			switch (operatorType) {
			case GParser.AND:
				return new And(getLocation(ctx),left,right);
			case GParser.OR:
				return new Or(getLocation(ctx),left,right);
			default:
				break;
			}
			return null;
		}

		@Override
		public Object visitBooleanDefault(BooleanDefaultContext ctx) {
			return super.visitBooleanDefault(ctx);
		}

		@Override
		public Object visitLogicalNot(LogicalNotContext ctx) {
			
			// The operand is built first and then wrapped, so "not a = 1" gives Not(Equal(a, 1)).
			Expr e = expression(ctx.booleanExpression());
			return new Not(getLocation(ctx), e);
		}

		@Override
		public Object visitPredicated(PredicatedContext ctx) {
			// Without a predicate the value expression is returned unchanged.
			Expr expr = expression(ctx.valueExpression());
			if(ctx.predicate()  != null) {
				return withPredicate(expr,ctx.predicate());
			}
			return expr;
		}

		/**
		 * Applies a predicate to an already built operand. A NULL token gives IsNull or IsNotNull.
		 * Otherwise IN or LIKE is built and a NOT wraps it: "a not in (1, 2)" becomes Not(In(a,
		 * [1, 2])) and "a like 'x%'" becomes Like(a, 'x%').
		 */
		private Object withPredicate(Expr expr, PredicateContext ctx) {
			 boolean not = ctx.NOT() != null;
			 boolean NULL = ctx.NULL() != null;
			 if(NULL) {
				 return not ? new IsNotNull(getLocation(ctx), expr):
					 new IsNull(getLocation(ctx), expr);
			 }else {
				 Expr result;
				 switch (ctx.kind.getType()) {
				 	case GParser.IN:
				 		// The IN list keeps source order through the expressions helper.
				 		result = new In(getLocation(ctx), expr, expressions(ctx.expression().toArray(new ParserRuleContext[ctx.expression().size()])));
				 		break;
				 	case GParser.LIKE:
				 		result = new Like(getLocation(ctx), expr, expression(ctx.pattern));
				 		break;
				 	default:
				 		// Any other predicate kind stops the build with an AlgoException showing
				 		// the predicate text.
				 		throw new AlgoException("Not support type: " + ctx.getText());
				 }
				 return not ? new Not(getLocation(ctx), result) : result;
			 }
			
		}

		@Override
		public Object visitValueExpressionDefault(ValueExpressionDefaultContext ctx) {
			return super.visitValueExpressionDefault(ctx);
		}

		@Override
		public Object visitArithmeticBinary(ArithmeticBinaryContext ctx) {
			// Both sides are built first, then the operator token picks the node; a token outside
			// the five listed breaks out to the AlgoException below.
			Expr leftExpr = expression(ctx.left);
			Expr rightExpr = expression(ctx.right);
			switch (ctx.operator.getType()) {
				case GParser.PLUS:
					return new Add(getLocation(ctx), leftExpr, rightExpr);
				case GParser.MINUS:
					return new Substract(getLocation(ctx), leftExpr, rightExpr);
				case GParser.ASTERISK:
					return new Multiply(getLocation(ctx), leftExpr, rightExpr);
				case GParser.SLASH:
					return new Divide(getLocation(ctx), leftExpr, rightExpr);
				case GParser.PERCENT:
					return new Remainder(getLocation(ctx), leftExpr, rightExpr);
				default:
					break;
			}
			throw new AlgoException("Not support type: " + ctx.getText());
		}

		@Override
		public Object visitStringAdd(StringAddContext ctx) {
			// Builds a StringAdd node from both operands built in order.
			Expr leftExpr = expression(ctx.left);
			Expr rightExpr = expression(ctx.right);
			return new StringAdd(getLocation(ctx), leftExpr, rightExpr);
		}
	
		 /**
		  * accept dispatches to the visit method for the context's concrete class; the result is
		  * cast to Expr, so a non-expression node throws ClassCastException while null passes
		  * through.
		  */
		 private Expr expression(ParserRuleContext context)
		 {
			 return (Expr)context.accept(this);
		 }
		 
		/**
		 * Builds one Expr per context at the same index, so the array keeps source order.
		 */
		private Expr[] expressions(ParserRuleContext[] context)
		{
			 Expr result[] = new Expr[context.length];
			 
			 for(int i  = 0 ;i < result.length; i ++) {
				 result[i] = (Expr)(context[i].accept(this));
			 }
			return result;
			
		}
		@Override
		public Object visitArithmeticUnary(ArithmeticUnaryContext ctx) {
			Expr value = (Expr)ctx.valueExpression().accept(this);
			switch (ctx.operator.getType()) {
			case GParser.MINUS:
				return new UnaryMinus(getLocation(ctx), value);
			case GParser.PLUS:
				// Unary plus adds no node, so "+x" gives the same tree as "x"; only minus wraps in
				// UnaryMinus.
				return value;
			default:
				throw new AlgoException("Not support type: " + ctx.getText());
			}
		}

		@Override
		public Object visitComparison(ComparisonContext ctx) {
			Expr left = expression(ctx.left);
			Expr right = expression(ctx.right);
			
			// The operator is read from the first child token of the comparison-operator rule.
			TerminalNode operator = (TerminalNode) ctx.comparisonOperator().getChild(0);
			switch (operator.getSymbol().getType())
	        {
	            case GParser.EQ:
	                return new Equal(getLocation(ctx), left, right);
	            case GParser.NEQ:
	                return new NotEqual(getLocation(ctx), left, right);
	            // Both inequality token types build the same NotEqual node, so they behave
	            // identically downstream.
	            case GParser.NEQJ:
	                return new NotEqual(getLocation(ctx), left, right);
	            case GParser.LT:
	                return new LT(getLocation(ctx), left, right);
	            case GParser.LTE:
	                return new LTE(getLocation(ctx), left, right);
	            case GParser.GT:
	                return new GT(getLocation(ctx), left, right);
	            case GParser.GTE:
	                return new GTE(getLocation(ctx), left, right);
	            default:
	                throw new AlgoException("Not support operator: " + operator.getText());
	        }
		}

		/**
		 * Each WHEN condition and result is built in order and given the location of the whole
		 * CASE and the boolean type tag; an ELSE picks the constructor that takes a default,
		 * otherwise the one without.
		 */
		@Override
		public Object visitSearchedCase(SearchedCaseContext ctx) {
			CaseWhenClause[] clauses = new CaseWhenClause[ctx.whenClause().size()];
	        for (int i = 0; i < clauses.length; i++) {
	            WhenClauseContext w = ctx.whenClause(i);
	            Expr conditionExpr = expression(w.condition);
	            Expr resultExpr = expression(w.result);
	            clauses[i] = new CaseWhenClause(getLocation(ctx),
	                    conditionExpr,
	                    resultExpr,AnyType.BooleanType);
	        }
	        if (ctx.elseExpression != null) {
	            Expr elseExpr = expression(ctx.elseExpression);
	            return new CaseWhenSearch(getLocation(ctx),clauses, elseExpr);
	        }else {
	        	return new CaseWhenSearch(getLocation(ctx),clauses);
	        }
		}

		@Override
		public Object visitFunctionCall(FunctionCallContext ctx) {
			// The function name is the full qualified-name text, dots included, and DISTINCT is
			// recorded for calls such as "count(distinct x)".
			String name = ctx.qualifiedName().getText();
			boolean distinct = ctx.setQuantifier() != null && ctx.setQuantifier().DISTINCT() != null;
			Expr[] exprs = new Expr[ctx.expression().size()];
			for(int i = 0 ;i < exprs.length; i++) {
				// Arguments are visited in order through visitExpression, which yields each
				// argument's node via visitChildren.
				exprs[i] = (Expr)visitExpression(ctx.expression(i));
			}
			return new UnresolvedFuncall(getLocation(ctx), name, distinct, exprs);
		}

		@Override
		public Object visitColumnReference(ColumnReferenceContext ctx) {
			// Takes the whole column text as the first name; further dotted parts are added by
			// visitDereference.
			return new UnresolvedAttribute(getLocation(ctx), ctx.getText());
		}

		@Override
		public Object visitCast(CastContext ctx) {
			// The data type comes from visitPrimitiveDataType and the operand is the expression
			// child.
			DataType dataType = (DataType)visit(ctx.dataType());
			Expr expr = (Expr)visit(ctx.expression());
			return new Cast(getLocation(ctx), expr, dataType);
		}

		@Override
		public Object visitConstantDefault(ConstantDefaultContext ctx) {
			return super.visitConstantDefault(ctx);
		}

		@Override
		public Object visitStar(StarContext ctx) {
			// Without a qualified name the prefix stays null, which visitSelect turns into an
			// unqualified AllColumns.
			QualifiedNameContext q = ctx.qualifiedName();
			String prefix = null;
			if(ctx.qualifiedName() != null) {
				prefix = q.getText();
			}
			return new UnresolvedStar(getLocation(ctx),prefix);
		}

		/**
		 * For "a.b" the base builds UnresolvedAttribute a, copy() is called on it, and b is
		 * appended to the copy's names; repeated dots extend it step by step. Any other base
		 * becomes an UnresolvedExtractValue with the field name as a string Literal.
		 */
		@Override
		public Object visitDereference(DereferenceContext ctx) {
			String attr = ctx.fieldName.getText();
			Expr base = expression(ctx.base);
			if(base instanceof UnresolvedAttribute) {
				UnresolvedAttribute copy = ((UnresolvedAttribute)base).copy();
				copy.addName(attr);
				return copy;
			}else {
				return new UnresolvedExtractValue(getLocation(ctx), base, new Literal(getLocation(ctx), attr));
			}
		}

		@Override
		public Object visitParenthesizedExpression(ParenthesizedExpressionContext ctx) {
			// Parentheses add no node; the inner expression is returned directly.
			return  expression(ctx.expression());
		}

		/**
		 * Like visitSearchedCase, but the compared value is built first and each clause gets
		 * AnyType.instance in place of the boolean tag.
		 */
		@Override
		public Object visitSimpleCase(SimpleCaseContext ctx) {
			Expr valueExpr = expression(ctx.valueExpression());
			CaseWhenClause[] clauses = new CaseWhenClause[ctx.whenClause().size()];
	        for (int i = 0; i < clauses.length; i++) {
	            WhenClauseContext w = ctx.whenClause(i);
	            Expr conditionExpr = expression(w.condition);
	            Expr resultExpr = expression(w.result);
	            clauses[i] = new CaseWhenClause(getLocation(ctx),
	                    conditionExpr,
	                    resultExpr,AnyType.instance);
	        }
	        if (ctx.elseExpression != null) {
	            Expr elseExpr = expression(ctx.elseExpression);
	            return new CaseWhenSimple(getLocation(ctx),valueExpr,clauses, elseExpr);
	        }else {
	        	return new CaseWhenSimple(getLocation(ctx), valueExpr,clauses);
	        }
		}

		@Override
		public Object visitNullLiteral(NullLiteralContext ctx) {
			// The null literal carries an explicit NullType since its value gives no type.
			return new Literal(getLocation(ctx), null,DataType.NullType);
		}

		@Override
		public Object visitTypeConstructor(TypeConstructorContext ctx) {
			
			return super.visitTypeConstructor(ctx);
		}

		@Override
		public Object visitNumericLiteral(NumericLiteralContext ctx) {
			
			return super.visitNumericLiteral(ctx);
		}

		@Override
		public Object visitBooleanLiteral(BooleanLiteralContext ctx) {
			String text = ctx.getText();
			// Boolean.parseBoolean ignores case, so "TRUE" gives true and any text other than
			// "true" gives false.
			Boolean b = Boolean.parseBoolean(text);
			return new Literal(getLocation(ctx), b);
		}

		@Override
		public Object visitStringLiteral(StringLiteralContext ctx) {
			String text = ctx.getText();
			// Drops the first and last characters, the quotes, so "'abc'" gives abc; characters
			// between them are kept as written.
			return new Literal(getLocation(ctx), text.substring(1, text.length()-1));
		}

		@Override
		public Object visitComparisonOperator(ComparisonOperatorContext ctx) {
			return super.visitComparisonOperator(ctx);
		}

		@Override
		public Object visitBooleanValue(BooleanValueContext ctx) {
			return super.visitBooleanValue(ctx);
		}

		/**
		 * Reads up to two integer arguments, with -1 meaning absent, then matches the type name
		 * ignoring case. Only decimal and bigdecimal use the arguments: "decimal(10,2)" gives
		 * createBigDecimalType(10, 2), "decimal(10)" gives createBigDecimalType(10), plain
		 * "decimal" gives BigDecimalType; an unknown name throws AlgoException.
		 */
		@Override
		public Object visitPrimitiveDataType(PrimitiveDataTypeContext ctx) {
			String text = ctx.identifier().getText();
			int int1 = -1, int2 = -1;
			 List<TerminalNode> integerValues = ctx.INTEGER_VALUE();
			 if(integerValues  != null && integerValues.size() > 0) {
				 // Integer.valueOf throws NumberFormatException for an argument outside the int
				 // range.
				 int1 = Integer.valueOf(integerValues.get(0).getText());
				 if(integerValues.size() > 1) {
					 int2 = Integer.valueOf(integerValues.get(1).getText());
				 }
			 }
			if("boolean".equalsIgnoreCase(text)) {
				return DataType.BooleanType;
			}else if("integer".equalsIgnoreCase(text)) {
				return DataType.IntegerType;
			}else if("long".equalsIgnoreCase(text)) {
				return DataType.LongType;
			}else if("double".equalsIgnoreCase(text)) {
				return DataType.DoubleType;
			}else if("string".equalsIgnoreCase(text)) {
				return DataType.StringType;
			}else if("date".equalsIgnoreCase(text)) {
				return DataType.DateType;
			}else if("timestamp".equalsIgnoreCase(text)) {
				return DataType.TimestampType;
			}else if("decimal".equalsIgnoreCase(text) || "bigdecimal".equalsIgnoreCase(text)) {
				if(integerValues  == null || integerValues.isEmpty()) {
					return DataType.BigDecimalType;
				}
				if(int2 > -1) {
					return DataType.createBigDecimalType(int1, int2);
				}else {
					return DataType.createBigDecimalType(int1);
				}
			}else {
				throw new AlgoException("Unsupported datatype: " + text);
			}
		}

		@Override
		public Object visitWhenClause(WhenClauseContext ctx) {
			return super.visitWhenClause(ctx);
		}

		@Override
		public Object visitQualifiedName(QualifiedNameContext ctx) {
			return super.visitQualifiedName(ctx);
		}

		@Override
		public Object visitIdentifier(IdentifierContext ctx) {
			return super.visitIdentifier(ctx);
		}

		@Override
		public Object visitUnquotedIdentifier(UnquotedIdentifierContext ctx) {
			return super.visitUnquotedIdentifier(ctx);
		}

		@Override
		public Object visitQuotedIdentifierAlternative(QuotedIdentifierAlternativeContext ctx) {
			return super.visitQuotedIdentifierAlternative(ctx);
		}

		@Override
		public Object visitQuotedIdentifier(QuotedIdentifierContext ctx) {
			return super.visitQuotedIdentifier(ctx);
		}

		@Override
		public Object visitDecimalLiteral(DecimalLiteralContext ctx) {
			String text = ctx.getText();
			// BigDecimal keeps the written scale, so "1.50" has scale 2, not 1.
			BigDecimal bd = new BigDecimal(text);
			return new Literal(getLocation(ctx), bd, kd.bos.algo.DataType.BigDecimalType);
		}

		@Override
		public Object visitScientificDecimalLiteral(ScientificDecimalLiteralContext ctx) {
			return super.visitScientificDecimalLiteral(ctx);
		}

		@Override
		public Object visitIntegerLiteral(IntegerLiteralContext ctx) {
			String text = ctx.getText();
			// Values in int range become Integer and larger ones Long: 100 gives Integer 100,
			// 2147483648 gives Long; text beyond the long range throws NumberFormatException.
			Long v =  new Long(text);
			if(v <= Integer.MAX_VALUE && v >= Integer.MIN_VALUE) {
				return new Literal(getLocation(ctx), Integer.valueOf(v.intValue()));
			}else {
				return new Literal(getLocation(ctx), v);
			}
		}

		@Override
		public Object visitBigIntLiteral(BigIntLiteralContext ctx) {
			String text = ctx.getText();
			// Drops the single trailing suffix character before parsing, and always yields a Long.
			Long v =  new Long(text.substring(0, text.length()-1));
			return new Literal(getLocation(ctx), v);
		}

		@Override
		public Object visitSmallIntLiteral(SmallIntLiteralContext ctx) {
			return super.visitSmallIntLiteral(ctx);
		}

		@Override
		public Object visitTinyIntLiteral(TinyIntLiteralContext ctx) {
			return super.visitTinyIntLiteral(ctx);
		}

		@Override
		public Object visitDoubleLiteral(DoubleLiteralContext ctx) {
			String text = ctx.getText();
			// As with big integers, the one-character suffix is stripped and the rest is parsed as
			// a Double.
			Double v =  new Double(text.substring(0, text.length()-1));
			return new Literal(getLocation(ctx), v);
		}

		@Override
		public Object visitNonReserved(NonReservedContext ctx) {
			return super.visitNonReserved(ctx);
		}

		@Override
		public Object visit(ParseTree tree) {
			
			// The base visitor calls tree.accept(this), which routes to the visit method for the
			// node's class.
			return super.visit(tree);
		}

		/**
		 * Visits only the first child and returns its result; a childless node yields null. This
		 * is what makes the pass-through rules return their inner node, and any rule with several
		 * meaningful children needs its own override.
		 */
		@Override
		public Object visitChildren(RuleNode node) {
			if(node.getChildCount() >= 1)
				return node.getChild(0).accept(this);
			else
				 return null;
		}

		@Override
		public Object visitTerminal(TerminalNode node) {
			
			// Terminal nodes give the default result, so a rule whose first child is a bare token
			// yields null unless overridden.
			return super.visitTerminal(node);
		}

		@Override
		public Object visitErrorNode(ErrorNode node) {
			
			return super.visitErrorNode(node);
		}

		@Override
		protected Object defaultResult() {
			return super.defaultResult();
		}

		@Override
		protected Object aggregateResult(Object aggregate, Object nextResult) {
			return super.aggregateResult(aggregate, nextResult);
		}

		@Override
		protected boolean shouldVisitNextChild(RuleNode node, Object currentResult) {
			
			return super.shouldVisitNextChild(node, currentResult);
		}

		@Override
		  public Object visitSortSet(SortSetContext ctx) {
			// Each order item goes through expression and the list is copied into an ExprList in
			// source order.
			List<Expr> result = Lists.transform(ctx.order, c->expression(c));
	        return new ExprList(getLocation(ctx), result.toArray(new Expr[result.size()]));
	        
		}

		@Override
		public Object visitSingleExpression(SingleExpressionContext ctx) {
			return super.visitSingleExpression(ctx);
		}

		@Override
		public Object visitPredicate(PredicateContext ctx) {
			return super.visitPredicate(ctx);
		}

		@Override
		public Object visitQuestion(QuestionContext ctx) {
			// Post-increment gives this parameter the current position and moves the counter on
			// for the next one.
			return new Parameter(getLocation(ctx), parameterPosition++);
		}

	
}
