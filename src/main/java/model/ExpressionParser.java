/*
 * Evaluates an arithmetic expression string to a double by recursive descent, one method per
 * precedence level: evaluate calls parseSum, then parseProduct, parsePower, parseSign and
 * parseAtom, which either recurses into parseSum for parentheses or reads a number. All levels
 * share the scanner fields and advance through nextToken only after using the current token. Every
 * error is a NumberFormatException with a localized message.
 */
package model;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

//
// Recursive descent parser for simple arithmetic expressions.
//

final
class ExpressionParser
{
  /**
   * EMPTY marks both the end sentinel and an unrecognized character.
   */
  private static final int EMPTY = 0;
  private static final int OPERATOR = 1;
  private static final int LITERAL = 2;
  private static final int NUMBER = 3;

  /**
   * The current token is never an empty string, so the operator loops can always read its first
   * character.
   */
  private String expression = null;
  private int position = 0;
  private String token = null;
  private int tokenType = EMPTY;

  private static
  boolean isOperator(final char ch)
  {
    // Space and no-break space count as operators, so they end a number or identifier token.
    return " \u00A0+-\u2212/*%^=()".indexOf(ch) >= 0;
  }

  private
  double parseNumber()
  {
    // Identifier tokens also end up here and fail, as does a digit run that Double.parseDouble
    // rejects, such as "1.2.3".
    if (tokenType == NUMBER) {
      try {
        final double value = Double.parseDouble(token);
        nextToken();
        return value;
      } catch (Exception ex) {}
    }
    throw new NumberFormatException(TheApp.loadString(R.string.CalcExSyntaxError));
  }

  private
  void nextToken()
  {
    tokenType = EMPTY;
    final int length = expression.length();
    // EOS character hit:
    if (position >= length) {
      // The NUL sentinel matches no operator, so it stops every loop of the parse levels.
      token = "\0";
      return;
    }

    // skip all whitespace
    while (position < length && (Character.isWhitespace(expression.charAt(position))
        || expression.charAt(position) == '\u00A0')) {
      ++position;
    }

    // extract whatever precedes the closest operator:
    if (position < length) {
      char ch = expression.charAt(position);
      final int idx = position;
      if (isOperator(ch)) {
        // operators themselves
        token = String.valueOf(ch);
        ++position;
        tokenType = OPERATOR;
      } else if (Character.isLetter(ch)) {
        // identifiers and symbols:
        while (!isOperator(ch)) {
          if (++position >= length) {
            break;
          }
          ch = expression.charAt(position);
        }
        token = expression.substring(idx, position);
        tokenType = LITERAL;
      } else if (Character.isDigit(ch) || ch == '.') {
        // accumulate all digits, including the sign following an exponent E, as the number token
        while (++position < length) {
          if (ch == 'e' || ch == 'E') {
            ch = expression.charAt(position);
            continue;
          }
          ch = expression.charAt(position);
          if (isOperator(ch)) {
            break;
          }
        }
        token = expression.substring(idx, position);
        tokenType = NUMBER;
      } else {
        // garbage
        token = "\0";
      }
    } else {
      // EOS immediately preceding:
      token = "\0";
    }
  }

  private
  double parseAtom()
  {
    double value;
    // parse parentheses recursively:
    if (token.equals("(")) {
      nextToken();
      value = parseSum();
      if (!(token.equals(")"))) {
        throw new NumberFormatException(
            TheApp.loadString(R.string.CalcExUnbalancedParentheses));
      }
      // Current token is the closing bracket; go to the next before returning:
      nextToken();
    } else {
      // atomic operand:
      value = parseNumber();
    }
    return value;
  }

  private
  double parseSign()
  {
    // Only one sign is taken, so in "--2" the second '-' reaches parseNumber and fails.
    String sign = "";
    if ((tokenType == OPERATOR && token.equals("+"))
        || token.equals("-") || token.equals("\u2212"))
    {
      sign = token;
      nextToken();
    }
    // The sign binds tighter than '^', so "-2^2" evaluates as realPow(-2, 2).
    double value = parseAtom();
    // add sign here so '111^-2' becomes possible:
    if (sign.equals("-") || sign.equals("\u2212")) {
      value = -value;
    }
    return value;
  }

  private
  double parsePower()
  {
    double left = parseSign();
    // The loop makes '^' left-associative: "2^3^2" is realPow(realPow(2, 3), 2).
    while (token.charAt(0) == '^') {
      nextToken();
      left = UnitFormatter.realPow(left, parseSign());
    }
    return left;
  }

  private
  double parseProduct()
  {
    double left = parsePower();
    char opr;
    // Operators here are left-associative, so "8/2/2" gives 2. '%' is the Java remainder, whose
    // sign follows the left operand.
    while ((opr = token.charAt(0)) == '*'
        || opr == '/'
        || opr == '%'
    ) {
      nextToken();
      final double right = parsePower();
      switch (opr) {
      case '*':
        left *= right;
        break;
      case '/':
        if (right == 0) {
          throw new NumberFormatException(
              TheApp.loadString(R.string.CalcExDivisionByZero));
        }
        left /= right;
        break;
      case '%':
        if (right == 0) {
          throw new NumberFormatException(
              TheApp.loadString(R.string.CalcExDivisionByZero));
        }
        left %= right;
        break;
      }
    }
    return left;
  }

  private
  double parseSum()
  {
    double left = parseProduct();
    char opr;
    while ((opr = token.charAt(0)) == '+'
        || opr == '-'
        || opr == '\u2212')
    {
      nextToken();
      final double right = parseProduct();
      switch (opr) {
      case '+':
        left += right;
        break;
      case '-':
      case '\u2212':
        left -= right;
        break;
      }
    }
    return left;
  }

  // Evaluate an expression passed in as a string:
  final
  double evaluate(final String expr)
  {
    expression = expr;
    position = 0;
    nextToken();
    // An empty or whitespace-only string gives the sentinel here.
    if (token.equals("\0")) {
      throw new NumberFormatException(
          TheApp.loadString(R.string.CalcExNoExpressionPresent));
    }

    final double value = parseSum();
    // A leftover token, such as the ')' in "1)" or the '=' in "1=2", means the input was not fully
    // consumed.
    if (token.equals("\0")) {
      return value;
    } else {
      throw new NumberFormatException(TheApp.loadString(R.string.CalcExSyntaxError));
    }
  }

  // Describes the parser state:
  @Override
  public
  String toString()
  {
    return String.format("Exp = %s\tIndex = %s\tToken = %s\tTokenType = %s",
        expression, Integer.toString(position), token, Integer.toString(tokenType));
  }
}
