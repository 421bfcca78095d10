package kd.bos.ksql.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.ksql.exception.ParserException;

/**
 * Splits KSQL text into tokens. Comments are skipped; string literals keep their doubled quotes;
 * "quoted" and [bracketed] names stay as written.
 */
public class Lexer {
    static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE", "AND", "OR",
            "NOT", "IN", "IS", "NULL", "LIKE", "ESCAPE", "BETWEEN", "EXISTS", "CASE", "WHEN", "THEN", "ELSE", "END",
            "AS", "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "GROUP", "BY", "HAVING", "ORDER",
            "ASC", "DESC", "UNION", "ALL", "DISTINCT", "TOP", "INTO", "INSERT", "VALUES", "UPDATE", "SET", "DELETE",
            "CREATE", "TABLE", "INDEX", "UNIQUE", "ALTER", "DROP", "CONSTRAINT", "PRIMARY", "FOREIGN", "REFERENCES",
            "CHECK", "DEFAULT", "VIEW", "EXEC", "EXECUTE", "IF", "WHILE", "BEGIN", "DECLARE", "WITH", "OVER",
            "PARTITION"));

    private final String text;
    private final boolean skipComment;
    private int pos;

    public Lexer(String text) {
        this(text, true);
    }

    /**
     * With skipComment false, a comment is returned as one PUNCTUATION token holding its text.
     */
    public Lexer(String text, boolean skipComment) {
        this.text = text;
        this.skipComment = skipComment;
    }

    public Token next() throws ParserException {
        for (;;) {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos >= text.length()) {
                return new Token(Token.EOF, "", "", pos);
            }
            int start = pos;
            if (text.startsWith("--", pos)) {
                int end = text.indexOf('\n', pos);
                pos = end < 0 ? text.length() : end + 1;
            } else if (text.startsWith("/*", pos)) {
                int end = text.indexOf("*/", pos + 2);
                if (end < 0) {
                    throw new ParserException("unclosed comment at " + start);
                }
                pos = end + 2;
            } else {
                return readToken();
            }
            if (!skipComment) {
                String comment = text.substring(start, pos);
                return new Token(Token.PUNCTUATION, comment, comment, start);
            }
        }
    }

    private Token readToken() throws ParserException {
        int start = pos;
        char c = text.charAt(pos);
        if ((c == 'N' || c == 'n') && pos + 1 < text.length() && text.charAt(pos + 1) == '\'') {
            pos++;
            String s = readQuoted('\'');
            return new Token(Token.NCHAR, s, text.substring(start, pos), start);
        }
        if (c == '\'') {
            String s = readQuoted('\'');
            return new Token(Token.CHAR, s, text.substring(start, pos), start);
        }
        if (c == '"') {
            readQuoted('"');
            String s = text.substring(start, pos);
            return new Token(Token.IDENTIFIER, s, s, start);
        }
        if (c == '[') {
            int end = text.indexOf(']', pos);
            if (end < 0) {
                throw new ParserException("unclosed [ at " + start);
            }
            pos = end + 1;
            String s = text.substring(start, pos);
            return new Token(Token.IDENTIFIER, s, s, start);
        }
        if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
            return readNumber();
        }
        if (isNameStart(c)) {
            pos++;
            while (pos < text.length() && isNamePart(text.charAt(pos))) {
                pos++;
            }
            String s = text.substring(start, pos);
            if (c == '@') {
                return new Token(Token.VARIANT, s, s, start);
            }
            String upper = s.toUpperCase(Locale.ENGLISH);
            if (KEYWORDS.contains(upper)) {
                return new Token(Token.KEYWORD, upper, s, start);
            }
            return new Token(Token.IDENTIFIER, s, s, start);
        }
        String[] symbols = { "<=", ">=", "<>", "!=", "!<", "!>", "||", ">>", "::" };
        for (String symbol : symbols) {
            if (text.startsWith(symbol, pos)) {
                pos += symbol.length();
                return new Token(Token.PUNCTUATION, symbol, symbol, start);
            }
        }
        if ("(),;.+-*/%=<>?{}:&|^~".indexOf(c) >= 0) {
            pos++;
            String s = String.valueOf(c);
            return new Token(Token.PUNCTUATION, s, s, start);
        }
        throw new ParserException("unexpected character '" + c + "' at " + start);
    }

    /**
     * Returns the text between the quotes with doubled quotes left doubled.
     */
    private String readQuoted(char quote) throws ParserException {
        int start = pos;
        pos++;
        for (;;) {
            if (pos >= text.length()) {
                throw new ParserException("unclosed literal at " + start);
            }
            if (text.charAt(pos) == quote) {
                if (pos + 1 < text.length() && text.charAt(pos + 1) == quote) {
                    pos += 2;
                    continue;
                }
                pos++;
                return text.substring(start + 1, pos - 1);
            }
            pos++;
        }
    }

    private Token readNumber() {
        int start = pos;
        boolean isFloat = false;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        if (pos < text.length() && text.charAt(pos) == '.') {
            isFloat = true;
            pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        if (pos + 1 < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')
                && (Character.isDigit(text.charAt(pos + 1)) || text.charAt(pos + 1) == '-' || text.charAt(pos + 1) == '+')) {
            isFloat = true;
            pos += 2;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        String s = text.substring(start, pos);
        return new Token(isFloat ? Token.FLOAT : Token.INT, s, s, start);
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '#' || c == '@' || c == '$';
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$' || c == '@';
    }

    public String getText() {
        return text;
    }
}
