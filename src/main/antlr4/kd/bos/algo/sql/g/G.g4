/*
 * Expression and query grammar of the DataSet engine. Keywords are upper case: the parser reads
 * through NoCaseStringStream, which folds look-ahead to upper case.
 * ASTBuilder compares token types by GParser's constants (GParser.OR ... GParser.PERCENT).
 * GVisitor, GBaseVisitor and GListener are kept as source files: generate without them.
 */
grammar G;

singleExpression
    : namedExpression EOF
    ;

query
    : queryNoWith EOF
    ;

queryNoWith
    : queryTerm queryOrganization                                        #singleInsertQuery
    ;

queryOrganization
    : (ORDER BY order+=sortItem (',' order+=sortItem)*)?
    ;

queryTerm
    : queryPrimary                                                       #queryTermDefault
    | left=queryTerm operator=UNION setQuantifier? right=queryTerm       #setOperation
    ;

queryPrimary
    : querySpecification                                                 #queryPrimaryDefault
    ;

subquery
    : '(' queryNoWith ')'
    ;

sortSet
    : order+=sortItem (',' order+=sortItem)* EOF
    ;

sortItem
    : expression ordering=(ASC | DESC)?
    ;

querySpecification
    : SELECT setQuantifier? namedExpressionSeq fromClause
      (WHERE where=booleanExpression)?
      aggregation?
      (HAVING having=booleanExpression)?
    ;

fromClause
    : FROM relation (',' relation)*
    ;

aggregation
    : GROUP BY groupingExpressions+=expression (',' groupingExpressions+=expression)*
    ;

setQuantifier
    : DISTINCT
    | ALL
    ;

relation
    : left=relation
      (CROSS JOIN right=relationPrimary
      | joinType JOIN right=relationPrimary joinCriteria?)               #joinRelation
    | relationPrimary                                                    #relationDefault
    ;

joinType
    : INNER?
    | LEFT OUTER?
    | RIGHT OUTER?
    | FULL OUTER?
    ;

joinCriteria
    : ON booleanExpression
    ;

relationPrimary
    : tableIdentifier (AS? strictIdentifier)?                            #tableName
    | '(' queryNoWith ')' (AS? strictIdentifier)?                        #aliasedQuery
    | '(' relation ')' (AS? strictIdentifier)?                           #aliasedRelation
    ;

tableIdentifier
    : (db=identifier '.')? table=identifier
    ;

namedExpression
    : expression (AS? identifier)?
    ;

namedExpressionSeq
    : namedExpression (',' namedExpression)*
    ;

expression
    : booleanExpression
    ;

booleanExpression
    : NOT booleanExpression                                              #logicalNot
    | predicated                                                         #booleanDefault
    | left=booleanExpression operator=AND right=booleanExpression        #logicalBinary
    | left=booleanExpression operator=OR right=booleanExpression         #logicalBinary
    ;

predicated
    : valueExpression predicate?
    ;

predicate
    : NOT? kind=IN '(' expression (',' expression)* ')'
    | NOT? kind=LIKE pattern=valueExpression
    | IS NOT? kind=NULL
    ;

valueExpression
    : primaryExpression                                                  #valueExpressionDefault
    | operator=(MINUS | PLUS) valueExpression                            #arithmeticUnary
    | left=valueExpression operator=(ASTERISK | SLASH | PERCENT) right=valueExpression  #arithmeticBinary
    | left=valueExpression operator=(PLUS | MINUS) right=valueExpression #arithmeticBinary
    | left=valueExpression CONCAT_PIPE right=valueExpression             #stringAdd
    | left=valueExpression comparisonOperator right=valueExpression      #comparison
    ;

primaryExpression
    : constant                                                           #constantDefault
    | ASTERISK                                                           #star
    | qualifiedName '.' ASTERISK                                         #star
    | '?'                                                                #question
    | qualifiedName '(' (setQuantifier? expression (',' expression)*)? ')'  #functionCall
    | CASE valueExpression whenClause+ (ELSE elseExpression=expression)? END  #simpleCase
    | CASE whenClause+ (ELSE elseExpression=expression)? END             #searchedCase
    | CAST '(' expression AS dataType ')'                                #cast
    | identifier                                                         #columnReference
    | base=primaryExpression '.' fieldName=identifier                    #dereference
    | '(' expression ')'                                                 #parenthesizedExpression
    ;

constant
    : NULL                                                               #nullLiteral
    | identifier STRING                                                  #typeConstructor
    | number                                                             #numericLiteral
    | booleanValue                                                       #booleanLiteral
    | STRING                                                             #stringLiteral
    ;

comparisonOperator
    : EQ | NSEQ | NEQ | NEQJ | LT | LTE | GT | GTE
    ;

