/*
 * OQL clause grammar: splits "SELECT [TOP n] [DISTINCT] fields FROM entity [WHERE ...] [GROUP BY ...]
 * [HAVING ...] [ORDER BY ...]" into its clauses. A clause body is kept as a flat list of tokens
 * (QExprVisitor joins them with spaces); the g parser reads the bodies later.
 * Keywords are upper case: QParser reads through NoCaseStringStream, which folds look-ahead to upper case.
 */
grammar Q;

parse
    : queryStatement EOF
    ;

queryStatement
    : SELECT top? distinct? selectFields fromEntity whereFilters? groupBys? having? orderBys?
    ;

top
    : TOP number
    ;

distinct
    : DISTINCT
    ;

selectFields
    : expressionList?
    ;

fromEntity
    : FROM qualifiedName
    ;

whereFilters
    : WHERE expressionList
    ;

groupBys
    : GROUP BY expressionList
    ;

having
    : HAVING expressionList
    ;

orderBys
    : ORDER BY expressionList
    ;

expressionList
    : expression+
    ;

expression
    : qualifiedName
    | number
    | STRING
    | ASTERISK
    | SYMBOL
    ;

qualifiedName
    : identifier ('.' identifier)* ('.' ASTERISK)?
    ;

identifier
    : IDENTIFIER
    | BACKQUOTED_IDENTIFIER
    | nonReserved
    ;

nonReserved
    : TOP | BY
    ;

number
    : INTEGER_VALUE
    | DECIMAL_VALUE
    ;

SELECT: 'SELECT';
TOP: 'TOP';
DISTINCT: 'DISTINCT';
FROM: 'FROM';
WHERE: 'WHERE';
GROUP: 'GROUP';
BY: 'BY';
HAVING: 'HAVING';
ORDER: 'ORDER';

ASTERISK: '*';

SYMBOL
    : '<=' | '>=' | '<>' | '!=' | '==' | '||' | '=' | '<' | '>' | '!'
    | '+' | '-' | '/' | '%' | '(' | ')' | ',' | '?'
    ;

STRING
    : '\'' ( ~('\''|'\\') | ('\\' .) | '\'\'' )* '\''
    | '"' ( ~('"'|'\\') | ('\\' .) )* '"'
    ;

INTEGER_VALUE
    : DIGIT+
    ;

DECIMAL_VALUE
    : DIGIT+ '.' DIGIT+
    ;

IDENTIFIER
    : (LETTER | DIGIT | '_')+
    ;

BACKQUOTED_IDENTIFIER
    : '`' ( ~'`' | '``' )* '`'
    ;

fragment DIGIT
    : [0-9]
    ;

fragment LETTER
    : [A-Z] | [\u0080-\uFFFE]
    ;

WS
    : [ \r\n\t]+ -> channel(HIDDEN)
    ;
