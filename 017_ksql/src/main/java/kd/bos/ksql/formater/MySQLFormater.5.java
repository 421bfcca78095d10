package kd.bos.ksql.formater;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;

/**
 * Writes MySQL syntax for method calls into the inherited buffer; this part covers date and time
 * functions.
 */
public class MySQLFormater extends SQLFormater {

	/*
	 * Writes the MySQL form of a date/time function call.
	 * Returns false when the function is not handled here.
	 */
	private boolean formatDateTimeFunc(String methodNameI, SqlMethodInvokeExpr expr) throws FormaterException
	{
		// Names are matched with compareTo, so they must arrive in exactly this upper case;
		// "curdate" would not match any branch.
		if(methodNameI.compareTo("CURDATE") == 0)
		{
			if(expr.parameters.size() == 0)
			{
				buffer.append("CURDATE()");
				return true;
			}
			
			// A known function name with the wrong argument count throws instead of returning
			// false, so it never falls through to other formatting.
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("CURTIME") == 0)
		{
			if(expr.parameters.size() == 0)
			{
				// CONCAT with an empty string makes the time come back as a string rather than a
				// TIME value.
				buffer.append("CONCAT('', CURTIME())");
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DATEADD") == 0 || methodNameI.compareTo("DATETIMEADD") == 0)
		{
			// In the two-argument form the second argument is a number of seconds added to the
			// first: DATEADD(d, 90) becomes DATE_ADD(d, INTERVAL 90 SECOND).
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" SECOND)");
				
				return true;
			}
			
			if(expr.parameters.size() == 3)
			{
				// The three-argument form is (datepart, number, date). The date is written first
				// and the unit last, so DATEADD(MM, 3, d) becomes DATE_ADD(d, INTERVAL 3 MONTH).
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(2));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				
				SqlExpr datepartExpr = (SqlExpr)expr.parameters.get(0);
				if(datepartExpr instanceof SqlIdentifierExpr) 
				{
					String datepart = ((SqlIdentifierExpr) datepartExpr).value;
					if(datepart == null || datepart.length() == 0)
					{
						throw new FormaterException("illegal datepart.");
					}

					// Upper-casing makes datepart matching case-insensitive. Minute uses MI or N
					// because M already means month.
					datepart = datepart.toUpperCase();
					if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
					{
						buffer.append(" YEAR)");
					}
					else if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
					{
						buffer.append(" MONTH)");
					}
					else if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
					{
						buffer.append(" DAY)");
					}
					else if("HOUR".equals(datepart) || "HH".equals(datepart))
					{
						buffer.append(" HOUR)");
					}
					else if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
					{
						buffer.append(" MINUTE)");
					}
					else if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
					{
						buffer.append(" SECOND)");
					}
					else 
					{
						throw new FormaterException("not support datepart:" + datepart);
					}
				}
				else 
				{
					throw new FormaterException("illegal datepart.");
				}
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DATEDIFF") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				// Two arguments count whole seconds from the first to the second. From 10:00:00 to
				// 10:01:30 this gives 90, and swapping the arguments gives -90.
				buffer.append("TIMESTAMPDIFF(SECOND, ");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(")");
				
				return true;
			}
			
			if(expr.parameters.size() == 3)
			{
				// TIMESTAMPDIFF takes its unit as the first argument, so the datepart is resolved
				// before either date is written.
				buffer.append("TIMESTAMPDIFF(");
				
				SqlExpr datepartExpr = (SqlExpr)expr.parameters.get(0);
				if(datepartExpr instanceof SqlIdentifierExpr) 
				{
					String datepart = ((SqlIdentifierExpr) datepartExpr).value;
					if(datepart == null || datepart.length() == 0)
					{
						throw new FormaterException("illegal datepart.");
					}

					datepart = datepart.toUpperCase();
					if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
					{
						buffer.append("YEAR");
					}
					else if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
					{
						buffer.append("MONTH");
					}
					else if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
					{
						buffer.append("DAY");
					}
					else if("HOUR".equals(datepart) || "HH".equals(datepart))
					{
						buffer.append("HOUR");
					}
					else if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
					{
						buffer.append("MINUTE");
					}
					else if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
					{
						buffer.append("SECOND");
					}
					else 
					{
						throw new FormaterException("not support datepart:" + datepart);
					}
				}
				
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(2));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
		}
		else if(methodNameI.compareTo("MONTHS_BETWEEN") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				// The arguments are written in the opposite order to the call: the second
				// parameter comes first.
				buffer.append("DATEDIFF(MONTH, ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
		}
		else if(methodNameI.compareTo("DAYS_BETWEEN") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATEDIFF(DAY, ");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
		}
		
		else if(methodNameI.compareTo("DAYNAME") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("DAYNAME(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DATENAME") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				SqlExpr datepartExpr = (SqlExpr)expr.parameters.get(0);
				if(datepartExpr instanceof SqlIdentifierExpr) 
				{
					String datepart = ((SqlIdentifierExpr) datepartExpr).value;
					if(datepart == null || datepart.length() == 0)
					{
						throw new FormaterException("illegal datepart.");
					}

					datepart = datepart.toUpperCase();
					
					// In this dialect DATENAME gives numeric parts. Each branch writes only the
					// second parameter, wrapped in the MySQL function for that part.
					if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart))
					{
						buffer.append("YEAR(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart))
					{
						buffer.append("MONTH(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("QUARTER".equals(datepart) || "QQ".equals(datepart) || "Q".equals(datepart))
					{
						buffer.append("QUARTER(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("DAYOFYEAR".equals(datepart) || "DY".equals(datepart) || "Y".equals(datepart))
					{
						buffer.append("DAYOFYEAR(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart))
					{
						buffer.append("DAY(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("WEEK".equals(datepart) || "WK".equals(datepart) || "WW".equals(datepart))
					{
						// In its default mode MySQL numbers weeks from 0; adding 1 makes the first
						// week of the year 1.
						buffer.append("WEEK(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(") + 1");
						
						return true;
					}
					
					if("WEEKDAY".equals(datepart) || "DW".equals(datepart))
					{
						// WEEKDAY gives 0 for Monday through 6 for Sunday. (w + 1) % 7 + 1 turns
						// this into 1 for Sunday through 7 for Saturday: Monday 0 gives 2,
						// Saturday 5 gives 7, Sunday 6 gives 1.
						buffer.append("((WEEKDAY(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(") + 1) % 7 + 1)");
						
						return true;
					}
					
					if("HOUR".equals(datepart) || "HH".equals(datepart))
					{
						buffer.append("HOUR(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart))
					{
						buffer.append("MINUTE(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart))
					{
						buffer.append("SECOND(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					if("MILLISECOND".equals(datepart) || "MS".equals(datepart))
					{
						buffer.append("MICROSECOND(");
						formatExpr((SqlExpr)expr.parameters.get(1));
						buffer.append(")");
						
						return true;
					}
					
					throw new FormaterException("not support datepart:" + datepart);
				}
				
				// a datepart that is not an identifier is left to the generic formatting
				return false;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DAYOFMONTH") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("DAYOFMONTH(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DAYOFWEEK") == 0
			|| methodNameI.compareTo("WEEKDAY") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				// This uses the same Sunday=1 to Saturday=7 mapping as DATENAME with WEEKDAY or
				// DW, so both spellings give the same number.
				buffer.append("((WEEKDAY(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(") + 1) % 7 + 1)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("DAYOFYEAR") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("DAYOFYEAR(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("GETDATE") == 0)
		{
			if(expr.parameters.size() == 0)
			{
				// GETDATE and NOW both produce NOW().
				buffer.append("NOW()");
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("HOUR") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("HOUR(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("MINUTE") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("MINUTE(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("MONTH") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("MONTH(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("MONTHNAME") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("MONTHNAME(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("NOW") == 0)
		{
			if(expr.parameters.size() == 0)
			{
				buffer.append("NOW()");
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("QUARTER") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("QUARTER(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("SECOND") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("SECOND(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("WEEK") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("WEEK(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				// This adds the same +1 week offset as DATENAME with WEEK, so the two forms agree.
				buffer.append(") + 1");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("YEAR") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				buffer.append("YEAR(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(")");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("TO_DATE") == 0)
		{
			if(expr.parameters.size() == 1)
			{
				// Only a single argument is accepted. The string is cast to DATETIME, and no
				// format pattern can be passed.
				buffer.append("CONVERT(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", DATETIME)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("MONTHS_BETWEEN") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("((YEAR(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(") - YEAR(");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(")) * 12 + ");
				
				buffer.append("MONTH(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(") - MONTH(");
				formatExpr((SqlExpr)expr.parameters.get(1));

				buffer.append("))");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_MONTHS") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				// The ADD_* family takes the date first and a signed count second, with the unit
				// fixed by the function name. ADD_MONTHS(d, -2) becomes DATE_ADD(d, INTERVAL -2
				// MONTH).
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" MONTH)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_YEARS") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" YEAR)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_DAYS") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" DAY)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_HOURS") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" HOUR)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_MINUTES") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" MINUTE)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
		else if(methodNameI.compareTo("ADD_SECONDS") == 0)
		{
			if(expr.parameters.size() == 2)
			{
				buffer.append("DATE_ADD(");
				formatExpr((SqlExpr)expr.parameters.get(0));
				buffer.append(", INTERVAL ");
				formatExpr((SqlExpr)expr.parameters.get(1));
				buffer.append(" SECOND)");
				
				return true;
			}
			
			throw new FormaterException("ERROR");
		}
			
		// False means the name is not a date or time function handled here, and nothing has been
		// written to the buffer.
		return false;
	}

}