booleanValue
    : TRUE | FALSE
    ;

dataType
    : identifier ('(' INTEGER_VALUE (',' INTEGER_VALUE)* ')')?           #primitiveDataType
    ;

whenClause
    : WHEN condition=expression THEN result=expression
    ;

qualifiedName
    : identifier ('.' identifier)*
    ;

identifier
    : strictIdentifier
    | JOIN | CROSS | INNER | LEFT | RIGHT | FULL | ON | UNION
    ;

strictIdentifier
    : IDENTIFIER                                                         #unquotedIdentifier
    | quotedIdentifier                                                   #quotedIdentifierAlternative
    | nonReserved                                                        #unquotedIdentifier
    ;

quotedIdentifier
    : BACKQUOTED_IDENTIFIER
    ;

number
    : MINUS? DECIMAL_VALUE                                               #decimalLiteral
    | MINUS? SCIENTIFIC_DECIMAL_VALUE                                    #scientificDecimalLiteral
    | MINUS? INTEGER_VALUE                                               #integerLiteral
    | MINUS? BIGINT_LITERAL                                              #bigIntLiteral
    | MINUS? SMALLINT_LITERAL                                            #smallIntLiteral
    | MINUS? TINYINT_LITERAL                                             #tinyIntLiteral
    | MINUS? DOUBLE_LITERAL                                              #doubleLiteral
    ;

nonReserved
    : ASC | DESC | OUTER | ORDER | GROUP | BY | ALL
    ;

SELECT: 'SELECT';
FROM: 'FROM';
AS: 'AS';
ALL: 'ALL';
DISTINCT: 'DISTINCT';
WHERE: 'WHERE';
GROUP: 'GROUP';
BY: 'BY';
HAVING: 'HAVING';
OR: 'OR';
AND: 'AND';
IN: 'IN';
NOT: 'NOT' | '!';
IS: 'IS';
LIKE: 'LIKE';
NULL: 'NULL';
TRUE: 'TRUE';
FALSE: 'FALSE';
ORDER: 'ORDER';
ASC: 'ASC';
DESC: 'DESC';
CASE: 'CASE';
WHEN: 'WHEN';
THEN: 'THEN';
ELSE: 'ELSE';
END: 'END';
CAST: 'CAST';
JOIN: 'JOIN';
CROSS: 'CROSS';
INNER: 'INNER';
LEFT: 'LEFT';
RIGHT: 'RIGHT';
FULL: 'FULL';
OUTER: 'OUTER';
ON: 'ON';
UNION: 'UNION';

EQ  : '=' | '==';
NSEQ: '<=>';
NEQ : '<>';
NEQJ: '!=';
LT  : '<';
LTE : '<=';
GT  : '>';
GTE : '>=';

PLUS: '+';
MINUS: '-';
ASTERISK: '*';
SLASH: '/';
PERCENT: '%';
CONCAT_PIPE: '||';

STRING
    : '\'' ( ~('\''|'\\') | ('\\' .) )* '\''
    | '"' ( ~('"'|'\\') | ('\\' .) )* '"'
    ;

BIGINT_LITERAL
    : DIGIT+ 'L'
    ;

SMALLINT_LITERAL
    : DIGIT+ 'S'
    ;

TINYINT_LITERAL
    : DIGIT+ 'Y'
    ;

INTEGER_VALUE
    : DIGIT+
    ;

DECIMAL_VALUE
    : DIGIT+ '.' DIGIT*
    | '.' DIGIT+
    ;

SCIENTIFIC_DECIMAL_VALUE
    : DIGIT+ ('.' DIGIT*)? EXPONENT
    | '.' DIGIT+ EXPONENT
    ;

DOUBLE_LITERAL
    : (INTEGER_VALUE | DECIMAL_VALUE | SCIENTIFIC_DECIMAL_VALUE) 'D'
    ;

IDENTIFIER
    : (LETTER | DIGIT | '_')+
    ;

BACKQUOTED_IDENTIFIER
    : '`' ( ~'`' | '``' )* '`'
    ;

fragment EXPONENT
    : 'E' [+-]? DIGIT+
    ;

fragment DIGIT
    : [0-9]
    ;

fragment LETTER
    : [A-Z] | [\u0080-\uFFFE]
    ;

SIMPLE_COMMENT
    : '--' ~[\r\n]* '\r'? '\n'? -> channel(HIDDEN)
    ;

BRACKETED_COMMENT
    : '/*' .*? '*/' -> channel(HIDDEN)
    ;

WS
    : [ \r\n\t]+ -> channel(HIDDEN)
    ;

UNRECOGNIZED
    : .
    ;
