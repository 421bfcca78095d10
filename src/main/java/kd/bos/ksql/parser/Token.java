/*
 * Holds one lexical unit as a numeric kind, a compare text and the text as written, plus its
 * offset in the source. The is and isPunctuation checks let a parser test a token against a word
 * or symbol without first branching on its kind. toString prints the written form, or a fixed
 * marker for the end of input.
 */
package kd.bos.ksql.parser;

/**
 * A lexical token of KSQL. Keywords carry their upper-case text in value; every token keeps the
 * text as written in orgValue. The static tokens are the KSQL catalog names the formatters map to
 * each database's own catalog.
 */
public class Token {
    /**
     * Codes stored in type: is() accepts only KEYWORD and IDENTIFIER, isPunctuation only
     * PUNCTUATION, and toString treats only EOF specially, so other kinds never match a word or
     * symbol.
     */
    public static final int IDENTIFIER = 1;
    public static final int VARIANT = 2;
    public static final int KEYWORD = 3;
    public static final int INT = 4;
    public static final int FLOAT = 5;
    public static final int CHAR = 6;
    public static final int NCHAR = 7;
    public static final int PUNCTUATION = 8;
    public static final int EOF = 12;

    /**
     * Shared instances built with the two-argument constructor, so value and orgValue hold the
     * same text and pos is -1, as they come from no source text.
     */
    public static final Token USERTABLES = new Token(IDENTIFIER, "KSQL_USERTABLES");
    public static final Token USERCOLUMNS = new Token(IDENTIFIER, "KSQL_USERCOLUMNS");
    public static final Token USERVIEWS = new Token(IDENTIFIER, "KSQL_USERVIEWS");
    public static final Token SYSINDEXES = new Token(IDENTIFIER, "KSQL_INDEXES");
    public static final Token INDCOLUMNS = new Token(IDENTIFIER, "KSQL_INDCOLUMNS");
    public static final Token SYSCONSTRAINTS = new Token(IDENTIFIER, "KSQL_CONSTRAINTS");
    public static final Token TABLECOLUMNDEFAULTVALUE = new Token(IDENTIFIER, "KSQL_TABLECOLUMNDEFAULTVALUE");
    public static final Token TABNAME = new Token(IDENTIFIER, "KSQL_TABNAME");
    public static final Token INDNAME = new Token(IDENTIFIER, "KSQL_INDNAME");
    public static final Token KSQL_COL_NAME = new Token(IDENTIFIER, "KSQL_COL_NAME");
    public static final Token KSQL_COL_TABNAME = new Token(IDENTIFIER, "KSQL_COL_TABNAME");
    public static final Token KSQL_COL_DEFAULT = new Token(IDENTIFIER, "KSQL_COL_DEFAULT");
    public static final Token KSQL_COL_NULLABLE = new Token(IDENTIFIER, "KSQL_COL_NULLABLE");
    public static final Token KSQL_COL_TYPE = new Token(IDENTIFIER, "KSQL_COL_TYPE");
    public static final Token KSQL_COL_LENGTH = new Token(IDENTIFIER, "KSQL_COL_LENGTH");
    public static final Token KSQL_CONS_NAME = new Token(IDENTIFIER, "KSQL_CONS_NAME");
    public static final Token KSQL_CONS_TABNAME = new Token(IDENTIFIER, "KSQL_CONS_TABNAME");
    public static final Token KSQL_CONS_TYPE = new Token(IDENTIFIER, "KSQL_CONS_TYPE");
    public static final Token KSQL_CT_C = new Token(IDENTIFIER, "KSQL_CT_C");
    public static final Token KSQL_CT_F = new Token(IDENTIFIER, "KSQL_CT_F");
    public static final Token KSQL_CT_P = new Token(IDENTIFIER, "KSQL_CT_P");
    public static final Token KSQL_CT_U = new Token(IDENTIFIER, "KSQL_CT_U");

    /**
     * One of the code constants above; it decides which of the two matching checks can succeed.
     */
    public int type;
    /**
     * Compare text: is() matches it ignoring case, isPunctuation matches it exactly.
     */
    public String value;
    /**
     * The text as written, read by getOrgValue and toString; it has no setter, so it stays as
     * given at construction.
     */
    private String orgValue;
    /**
     * Offset of the token in the source text.
     */
    public int pos;

    /**
     * For tokens made without source text: orgValue repeats value and pos is -1.
     */
    public Token(int type, String value) {
        this(type, value, value, -1);
    }

    public Token(int type, String value, String orgValue, int pos) {
        this.type = type;
        this.value = value;
        this.orgValue = orgValue;
        this.pos = pos;
    }

    public String getOrgValue() {
        return orgValue;
    }

    /**
     * Example: a KEYWORD with value "SELECT" gives true for "select", while a CHAR literal with
     * the same text gives false, so a quoted string never reads as a word.
     */
    public boolean is(String word) {
        return (type == KEYWORD || type == IDENTIFIER) && value.equalsIgnoreCase(word);
    }

    /**
     * Case-sensitive, since symbols such as "(" or "," have no case to fold.
     */
    public boolean isPunctuation(String symbol) {
        return type == PUNCTUATION && value.equals(symbol);
    }

    /**
     * An EOF token prints as <EOF> whatever its orgValue holds.
     */
    public String toString() {
        return type == EOF ? "<EOF>" : orgValue;
    }
}
