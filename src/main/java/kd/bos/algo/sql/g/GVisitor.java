package kd.bos.algo.sql.g;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link GParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 *            operations with no return type.
 */
public interface GVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a {@code singleExpression} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitSingleExpression(GParser.SingleExpressionContext context);
	/**
	 * Visit a {@code query} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitQuery(GParser.QueryContext context);
	/**
	 * Visit a {@code singleInsertQuery} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitSingleInsertQuery(GParser.SingleInsertQueryContext context);
	/**
	 * Visit a {@code queryOrganization} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitQueryOrganization(GParser.QueryOrganizationContext context);
	/**
	 * Visit a {@code queryTermDefault} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitQueryTermDefault(GParser.QueryTermDefaultContext context);
	/**
	 * Visit a {@code setOperation} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitSetOperation(GParser.SetOperationContext context);
	/**
	 * Visit a {@code queryPrimaryDefault} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitQueryPrimaryDefault(GParser.QueryPrimaryDefaultContext context);
	/**
	 * Visit a {@code subquery} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitSubquery(GParser.SubqueryContext context);
	/**
	 * Visit a {@code sortSet} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitSortSet(GParser.SortSetContext context);
	/**
	 * Visit a {@code sortItem} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitSortItem(GParser.SortItemContext context);
	/**
	 * Visit a {@code querySpecification} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitQuerySpecification(GParser.QuerySpecificationContext context);
	/**
	 * Visit a {@code fromClause} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitFromClause(GParser.FromClauseContext context);
	/**
	 * Visit a {@code aggregation} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitAggregation(GParser.AggregationContext context);
	/**
	 * Visit a {@code setQuantifier} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitSetQuantifier(GParser.SetQuantifierContext context);
	/**
	 * Visit a {@code relationDefault} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitRelationDefault(GParser.RelationDefaultContext context);
	/**
	 * Visit a {@code joinRelation} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitJoinRelation(GParser.JoinRelationContext context);
	/**
	 * Visit a {@code joinType} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitJoinType(GParser.JoinTypeContext context);
	/**
	 * Visit a {@code joinCriteria} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitJoinCriteria(GParser.JoinCriteriaContext context);
	/**
	 * Visit a {@code tableName} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitTableName(GParser.TableNameContext context);
	/**
	 * Visit a {@code aliasedQuery} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitAliasedQuery(GParser.AliasedQueryContext context);
	/**
	 * Visit a {@code aliasedRelation} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitAliasedRelation(GParser.AliasedRelationContext context);
	/**
	 * Visit a {@code tableIdentifier} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitTableIdentifier(GParser.TableIdentifierContext context);
	/**
	 * Visit a {@code namedExpression} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitNamedExpression(GParser.NamedExpressionContext context);
	/**
	 * Visit a {@code namedExpressionSeq} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitNamedExpressionSeq(GParser.NamedExpressionSeqContext context);
	/**
	 * Visit a {@code expression} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitExpression(GParser.ExpressionContext context);
	/**
	 * Visit a {@code logicalNot} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitLogicalNot(GParser.LogicalNotContext context);
	/**
	 * Visit a {@code booleanDefault} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitBooleanDefault(GParser.BooleanDefaultContext context);
	/**
	 * Visit a {@code logicalBinary} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitLogicalBinary(GParser.LogicalBinaryContext context);
	/**
	 * Visit a {@code predicated} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitPredicated(GParser.PredicatedContext context);
	/**
	 * Visit a {@code predicate} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitPredicate(GParser.PredicateContext context);
	/**
	 * Visit a {@code valueExpressionDefault} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitValueExpressionDefault(GParser.ValueExpressionDefaultContext context);
	/**
	 * Visit a {@code comparison} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitComparison(GParser.ComparisonContext context);
	/**
	 * Visit a {@code stringAdd} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitStringAdd(GParser.StringAddContext context);
	/**
	 * Visit a {@code arithmeticBinary} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitArithmeticBinary(GParser.ArithmeticBinaryContext context);
	/**
	 * Visit a {@code arithmeticUnary} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitArithmeticUnary(GParser.ArithmeticUnaryContext context);
	/**
	 * Visit a {@code dereference} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitDereference(GParser.DereferenceContext context);
	/**
	 * Visit a {@code simpleCase} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitSimpleCase(GParser.SimpleCaseContext context);
	/**
	 * Visit a {@code cast} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitCast(GParser.CastContext context);
	/**
	 * Visit a {@code constantDefault} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitConstantDefault(GParser.ConstantDefaultContext context);
	/**
	 * Visit a {@code columnReference} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitColumnReference(GParser.ColumnReferenceContext context);
	/**
	 * Visit a {@code parenthesizedExpression} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitParenthesizedExpression(GParser.ParenthesizedExpressionContext context);
	/**
	 * Visit a {@code star} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitStar(GParser.StarContext context);
	/**
	 * Visit a {@code question} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitQuestion(GParser.QuestionContext context);
	/**
	 * Visit a {@code functionCall} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitFunctionCall(GParser.FunctionCallContext context);
	/**
	 * Visit a {@code searchedCase} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitSearchedCase(GParser.SearchedCaseContext context);
	/**
	 * Visit a {@code nullLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitNullLiteral(GParser.NullLiteralContext context);
	/**
	 * Visit a {@code typeConstructor} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitTypeConstructor(GParser.TypeConstructorContext context);
	/**
	 * Visit a {@code numericLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitNumericLiteral(GParser.NumericLiteralContext context);
	/**
	 * Visit a {@code booleanLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitBooleanLiteral(GParser.BooleanLiteralContext context);
	/**
	 * Visit a {@code stringLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitStringLiteral(GParser.StringLiteralContext context);
	/**
	 * Visit a {@code comparisonOperator} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitComparisonOperator(GParser.ComparisonOperatorContext context);
	/**
	 * Visit a {@code booleanValue} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitBooleanValue(GParser.BooleanValueContext context);
	/**
	 * Visit a {@code primitiveDataType} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitPrimitiveDataType(GParser.PrimitiveDataTypeContext context);
	/**
	 * Visit a {@code whenClause} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitWhenClause(GParser.WhenClauseContext context);
	/**
	 * Visit a {@code qualifiedName} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitQualifiedName(GParser.QualifiedNameContext context);
	/**
	 * Visit a {@code identifier} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitIdentifier(GParser.IdentifierContext context);
	/**
	 * Visit a {@code unquotedIdentifier} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitUnquotedIdentifier(GParser.UnquotedIdentifierContext context);
	/**
	 * Visit a {@code quotedIdentifierAlternative} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitQuotedIdentifierAlternative(GParser.QuotedIdentifierAlternativeContext context);
	/**
	 * Visit a {@code quotedIdentifier} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitQuotedIdentifier(GParser.QuotedIdentifierContext context);
	/**
	 * Visit a {@code decimalLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitDecimalLiteral(GParser.DecimalLiteralContext context);
	/**
	 * Visit a {@code scientificDecimalLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitScientificDecimalLiteral(GParser.ScientificDecimalLiteralContext context);
	/**
	 * Visit a {@code integerLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitIntegerLiteral(GParser.IntegerLiteralContext context);
	/**
	 * Visit a {@code bigIntLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitBigIntLiteral(GParser.BigIntLiteralContext context);
	/**
	 * Visit a {@code smallIntLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitSmallIntLiteral(GParser.SmallIntLiteralContext context);
	/**
	 * Visit a {@code tinyIntLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitTinyIntLiteral(GParser.TinyIntLiteralContext context);
	/**
	 * Visit a {@code doubleLiteral} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitDoubleLiteral(GParser.DoubleLiteralContext context);
	/**
	 * Visit a {@code nonReserved} parse tree produced by {@link GParser}.
	 * @param context the parse tree
	 * @return the visitor result
	 */
	T visitNonReserved(GParser.NonReservedContext context);
}
