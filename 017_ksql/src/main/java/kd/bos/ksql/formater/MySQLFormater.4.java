package kd.bos.ksql.formater;

import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;

/**
 * SQL formater for MySQL.
 */
public class MySQLFormater extends SQLFormater {

    // Maps each SQL function call onto its MySQL equivalent.
    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr x) throws FormaterException {
        // An owner is written as a qualifying prefix, for example owner.FUNC(...).
        if (x.owner != null) {
            formatExpr(x.owner);
            buffer.append('.');
        }

        // Upper-casing once makes every name comparison below case-insensitive.
        String methodNameI = x.methodName.toUpperCase();

        // Math and date/time functions are tried first. If one of them writes the call, nothing
        // more is appended here.
        if (formatMathFunc(methodNameI, x)) {
            return;
        }

        if (this.formatDateTimeFunc(methodNameI, x)) {
            return;
        }

        // Each branch below checks the exact argument count before writing anything, and throws
        // otherwise.
        if (methodNameI.compareTo("ASCII") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("ASCII(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("CHAR") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("CHAR(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // CHARINDEX becomes LOCATE with the arguments in the same order. The optional third
        // argument is the starting position.
        if (methodNameI.compareTo("CHARINDEX") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("LOCATE(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else if (x.parameters.size() == 3) {
                buffer.append("LOCATE(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // Only the two-argument form is accepted, so longer concatenations must be nested.
        if (methodNameI.compareTo("CONCAT") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("CONCAT(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LEFT") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("LEFT(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // LEN and LENGTH both map to LENGTH.
        if (methodNameI.compareTo("LEN") == 0 || methodNameI.compareTo("LENGTH") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LENGTH(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LENGTH") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LEN(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LOWER") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LOWER(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // LCASE maps to LOWER.
        if (methodNameI.compareTo("LCASE") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LOWER(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LTRIM") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("LTRIM(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("REPLACE") == 0) {
            if (x.parameters.size() == 3) {
                buffer.append("REPLACE(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("RIGHT") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("RIGHT(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("RTRIM") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("RTRIM(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("SOUNDEX") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("SOUNDEX(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("SUBSTRING") == 0) {
            if (x.parameters.size() == 3) {
                buffer.append("SUBSTRING(");
                formatExpr((SqlExpr) x.parameters.get(0), false);
                buffer.append(", ");
                // MySQL counts substring positions from 1: a start of 0 becomes 1
                if (x.parameters.get(1) instanceof SqlIntExpr) {
                    int startIndex = ((SqlIntExpr) x.parameters.get(1)).value;
                    if (startIndex < 1) {
                        if (startIndex == 0) {
                            // The replacement is written back into the caller's parameter list, so
                            // the expression tree itself now holds 1 after formatting.
                            x.parameters.set(1, new SqlIntExpr(1));
                        }
                        // A negative literal start is rejected. A start that is not an integer
                        // literal is passed through unchecked.
                        if (startIndex < 0) {
                            throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 1S.");
                        }
                    }
                }
                formatExpr((SqlExpr) x.parameters.get(1), false);
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(2), false);
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("TRIM") == 0) {
            if (x.parameters.size() == 1) {
                // TRIM is written as nested left and right trims.
                buffer.append("LTRIM(RTRIM(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append("))");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // UCASE maps to UPPER.
        if (methodNameI.compareTo("UCASE") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("UPPER(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("UPPER") == 0) {

            if (x.parameters.size() == 1) {
                buffer.append("UPPER(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("TO_DECIMAL") == 0 || methodNameI.compareTo("DECIMAL") == 0 || methodNameI.compareTo("DEC") == 0) {
            if (x.parameters.size() == 1) {
                // A NULL argument is written as plain NULL instead of being cast.
                if (!(x.parameters.get(0) instanceof SqlNullExpr)) {
                    buffer.append("CAST(");
                    formatExpr((SqlExpr) x.parameters.get(0));
                    buffer.append(" AS DECIMAL)");
                } else {
                    formatNullExpr((SqlNullExpr) (x.parameters.get(0)));
                }
            } else if (x.parameters.size() == 3) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(" AS DECIMAL(");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(2));
                buffer.append("))");
            } else {
                throw new FormaterException("TO_DECIMAL's parameters num: " + x.parameters.size());
            }
            return;
        }

        if (methodNameI.compareTo("TO_BLOB") == 0 || methodNameI.compareTo("BLOB") == 0) {

            if (x.parameters.size() == 1) {
                if (x.parameters.get(0) instanceof SqlNullExpr) {
                    formatNullExpr((SqlNullExpr) (x.parameters.get(0)));
                }
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("TOCHAR") == 0 || methodNameI.compareTo("TO_CHAR") == 0) {
            if (x.parameters.size() == 1) {
                if (x.parameters.get(0) instanceof SqlNullExpr) {
                    formatNullExpr((SqlNullExpr) (x.parameters.get(0)));
                } else {
                    // Concatenating with an empty string turns the value into a string without
                    // choosing a target length.
                    buffer.append("CONCAT('', ");
                    formatExpr((SqlExpr) x.parameters.get(0));
                    buffer.append(")");
                }
                return;
            }

            // The format is matched against the parameter's toString(), ignoring case. Only these
            // two exact date patterns are recognised.
            if (x.parameters.size() == 2 && x.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD")) {
                buffer.append("CONCAT('', DATE(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append("))");
                return;
            }
            if (x.parameters.size() == 2 && x.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS")) {
                buffer.append("CONCAT('', TIMESTAMP(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append("))");
                return;
            }

            // number format: TO_CHAR(value, 'NUMBER', style)
            if (x.parameters.size() == 3 && x.parameters.get(1).toString().equalsIgnoreCase("NUMBER")) {
                if (x.parameters.get(2) instanceof SqlCharExpr) {
                    String style = x.parameters.get(2).toString();
                    // String.split drops trailing empty pieces. "999D" therefore yields one piece
                    // and scale 0, while "9D9D9" yields three pieces and is rejected.
                    if (!(style.split("D").length > 0 && style.split("D").length < 3))
                        throw new FormaterException("TO_CHAR()'s NUMBER style not valid.");
                    // The style splits on 'D' into integer and fraction parts, and only '9'
                    // characters are counted. For "999D99", that is 3 integer digits and 2
                    // fraction digits, giving DECIMAL(5, 2).
                    char[] integerStyle = style.split("D")[0].toCharArray();
                    // With no 'D' in the style, every '9' counts as an integer digit and the scale
                    // is 0.
                    char[] radixStyle = style.split("D").length > 1 ? style.split("D")[1].toCharArray() : new char[0];
                    int countInteger = 0;
                    for (int i = 0; i < integerStyle.length; i++) {
                        if (integerStyle[i] == '9') {
                            countInteger++;
                        }
                    }
                    int countradix = 0;
                    for (int i = 0; i < radixStyle.length; i++) {
                        if (radixStyle[i] == '9') {
                            countradix++;
                        }
                    }
                    //CONVERT(CAST(COLUMN_NAME AS DECIMAL(8,3)), CHAR)
                    buffer.append("CONVERT(");
                    buffer.append("CAST(");
                    formatExpr((SqlExpr) x.parameters.get(0));
                    buffer.append(" AS DECIMAL(");
                    // Precision is the total count of '9's and scale is the fraction count, so
                    // precision is never less than scale.
                    buffer.append(countInteger + countradix);
                    buffer.append(", ");
                    buffer.append(countradix);
                    buffer.append("), CHAR");
                    buffer.append("))");
                    return;

                } else if (x.parameters.get(2) instanceof SqlIntExpr) {
                    // An integer third argument is used as the decimal count of STR, with a fixed
                    // total width of 38. The trims remove the padding STR adds.
                    buffer.append("LTRIM(RTRIM(STR(");
                    formatExpr((SqlExpr) x.parameters.get(0));
                    buffer.append(", 38, ");
                    formatExpr((SqlExpr) x.parameters.get(2));
                    buffer.append(")))");
                    return;
                }
                return;
            }
            // Any other TO_CHAR arity or format falls through to this error.
            throw new FormaterException("ERROR");
        }

        // the optional second parameter is ignored
        if (methodNameI.compareTo("TONVARCHAR") == 0 || methodNameI.compareTo("TO_NVARCHAR") == 0) {
            if (x.parameters.size() == 1) {
                formatExpr((SqlExpr) x.parameters.get(0));
            } else if (x.parameters.size() == 2) {
                formatExpr((SqlExpr) x.parameters.get(0));
                return;

            } else {
                throw new FormaterException("Unrecognized parameters");
            }
            return;
        }

        // the optional second parameter is ignored
        if (methodNameI.compareTo("TOVARCHAR") == 0 || methodNameI.compareTo("TO_VARCHAR") == 0) {
            if (x.parameters.size() == 1) {
                formatExpr((SqlExpr) x.parameters.get(0));
            } else if (x.parameters.size() == 2) {
                formatExpr((SqlExpr) x.parameters.get(0));
                return;

            } else {
                throw new FormaterException("Unrecognized parameters");
            }
            return;
        }

        if (methodNameI.compareTo("CONVERT") == 0) {
            // The first parameter names the target type as a bare identifier, and the second is
            // the value. This is the reverse of MySQL's CONVERT(value, type) order.
            if (x.parameters.get(0) instanceof SqlIdentifierExpr) {
                SqlIdentifierExpr identExpr = (SqlIdentifierExpr) x.parameters.get(0);
                if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
                    buffer.append("CONVERT(");
                    formatExpr((SqlExpr) x.parameters.get(1)); // value
                    buffer.append(", DATETIME)");
                    return;
                }
                // All character target types collapse to CHAR, and any length is not carried over.
                if (identExpr.value.compareToIgnoreCase("VARCHAR") == 0 || identExpr.value.compareToIgnoreCase("NVARCHAR") == 0 || identExpr.value.compareToIgnoreCase("CHAR") == 0 || identExpr.value.compareToIgnoreCase("NCHAR") == 0) {
                    buffer.append("CONVERT(");
                    formatExpr((SqlExpr) x.parameters.get(1)); // value
                    buffer.append(", CHAR)");
                    return;
                }
                // Target types other than DATETIME and the character types are rejected.
                throw new FormaterException("unexpect expression:" + identExpr.value);
            } else {
                throw new FormaterException("unexpect parameter:" + x.parameters.get(0));
            }
        }

        if (methodNameI.compareTo("NEWID") == 0) {
            if (x.parameters.size() == 0) {
                // The generated UUID is lower-cased.
                buffer.append("LOWER(uuid())");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }
        if (methodNameI.compareTo("NEWBOSID") == 0) {
            if (x.parameters.size() == 1) {
                buffer.append("NEWBOSID(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
            return;
        }

        if (methodNameI.compareTo("FIND_IN_SET") == 0) {
            if (x.parameters.size() == 2) {
                buffer.append("FIND_IN_SET");
                buffer.append("(");
                // Both arguments are appended through their own toString(), not through
                // formatExpr. A trailing space follows the closing parenthesis.
                buffer.append(x.parameters.get(0));
                buffer.append(",");
                buffer.append(x.parameters.get(1));
                buffer.append(") ");
            } else {
                throw new FormaterException("Unrecognized parameters");

            }
            return;
        }
        if (methodNameI.compareTo("NOT_FIND_IN_SET") == 0) {
            if (x.parameters.size() == 2) {
                // The NOT prefix negates the result, so a zero (not found) position becomes true.
                buffer.append("NOT FIND_IN_SET");
                buffer.append("(");
                buffer.append(x.parameters.get(0));
                buffer.append(",");
                buffer.append(x.parameters.get(1));
                buffer.append(") ");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
            return;
        }
        if (methodNameI.compareTo("ISNULL") == 0) {
            if(x.parameters.size() == 2) {
                // The two-argument ISNULL maps onto COALESCE, which returns the first non-NULL
                // argument.
                buffer.append("COALESCE(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }
        if (methodNameI.compareTo("NULLIF") == 0) {
            if(x.parameters.size() == 2) {
                buffer.append("NULLIF(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) x.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }
        // The value is converted to DECIMAL without a precision or scale.
        if (methodNameI.compareTo("TO_NUMBER") == 0) {
            if(x.parameters.size() == 1) {
                buffer.append("CONVERT(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", DECIMAL)");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }
        if (methodNameI.compareTo("TO_INT") == 0 || methodNameI.compareTo("TO_INTEGER") == 0) {
            if(x.parameters.size() == 1) {
                // FLOOR rounds toward negative infinity, so 2.7 becomes 2 and -2.5 becomes -3.
                buffer.append("FLOOR(CONVERT(");
                formatExpr((SqlExpr) x.parameters.get(0));
                buffer.append(", DECIMAL))");
            } else {
                throw new FormaterException("ERROR");
            }
        } else {
            // Every name not matched above is handed to the generic handler, so unknown functions
            // never raise an error here.
            formeatUnkownMethodInvokeExpr(x);
        }
    }

}
