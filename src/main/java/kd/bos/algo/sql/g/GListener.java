package kd.bos.algo.sql.g;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link GParser}.
 */
public interface GListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link GParser#singleExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSingleExpression(GParser.SingleExpressionContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#singleExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSingleExpression(GParser.SingleExpressionContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#query}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterQuery(GParser.QueryContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#query}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitQuery(GParser.QueryContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#singleInsertQuery}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSingleInsertQuery(GParser.SingleInsertQueryContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#singleInsertQuery}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSingleInsertQuery(GParser.SingleInsertQueryContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#queryOrganization}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterQueryOrganization(GParser.QueryOrganizationContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#queryOrganization}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitQueryOrganization(GParser.QueryOrganizationContext ctx);

	/**
	 * Enter a parse tree produced by the {@code queryTermDefault} labeled
	 * alternative in {@link GParser#queryTerm}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterQueryTermDefault(GParser.QueryTermDefaultContext ctx);

	/**
	 * Exit a parse tree produced by the {@code queryTermDefault} labeled
	 * alternative in {@link GParser#queryTerm}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitQueryTermDefault(GParser.QueryTermDefaultContext ctx);

	/**
	 * Enter a parse tree produced by the {@code setOperation} labeled
	 * alternative in {@link GParser#queryTerm}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSetOperation(GParser.SetOperationContext ctx);

	/**
	 * Exit a parse tree produced by the {@code setOperation} labeled alternative
	 * in {@link GParser#queryTerm}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSetOperation(GParser.SetOperationContext ctx);

	/**
	 * Enter a parse tree produced by the {@code queryPrimaryDefault} labeled
	 * alternative in {@link GParser#queryPrimary}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterQueryPrimaryDefault(GParser.QueryPrimaryDefaultContext ctx);

	/**
	 * Exit a parse tree produced by the {@code queryPrimaryDefault} labeled
	 * alternative in {@link GParser#queryPrimary}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitQueryPrimaryDefault(GParser.QueryPrimaryDefaultContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#subquery}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSubquery(GParser.SubqueryContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#subquery}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSubquery(GParser.SubqueryContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#sortSet}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSortSet(GParser.SortSetContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#sortSet}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSortSet(GParser.SortSetContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#sortItem}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSortItem(GParser.SortItemContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#sortItem}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSortItem(GParser.SortItemContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#querySpecification}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterQuerySpecification(GParser.QuerySpecificationContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#querySpecification}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitQuerySpecification(GParser.QuerySpecificationContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#fromClause}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFromClause(GParser.FromClauseContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#fromClause}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFromClause(GParser.FromClauseContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#aggregation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAggregation(GParser.AggregationContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#aggregation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAggregation(GParser.AggregationContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#setQuantifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSetQuantifier(GParser.SetQuantifierContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#setQuantifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSetQuantifier(GParser.SetQuantifierContext ctx);

	/**
	 * Enter a parse tree produced by the {@code relationDefault} labeled
	 * alternative in {@link GParser#relation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterRelationDefault(GParser.RelationDefaultContext ctx);

	/**
	 * Exit a parse tree produced by the {@code relationDefault} labeled
	 * alternative in {@link GParser#relation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitRelationDefault(GParser.RelationDefaultContext ctx);

	/**
	 * Enter a parse tree produced by the {@code joinRelation} labeled alternative
	 * in {@link GParser#relation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterJoinRelation(GParser.JoinRelationContext ctx);

	/**
	 * Exit a parse tree produced by the {@code joinRelation} labeled alternative
	 * in {@link GParser#relation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitJoinRelation(GParser.JoinRelationContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#joinType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterJoinType(GParser.JoinTypeContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#joinType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitJoinType(GParser.JoinTypeContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#joinCriteria}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterJoinCriteria(GParser.JoinCriteriaContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#joinCriteria}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitJoinCriteria(GParser.JoinCriteriaContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#tableName}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTableName(GParser.TableNameContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#tableName}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTableName(GParser.TableNameContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#aliasedQuery}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAliasedQuery(GParser.AliasedQueryContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#aliasedQuery}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAliasedQuery(GParser.AliasedQueryContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#aliasedRelation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAliasedRelation(GParser.AliasedRelationContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#aliasedRelation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAliasedRelation(GParser.AliasedRelationContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#tableIdentifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTableIdentifier(GParser.TableIdentifierContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#tableIdentifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTableIdentifier(GParser.TableIdentifierContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#namedExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNamedExpression(GParser.NamedExpressionContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#namedExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNamedExpression(GParser.NamedExpressionContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#namedExpressionSeq}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNamedExpressionSeq(GParser.NamedExpressionSeqContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#namedExpressionSeq}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNamedExpressionSeq(GParser.NamedExpressionSeqContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterExpression(GParser.ExpressionContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitExpression(GParser.ExpressionContext ctx);

	/**
	 * Enter a parse tree produced by the {@code logicalNot} labeled alternative in
	 * {@link GParser#booleanExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLogicalNot(GParser.LogicalNotContext ctx);

	/**
	 * Exit a parse tree produced by the {@code logicalNot} labeled alternative in
	 * {@link GParser#booleanExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLogicalNot(GParser.LogicalNotContext ctx);

	/**
	 * Enter a parse tree produced by the {@code booleanDefault} labeled
	 * alternative in {@link GParser#booleanExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterBooleanDefault(GParser.BooleanDefaultContext ctx);

	/**
	 * Exit a parse tree produced by the {@code booleanDefault} labeled alternative
	 * in {@link GParser#booleanExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitBooleanDefault(GParser.BooleanDefaultContext ctx);

	/**
	 * Enter a parse tree produced by the {@code logicalBinary} labeled alternative
	 * in {@link GParser#booleanExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLogicalBinary(GParser.LogicalBinaryContext ctx);

	/**
	 * Exit a parse tree produced by the {@code logicalBinary} labeled alternative
	 * in {@link GParser#booleanExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLogicalBinary(GParser.LogicalBinaryContext ctx);

	/**
	 * Enter a parse tree produced by the {@code predicated} labeled alternative in
	 * {@link GParser#predicate}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterPredicated(GParser.PredicatedContext ctx);

	/**
	 * Exit a parse tree produced by the {@code predicated} labeled alternative in
	 * {@link GParser#predicate}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitPredicated(GParser.PredicatedContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#predicate}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterPredicate(GParser.PredicateContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#predicate}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitPredicate(GParser.PredicateContext ctx);

	/**
	 * Enter a parse tree produced by the {@code valueExpressionDefault} labeled
	 * alternative in {@link GParser#valueExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterValueExpressionDefault(GParser.ValueExpressionDefaultContext ctx);

	/**
	 * Exit a parse tree produced by the {@code valueExpressionDefault} labeled
	 * alternative in {@link GParser#valueExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitValueExpressionDefault(GParser.ValueExpressionDefaultContext ctx);

	/**
	 * Enter a parse tree produced by the {@code comparison} labeled alternative in
	 * {@link GParser#valueExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterComparison(GParser.ComparisonContext ctx);

	/**
	 * Exit a parse tree produced by the {@code comparison} labeled alternative in
	 * {@link GParser#valueExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitComparison(GParser.ComparisonContext ctx);

	/**
	 * Enter a parse tree produced by the {@code stringAdd} labeled alternative in
	 * {@link GParser#valueExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterStringAdd(GParser.StringAddContext ctx);

	/**
	 * Exit a parse tree produced by the {@code stringAdd} labeled alternative in
	 * {@link GParser#valueExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitStringAdd(GParser.StringAddContext ctx);

	/**
	 * Enter a parse tree produced by the {@code arithmeticBinary} labeled
	 * alternative in {@link GParser#valueExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterArithmeticBinary(GParser.ArithmeticBinaryContext ctx);

	/**
	 * Exit a parse tree produced by the {@code arithmeticBinary} labeled
	 * alternative in {@link GParser#valueExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitArithmeticBinary(GParser.ArithmeticBinaryContext ctx);

	/**
	 * Enter a parse tree produced by the {@code arithmeticUnary} labeled
	 * alternative in {@link GParser#valueExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterArithmeticUnary(GParser.ArithmeticUnaryContext ctx);

	/**
	 * Exit a parse tree produced by the {@code arithmeticUnary} labeled
	 * alternative in {@link GParser#valueExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitArithmeticUnary(GParser.ArithmeticUnaryContext ctx);

	/**
	 * Enter a parse tree produced by the {@code dereference} labeled alternative
	 * in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDereference(GParser.DereferenceContext ctx);

	/**
	 * Exit a parse tree produced by the {@code dereference} labeled alternative in
	 * {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDereference(GParser.DereferenceContext ctx);

	/**
	 * Enter a parse tree produced by the {@code simpleCase} labeled alternative in
	 * {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSimpleCase(GParser.SimpleCaseContext ctx);

	/**
	 * Exit a parse tree produced by the {@code simpleCase} labeled alternative in
	 * {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSimpleCase(GParser.SimpleCaseContext ctx);

	/**
	 * Enter a parse tree produced by the {@code cast} labeled alternative in
	 * {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCast(GParser.CastContext ctx);

	/**
	 * Exit a parse tree produced by the {@code cast} labeled alternative in
	 * {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCast(GParser.CastContext ctx);

	/**
	 * Enter a parse tree produced by the {@code constantDefault} labeled
	 * alternative in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterConstantDefault(GParser.ConstantDefaultContext ctx);

	/**
	 * Exit a parse tree produced by the {@code constantDefault} labeled
	 * alternative in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitConstantDefault(GParser.ConstantDefaultContext ctx);

	/**
	 * Enter a parse tree produced by the {@code columnReference} labeled
	 * alternative in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterColumnReference(GParser.ColumnReferenceContext ctx);

	/**
	 * Exit a parse tree produced by the {@code columnReference} labeled
	 * alternative in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitColumnReference(GParser.ColumnReferenceContext ctx);

	/**
	 * Enter a parse tree produced by the {@code parenthesizedExpression} labeled
	 * alternative in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterParenthesizedExpression(GParser.ParenthesizedExpressionContext ctx);

	/**
	 * Exit a parse tree produced by the {@code parenthesizedExpression} labeled
	 * alternative in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitParenthesizedExpression(GParser.ParenthesizedExpressionContext ctx);

	/**
	 * Enter a parse tree produced by the {@code star} labeled alternative in
	 * {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterStar(GParser.StarContext ctx);

	/**
	 * Exit a parse tree produced by the {@code star} labeled alternative in
	 * {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitStar(GParser.StarContext ctx);

	/**
	 * Enter a parse tree produced by the {@code question} labeled alternative in
	 * {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterQuestion(GParser.QuestionContext ctx);

	/**
	 * Exit a parse tree produced by the {@code question} labeled alternative in
	 * {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitQuestion(GParser.QuestionContext ctx);

	/**
	 * Enter a parse tree produced by the {@code functionCall} labeled alternative
	 * in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFunctionCall(GParser.FunctionCallContext ctx);

	/**
	 * Exit a parse tree produced by the {@code functionCall} labeled alternative
	 * in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFunctionCall(GParser.FunctionCallContext ctx);

	/**
	 * Enter a parse tree produced by the {@code searchedCase} labeled alternative
	 * in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSearchedCase(GParser.SearchedCaseContext ctx);

	/**
	 * Exit a parse tree produced by the {@code searchedCase} labeled alternative
	 * in {@link GParser#primaryExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSearchedCase(GParser.SearchedCaseContext ctx);

	/**
	 * Enter a parse tree produced by the {@code nullLiteral} labeled alternative
	 * in {@link GParser#constant}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNullLiteral(GParser.NullLiteralContext ctx);

	/**
	 * Exit a parse tree produced by the {@code nullLiteral} labeled alternative in
	 * {@link GParser#constant}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNullLiteral(GParser.NullLiteralContext ctx);

	/**
	 * Enter a parse tree produced by the {@code typeConstructor} labeled
	 * alternative in {@link GParser#constant}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTypeConstructor(GParser.TypeConstructorContext ctx);

	/**
	 * Exit a parse tree produced by the {@code typeConstructor} labeled
	 * alternative in {@link GParser#constant}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTypeConstructor(GParser.TypeConstructorContext ctx);

	/**
	 * Enter a parse tree produced by the {@code numericLiteral} labeled
	 * alternative in {@link GParser#constant}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNumericLiteral(GParser.NumericLiteralContext ctx);

	/**
	 * Exit a parse tree produced by the {@code numericLiteral} labeled
	 * alternative in {@link GParser#constant}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNumericLiteral(GParser.NumericLiteralContext ctx);

	/**
	 * Enter a parse tree produced by the {@code booleanLiteral} labeled
	 * alternative in {@link GParser#constant}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterBooleanLiteral(GParser.BooleanLiteralContext ctx);

	/**
	 * Exit a parse tree produced by the {@code booleanLiteral} labeled
	 * alternative in {@link GParser#constant}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitBooleanLiteral(GParser.BooleanLiteralContext ctx);

	/**
	 * Enter a parse tree produced by the {@code stringLiteral} labeled
	 * alternative in {@link GParser#constant}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterStringLiteral(GParser.StringLiteralContext ctx);

	/**
	 * Exit a parse tree produced by the {@code stringLiteral} labeled alternative
	 * in {@link GParser#constant}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitStringLiteral(GParser.StringLiteralContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#comparisonOperator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterComparisonOperator(GParser.ComparisonOperatorContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#comparisonOperator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitComparisonOperator(GParser.ComparisonOperatorContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#booleanValue}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterBooleanValue(GParser.BooleanValueContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#booleanValue}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitBooleanValue(GParser.BooleanValueContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#primitiveDataType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterPrimitiveDataType(GParser.PrimitiveDataTypeContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#primitiveDataType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitPrimitiveDataType(GParser.PrimitiveDataTypeContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#whenClause}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterWhenClause(GParser.WhenClauseContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#whenClause}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitWhenClause(GParser.WhenClauseContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#qualifiedName}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterQualifiedName(GParser.QualifiedNameContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#qualifiedName}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitQualifiedName(GParser.QualifiedNameContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#identifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterIdentifier(GParser.IdentifierContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#identifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitIdentifier(GParser.IdentifierContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#unquotedIdentifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterUnquotedIdentifier(GParser.UnquotedIdentifierContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#unquotedIdentifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitUnquotedIdentifier(GParser.UnquotedIdentifierContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link GParser#quotedIdentifierAlternative}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterQuotedIdentifierAlternative(GParser.QuotedIdentifierAlternativeContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link GParser#quotedIdentifierAlternative}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitQuotedIdentifierAlternative(GParser.QuotedIdentifierAlternativeContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#quotedIdentifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterQuotedIdentifier(GParser.QuotedIdentifierContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#quotedIdentifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitQuotedIdentifier(GParser.QuotedIdentifierContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#decimalLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDecimalLiteral(GParser.DecimalLiteralContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#decimalLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDecimalLiteral(GParser.DecimalLiteralContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#scientificDecimalLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterScientificDecimalLiteral(GParser.ScientificDecimalLiteralContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#scientificDecimalLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitScientificDecimalLiteral(GParser.ScientificDecimalLiteralContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#integerLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterIntegerLiteral(GParser.IntegerLiteralContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#integerLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitIntegerLiteral(GParser.IntegerLiteralContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#bigIntLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterBigIntLiteral(GParser.BigIntLiteralContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#bigIntLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitBigIntLiteral(GParser.BigIntLiteralContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#smallIntLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSmallIntLiteral(GParser.SmallIntLiteralContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#smallIntLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSmallIntLiteral(GParser.SmallIntLiteralContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#tinyIntLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTinyIntLiteral(GParser.TinyIntLiteralContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#tinyIntLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTinyIntLiteral(GParser.TinyIntLiteralContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#doubleLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDoubleLiteral(GParser.DoubleLiteralContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#doubleLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDoubleLiteral(GParser.DoubleLiteralContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#nonReserved}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNonReserved(GParser.NonReservedContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#nonReserved}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNonReserved(GParser.NonReservedContext ctx);
}
