/*
 * Implements a key-driven calculator whose whole screen is built in code. Every key press reaches
 * onClick, which either edits the number shown in resultLabel or appends Double and Character
 * tokens to the list in CalcState while mirroring them in the expression line. It does the
 * appending through applyOperator and the parenthesis and equal-sign cases. On "=",
 * evaluateExpression walks that list with a recursive-descent parser (parseSum, parseProduct,
 * parsePower, parseUnary, parseAtom, parseNumberToken) that shares the tokenIndex and currentToken
 * cursor. A long press or the F key gives one key its second function, and two nested AlertDialog
 * builders for unit conversion and constants hand their chosen number back through setResultValue.
 * CalcState, with three display texts, is serialized to shared preferences in onPause and decoded
 * in onCreate once the labels and formatter exist.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import widgets.UiHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * One instance listens to every calculator key for both click and long click. Keys are told apart
 * only by their view id, so a key that appears in both scientific layouts must carry the same id
 * in each.
 */
public final class CalculatorActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Reference level for the dBu keys. Case 15 divides the value by it before taking 20·log10,
	 * and case 16 multiplies 10^(v/20) by it, so a value equal to SQRT_06 reads as 0 dBu.
	 */
	private static final double SQRT_06 = StrictMath.sqrt ( 0.6D );
	
	/**
	 * Written only by updateModeLabel; shows the angle unit, the count of open parentheses and an
	 * F while inverse mode is on.
	 */
	private TextView modeLabel;
	/**
	 * Shows the operator just pressed or, after a successful evaluation, the operation that "="
	 * would repeat together with its operand.
	 */
	private TextView operatorLabel;
	/**
	 * Shows the formatted memory value. MR copies this text straight into resultLabel, so it must
	 * stay in step with state.memory.
	 */
	private TextView memoryLabel;
	/**
	 * Grows one token at a time through appendExpression. Backspace trims it by scanning
	 * characters backwards, which works only while its text mirrors the token list in state.stack.
	 */
	private TextView expressionLabel;
	/**
	 * The number being typed or the last result. Editing keys work on its text while state.value
	 * holds the parsed double; setInputText keeps the two in step.
	 */
	private TextView resultLabel;
	/**
	 * Outer vertical container; onConfigurationChanged empties it and refills it with a fresh
	 * toolbar and body.
	 */
	private LinearLayout rootLayout;
	
	/**
	 * Created in onCreate with fixed '.' and space symbols. formatResult applies a new pattern to
	 * it at every call, so nothing may format a result before onCreate has built it.
	 */
	private DecimalFormat formatter = null;
	/**
	 * Set by the F key or a long press and cleared at the end of onClick, so it covers a single
	 * key press. The F key toggles it and returns early, so the toggle survives until the next
	 * key.
	 */
	private boolean inverseMode = false;
	
	/**
	 * The single mutable model of the calculator. restoreState may replace the object, so methods
	 * read this field again rather than holding the old object across that call.
	 */
	private CalcState state = new CalcState();
	/**
	 * Position of the next token to read from state.stack while evaluateExpression runs; it is set
	 * back to 0 at the start of each evaluation.
	 */
	private int tokenIndex = 0;
	/**
	 * Marks the end of the token list. Because it is null, every instanceof test in the parser
	 * fails on it, which is how each parse loop stops at the end of input.
	 */
	private static final Object END_TOKEN = null;
	/**
	 * The token the parser is looking at. Every advance uses the same expression:
	 * state.stack.get(tokenIndex++), or END_TOKEN once the list is used up.
	 */
	private Object currentToken = END_TOKEN;


	/**
	 * Plain calculator key with the standard key background and white text; the caption label
	 * becomes its tip.
	 */
	private Button makeButton ( final Context context, final String label, final int id, final View tip ) {
		return createButton ( context, R.drawable.ic_calc_btn, label, Color.WHITE, id, tip );
	}

	/**
	 * Builds one strip of the display. The size is given in dp, which ignores the system
	 * font-scale setting, and the text is kept on one line.
	 */
	private TextView makeDisplay ( final Context context, float fontSize ) {
	
		final TextView textView = new TextView ( context );
		textView.setSingleLine ( true );
		textView.setPadding ( 0, 0, 0, 0 );
		
		textView.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, fontSize );
		textView.setTextColor ( Color.BLACK );
		textView.setBackgroundColor ( 0xFF8EB498 );
		
		return textView;
		
	}
	
	/**
	 * Caption shown above a key, naming that key's second function in the shared caption colour.
	 */
	private static TextView makeLabel ( final Context context, final String label ) {
		return makeColoredLabel ( context, label, 0xFFFFD020 );
	}
	
	/**
	 * Captions are parsed as HTML, so labels can use <small><sup> for exponents such as "T +12".
	 * Font padding is removed to keep the caption rows low.
	 */
	private static TextView makeColoredLabel ( final Context context, final String label, final int color ) {
	
		final TextView textView = new TextView ( context );
		textView.setPadding ( 0, 0, 0, 0 );
		textView.setIncludeFontPadding ( false );
		
		textView.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, 12.0F );
		textView.setTypeface ( null, Typeface.BOLD );
		textView.setTextColor ( color );
		textView.setGravity ( Gravity.CENTER );
		textView.setText ( Html.fromHtml ( label ), TextView.BufferType.SPANNABLE );
		
		return textView;
		
	}
	
	/**
	 * Converts display text to a double. Grouping spaces, no-break spaces and commas are deleted
	 * first, so "1 234.5" gives 1234.5. Text that still is not a number, such as "-" or "", yields
	 * 0 instead of throwing, so half-typed input never raises an exception here.
	 */
	private static double parseNumber ( String string ) {
		double result;
		string = string.replaceAll ( "[ ,\u00A0]", "" ); // Delete space and comma separators
		try {
			result = Double.parseDouble ( string );
		} catch ( NumberFormatException exception ) {
			result = 0.0;
		}
		return result;
	}
	
	// Parse a number that may be followed by an SI prefix (Latin or Cyrillic letters).
	private static double parseNumberWithUnit ( final String string ) {
	
		// Reads a leading number and scales it by the prefix letter after it. The scan stops at
		// the first letter or degree sign, and the text before it is parsed and multiplied. For
		// example "4.7k" gives 4700, "100n" gives 1e-7, and "2.2 uF" gives 2.2e-6 since
		// parseDouble ignores the trailing space. A letter that is not a prefix leaves the number
		// unscaled: "12V" gives 12 and "30°" gives 30. Empty text, or a letter in first place such
		// as "k5", throws NumberFormatException, which pasteText turns into an error message.
		double result;
		// Breaking out of le skips the plain parse at the end because result is already set.
		// Breaking out of the inner block ld falls through to that parse of the whole string
		// instead.
		le: {
			final String trimmedString = string.trim ();
			if ( trimmedString.isEmpty () ) throw new NumberFormatException ();
			
			final String stringData = trimmedString.replace ( '\u00A0', ' ' );
			ld: {
			
				final int stringLength = stringData.length ();
				for ( int i = 0; i < stringLength; ++i ) {
				
					final char character = stringData.charAt ( i );
					if ( Character.isLetter ( character ) || '\u00B0' == character ) {
					
						// Kilo, in upper or lower case, Latin or Cyrillic.
						if ( "Kk\u041A\u043A".indexOf ( character ) >= 0 ) {
							result = Double.parseDouble ( stringData.substring ( 0, i ) ) * 1.0e3D;
							break le;
						}
						
						// An 'M' means mega unless it starts the two-letter sequence that the
						// micro branch below also accepts, so that sequence is never read as mega.
						if ( "M\u041C".indexOf ( character ) >= 0 && ! stringData.startsWith ( "\u041C\u041A", i ) ) {
							result = Double.parseDouble ( stringData.substring ( 0, i ) ) * 1.0e6D;
							break le;
						}
						
						if ( "G\u0413".indexOf ( character ) >= 0 ) {
							result = Double.parseDouble ( stringData.substring ( 0, i ) ) * 1.0e9D;
							break le;
						}
						
						if ( "T\u0422".indexOf ( character ) >= 0 ) {
							result = Double.parseDouble ( stringData.substring ( 0, i ) ) * 1.0e12D;
							break le;
						}
						
						// Milli and the smaller prefixes are tried only when the letter is not u,
						// U or μ and does not start one of the two-letter sequences tested here.
						// All of those cases drop to the micro branch after this block.
						if ( "Uu\u03BC".indexOf ( character ) < 0 && ! stringData.startsWith ( "\u043C\u043A", i ) && ! stringData.startsWith ( "\u041C\u041A", i ) ) {
						
							if ( "m\u043C".indexOf ( character ) >= 0 ) {
								result = Double.parseDouble ( stringData.substring ( 0, i ) ) * 1.0e-3D;
								break le;
							}
							
							if ( "Nn\u041D\u043D".indexOf ( character ) >= 0 ) {
								result = Double.parseDouble ( stringData.substring ( 0, i ) ) * 1.0e-9D;
								break le;
							}
							
							if ( "Pp\u041F\u043F".indexOf ( character ) >= 0 ) {
								result = Double.parseDouble ( stringData.substring ( 0, i ) ) * 1.0e-12D;
								break le;
							}
							
							if ( "Ff\u0424\u0444".indexOf ( character ) >= 0 ) {
								result = Double.parseDouble ( stringData.substring ( 0, i ) ) * 1.0e-15D;
								break le;
							}
							
							if ( "a\u0430".indexOf ( character ) >= 0 ) {
								result = Double.parseDouble ( stringData.substring ( 0, i ) ) * 1.0e-18D;
								break le;
							}
							// A lone 'e' is treated as an exponent marker, so the whole text is
							// parsed and "1e-6" gives 1e-6 rather than 1.
							if ( 'e' == character ) break ld;
							// Any other letter, or the degree sign, ends the number with no
							// scaling.
							result = Double.parseDouble ( stringData.substring ( 0, i ) );
							break le;
						}
						
						// Micro; reached only for u, U, μ or the two-letter sequences tested
						// above.
						result = Double.parseDouble ( stringData.substring ( 0, i ) ) * 1.0e-6D;
						break le;
					}
					
				}
				
			}
			
			// Reached when no letter was found or the scan stopped at 'e'. parseDouble then
			// decides, so "1.5e3" gives 1500 and text it rejects throws.
			result = Double.parseDouble ( stringData );
		}
		return result;
		
	}
	
	/**
	 * Raises y to the power x. Where StrictMath.pow gives NaN for a negative base, the candidate
	 * −(|y|^x) is accepted only if raising it to 1/x returns y within a relative 1e-12. Example: y
	 * = −8, x = 1/3 gives pow NaN, the candidate is −2, and (−2)^3 = −8 matches, so −2 is
	 * returned. For y = −8, x = 0.5 the candidate −2.83 squared gives 8, which misses −8, so NaN
	 * stands.
	 */
	public static double computePower ( final double y, final double x ) {
	
		// StrictMath.pow returns NaN for a negative base with a non-integer exponent,
		// so odd roots of negative numbers are recovered here.
		
		final double result = StrictMath.pow ( y, x );
		
		if ( y < 0.0D ) {
		
			if ( Double.isNaN ( result ) ) {
			
				final double correction = -StrictMath.pow ( -y, x );
				if ( ! Double.isNaN ( correction ) ) {
				
					// Raising to 1/x undoes the root; for x = 1/3 this is the cube, which must
					// bring the candidate back to y.
					final double check = StrictMath.pow ( correction, 1.0D / x );
					
					// If the reverse power is itself NaN there is nothing to compare, so the
					// original NaN is returned.
					if ( Double.isNaN ( check ) ) return result;
					if ( StrictMath.abs ( check / y - 1.0D ) < 1.0e-12D ) return correction;
					
				}
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Lays out the display and keys below the toolbar. When TheApp.isOrientationFixed() is true,
	 * it makes two columns: scientific keys on the left at weight 1, and the display plus digit
	 * keypad on the right at weight 1.75. Otherwise it stacks the display, scientific panel and
	 * keypad in one column. It runs again on every configuration change and reuses the same
	 * display views.
	 */
	private View buildLayout () {
	
		// The five display views are fields that outlive each rebuild. Android throws if a view
		// that still has a parent is added to another, so they are detached from the old tree
		// first.
		detachView ( modeLabel );
		detachView ( operatorLabel );
		detachView ( memoryLabel );
		detachView ( expressionLabel );
		detachView ( resultLabel );
		
		final LinearLayout layout = new LinearLayout ( this );
		layout.setLayoutParams ( new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		
		if ( TheApp.isOrientationFixed () ) {
		
			final LinearLayout leftLayout = new LinearLayout ( this );
			leftLayout.setOrientation ( LinearLayout.VERTICAL );
			buildScientificLeft ( this, leftLayout );
			layout.addView ( leftLayout, new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 1.0F ) );
			
			final LinearLayout rightLayout = new LinearLayout ( this );
			rightLayout.setOrientation ( LinearLayout.VERTICAL );
			buildTopRows ( this, rightLayout );
			buildKeypad ( this, rightLayout );
			layout.addView ( rightLayout, new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 1.75F ) );
			
		} else {
		
			layout.setOrientation ( LinearLayout.VERTICAL );
			buildTopRows ( this, layout );
			buildScientificPanel ( this, layout );
			buildKeypad ( this, layout );
			
		}
		
		layout.setBackgroundColor ( 0xFF585858 );
		return layout;
		
	}
	
	// Remove the view from its current parent so that it can be added to a new layout.
	private static void detachView ( final View view ) {
		// Removes a view from its parent if it has one; a view without a parent is left alone.
		if ( view.getParent () != null ) {
			((ViewGroup) view.getParent ()).removeView ( view );
		}
	}
	
	/**
	 * Copies the three display texts into the state, then stores the whole object, serialized by
	 * TheApp.encodeObject, in the private "CircuitCalculator" preferences under "CalcState".
	 * restoreState reads the same file and key, so the two must change together. apply() updates
	 * the preferences at once and writes to disk in the background.
	 */
	private void saveState () {
	
		final CalcState calcState = state;
		// The texts must be copied before encoding, since the labels themselves are not part of
		// the serialized object.
		calcState.savedOperatorText = operatorLabel.getText ().toString ();
		calcState.savedExpressionText = expressionLabel.getText ().toString ();
		calcState.savedResultText = resultLabel.getText ().toString ();
		
		final SharedPreferences.Editor editor = getSharedPreferences ( "CircuitCalculator", MODE_PRIVATE ).edit ();
		editor.putString ( "CalcState", TheApp.encodeObject ( calcState ) );
		editor.apply ();
		
	}
	
	/**
	 * Gives a key grey text when disabled and the given colour otherwise, plus a background that
	 * switches to the pressed drawable while touched. Both state lists pick the first matching
	 * entry, so the WILD_CARD entries must stay last or they would hide the specific state.
	 */
	private static void styleButton ( final Context context, final Button button, final int color, final int selector ) {
	
		final int[][] states = {new int[] {-android.R.attr.state_enabled,}, StateSet.WILD_CARD};
		button.setTextColor ( new ColorStateList ( states, new int[] {0xFF606060, color} ) );

		final StateListDrawable background = new StateListDrawable ();
		background.addState ( new int[] {android.R.attr.state_pressed}, context.getResources ().getDrawable ( R.drawable.ic_calc_btn_pressed ) );
		background.addState ( StateSet.WILD_CARD, context.getResources ().getDrawable ( selector ) );
		button.setBackgroundDrawable ( background );
		
	}

	/**
	 * Clears the expression and its token list and shows 0, but keeps the memory and the angle
	 * unit. dirty is set so the visible 0 counts as an entered operand: an operator pressed right
	 * after a reset pushes 0 before itself.
	 */
	final void resetCalculator () {
	
		operatorLabel.setText ( "" );
		expressionLabel.setText ( "" );
		resultLabel.setText ( "0" );
		
		final CalcState state = this.state;
		state.value = 0.0D;
		state.error = false;
		state.newInput = true;
		state.dirty = true;
		state.stack.clear ();
		state.lastOperator = null;
		state.lastOperand = null;
		state.parenDepth = 0;
		state.justEvaluated = false;
		
		// Refreshes the mode line because parenDepth has just dropped to 0.
		updateModeLabel ();
		
	}
	
	/**
	 * Stores a new memory value and shows it formatted the same way as results.
	 */
	private void showMemory ( final double value ) {
		state.memory = value;
		memoryLabel.setText ( formatResult ( value ) );
	}
	
	/**
	 * Builds the mode line. For example, degree mode with two open parentheses and inverse mode on
	 * gives "DEG (2) F ".
	 */
	private void updateModeLabel () {
	
		String mode = state.degreeMode ? "DEG" : "RAD";
		if ( state.parenDepth > 0 ) {
			mode += " (" + state.parenDepth + ")";
		}
		
		if ( inverseMode ) {
			mode += " F";
		}
		
		mode += " ";
		
		modeLabel.setText ( mode );
		
	}

	/**
	 * Every key built here reports to this activity for both click and long click. It carries its
	 * caption view as tag so onClick can flash it in inverse mode, and it gets the id that onClick
	 * switches on.
	 */
	private final Button createButton ( final Context context, final int selector, final String label, final int color, final int id, final View tip ) {
	
		final Button button = new Button ( context );
		button.setId ( id );
		button.setPadding ( 0, 0, 0, 0 );
		button.setIncludeFontPadding ( false );
		button.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, 20.0F );
		
		// Keeps captions such as "lg", "ln" and "exp" in lower case.
		button.setAllCaps ( false );
		button.setOnClickListener ( this );
		button.setOnLongClickListener ( this );
		button.setText ( Html.fromHtml ( label ), TextView.BufferType.SPANNABLE);
		
		styleButton ( context, button, color, selector );
		// A null tip is allowed; onClick then skips the flash.
		button.setTag ( tip );
		return button;
		
	}
	
	/**
	 * Shows a computed value. newInput makes the next digit start a new number instead of
	 * appending, and dirty makes the next operator push this value onto the token list. The two
	 * dialogs call it as well to hand over their chosen number.
	 */
	private void setResultValue ( final double value ) {
	
		state.value = value;
		resultLabel.setText ( formatResult ( value ) );
		
		final CalcState state = this.state;
		state.newInput = true;
		state.dirty = true;
		
	}
	
	private void showOperator ( final char operator ) {
		operatorLabel.setText ( String.valueOf ( operator ) );
	}
	
	private final Button createFunctionButton ( final Context context, final int selector, final String label, final int id, final View tip ) {
		return createButton ( context, selector, label, Color.WHITE, id, tip );
	}
	
	/**
	 * Shows text typed by the user and parses it again into state.value: "1.5e+3" gives 1500 and
	 * an unfinished "-" gives 0. newInput is left unchanged, so typing continues.
	 */
	private void setInputText ( final String text ) {
		
		resultLabel.setText ( text );
		
		final CalcState state = this.state;
		state.value = parseNumber ( text );
		state.dirty = true;
		
	}
	
	/**
	 * Gives the short form of a number for the expression line. Whole numbers inside ±1e9 print as
	 * integers, values with 0.001 < |x| < 1000 print with three decimals, and the rest use
	 * three-decimal scientific form. Examples: 42 gives "42", 3.14159 gives "3.142", and 12345.6
	 * gives "1.235e+04". The null locale keeps '.' as the decimal point, which the backspace scan
	 * in onClick depends on; the token list keeps the exact double.
	 */
	private static String formatNumber ( final double number ) {
	
		String result;
		
		// The ±1e9 bound keeps the cast to int inside the int range.
		if ( number % 1.0D == 0.0D && number < 1.0e9D && number > -1.0e9D ) {
		
			result = Integer.toString ( (int) number );
			
		} else {
		
			final double absoluteNumber = StrictMath.abs ( number );
			
			if ( absoluteNumber < 1.0e3D && absoluteNumber > 1.0e-3D ) {
				result = String.format ( (java.util.Locale) null, "%.3f", number );
			} else {
				result = String.format ( (java.util.Locale) null, "%1.3e", number );
			}
			
		}
		
		return result;
		
	}

	// Add a digit to the input field.
	private void appendDigit ( String text, final int digit ) {
		// Adds one digit to the display text. A new number (newInput) or a lone "0" is replaced by
		// the digit. If the text has an exponent, the digit goes into the exponent, which keeps at
		// most two digits: "1e+0" plus 5 gives "1e+5", "1e+5" plus 3 gives "1e+53", and "1e+53"
		// plus 7 drops the oldest digit to give "1e+37". Otherwise the digit is appended, so "12"
		// plus 3 gives "123".
		String digitString;
		final CalcState state = this.state;
		state.dirty = true;
		digitString = Integer.toString ( digit );
		// A first digit also sets state.value directly, so no parse is needed.
		if ( state.newInput || text.equals ( "0" ) ) {
			state.newInput = false;
			state.value = digit;
			resultLabel.setText ( digitString );
			return;
		}
		int index = text.lastIndexOf ( 'e' );
		// If the number is in scientific format, the digit goes into the exponent.
		// In the other format, append the digit.
		if ( index > 0 ) {
			// Steps past the 'e', then past a sign if there is one, so index points at the first
			// exponent digit.
			index++;
			char character = text.charAt ( index );
			if ( ! Character.isDigit ( character ) ) index++;
			int count = text.length () - index;
			if ( count <= 1 && text.charAt ( text.length () - 1 ) == '0' ) {
				text = text.substring ( 0, text.length () - 1 ) + digitString;
				setInputText ( text );
				return;
			}
			if ( count >= 2 ) {
				index = text.length ();
				text = text.substring ( 0, index - 2 ) + text.charAt ( index - 1 ) + digitString;
				setInputText ( text );
				return;
			}
		}
		text += digitString;
		setInputText ( text );
	}
	
	/**
	 * Records a binary operator. If a number was entered or computed since the last operator
	 * (dirty), that number is pushed first when the list is empty or ends in an operator or '(',
	 * and then the operator follows. With no new number the operator edits the list instead. After
	 * '(' only '+' or '-' are taken, as signs; after another operator it replaces that operator;
	 * after ')' it is appended. In every case the "=" repeat is cancelled. Example: 2 then '+'
	 * gives [2.0, '+'] and "2+", and pressing '*' next gives [2.0, '*'] and "2*".
	 */
	private void applyOperator ( final char operator, final String symbol ) {
	
		final CalcState state = this.state;
		final boolean newInput = true;
		state.newInput = newInput;
		state.lastOperator = null;
		state.lastOperand = null;
		showOperator ( operator );
		
		boolean emptyStack = false;
		// A value of −1 means an empty list; the block below then adds nothing unless a number is
		// pending.
		final int lastIndex = state.stack.size () - 1;
		
		label: {
		if ( lastIndex < 0 ) emptyStack = true;
		if ( ! state.dirty ) {
		
			if ( ! emptyStack ) {
			
				final Object lastToken = state.stack.get ( lastIndex );
				if ( lastToken instanceof Character ) {
				
					if ( ((Character) lastToken) == '(' ) {
					
						// Binary-only operators can't follow an opening parenthesis.
						switch ( operator ) {
						
						// Default falls through into the break of the binary-only cases on
						// purpose. Only '+' and '-' may follow '(' here. '+' and '-' act as
						// signs there.
						default:
							// A sign after '(' sits between '(' and the number, where parseUnary
							// reads it: the tokens '(', '-', 5 parse as −5.
							state.stack.add ( Character.valueOf ( operator ) );
							appendExpression ( symbol );
						case '%':
						case '*':
						case '/':
						case '^':
						case '\u2016':
						case '\u221A':
							break;
							
						}
						
					} else if ( ((Character) lastToken) != ')' ) {
					
						// Guard for a sign right after '('. When the operator being replaced
						// follows '(', a binary-only operator would leave "(*" behind, so it is
						// ignored; '+' or '-' still replace the sign.
						if ( lastIndex > 0 ) {
							final Object secondToLastToken = state.stack.get ( lastIndex - 1 );
							if ( secondToLastToken instanceof Character && ((Character) secondToLastToken) == '(' ) {
							
								switch ( operator ) {
								case '%':
								case '*':
								case '/':
								case '^':
								case '\u2016':
								case '\u221A':
									break label;
								}
								
							}
							
						}
						
						// Replace the previous operator with the new one.
						state.stack.set ( lastIndex, operator );
						// Each operator takes one character in the expression line (the root uses
						// "r"), so cutting the last character removes exactly the replaced symbol.
						final String expression = expressionLabel.getText ().toString ();
						expressionLabel.setText ( expression.substring ( 0, expression.length () - 1 ) + symbol );
						
					} else {
					
						// After ')' the group is the left operand, so the operator is simply
						// appended.
						state.stack.add ( Character.valueOf ( operator ) );
						appendExpression ( symbol );
						
					}
					
				}
				
			}
			
		} else {
		
			// Cleared so a second operator pressed at once replaces this one instead of pushing
			// the value again.
			state.dirty = false;
			
			boolean add;
			if ( emptyStack ) {
			
				add = true;
				
			} else {
			
				final Object lastToken = state.stack.get ( lastIndex );
				// After ')' or after a number the value is not pushed, because the left operand is
				// already in the list.
				add = lastToken instanceof Character && ((Character) lastToken) != ')';
				
			}
			
			// Push the entered number before the operator.
			if ( add ) {
			
				// The exact double goes into the list, while the expression line gets its rounded
				// text from formatNumber.
				state.stack.add ( state.value );
				appendExpression ( formatNumber ( state.value ) );
				
			}
			
			state.stack.add ( Character.valueOf ( operator ) );
			appendExpression ( symbol );
			
		}
		}
		
	}
	
	/**
	 * Used by the inverse-mode digit keys as SI prefixes. An exponent already typed is replaced;
	 * otherwise one is added. Example: "4.7" with exponent 3 gives "4.7e3", i.e. 4700, and
	 * pressing the −3 key next gives "4.7e-3". setInputText parses the new text.
	 */
	private void appendExponent ( final String text, final int exponent ) {
	
		String result;
		final int index = text.lastIndexOf ( 'e' );
		
		if ( index > 0 ) {
		
			result = text.substring ( 0, index + 1 ) + Integer.toString ( exponent );
			
		} else {
		
			result = text + "e" + Integer.toString ( exponent );
			
		}
		
		setInputText ( result );
		
	}

	/**
	 * Appends to the expression line only; each caller updates the token list separately.
	 */
	private void appendExpression ( final String text ) {
		expressionLabel.setText ( expressionLabel.getText () + text );
	}

	// Clear the memory.
	private void clearMemory () {
		// Sets memory to zero and shows "0" directly instead of formatting it.
		state.memory = 0.0D;
		memoryLabel.setText ( "0" );
	}

	/**
	 * Builds the toolbar: four icon buttons around a centred title. onClick handles them in the
	 * cases keyed by the same R.drawable ids.
	 */
	private LinearLayout buildToolbar () {
	
		LinearLayout layout = new LinearLayout ( this );
		// Wizards button {
		layout.addView ( UiHelper.createDefaultIconButton ( this, R.drawable.ico_wizard, this ) );
		// }
		// Copy the result to the clipboard button {
		layout.addView ( UiHelper.createDefaultIconButton ( this, R.drawable.ico_copy, this ) );
		// }
		// Label {
		TextView textView = new TextView ( this );
		textView.setTextAppearance ( this, android.R.style.TextAppearance_DialogWindowTitle );
		textView.setText ( R.string.TitleCalculator );
		textView.setGravity ( Gravity.CENTER );
		layout.addView ( textView, new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 1.0F ) );
		// }
		// Insert the clipboard data button {
		layout.addView ( UiHelper.createDefaultIconButton ( this, R.drawable.ico_paste_down_left, this ) );
		// }
		// Help button {
		layout.addView ( UiHelper.createDefaultIconButton ( this, R.drawable.ico_help, this ) );
		// }
		return layout;
		
	}
	
	/**
	 * Adds the display. A status row has mode and operator on the left and a stretching filler
	 * pushing the memory value to the right; below it come the expression line and the result
	 * line, each full width. The label views are activity fields, so buildLayout must detach them
	 * before this runs again.
	 */
	private void buildTopRows ( final Context context, final LinearLayout parent ) {
	
		final View calculatorStateSeparator = new View ( context );
		
		// Fill the linear layout vertically.
		final LayoutParams parameters = new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		
		// Status row {
		final LinearLayout row = new LinearLayout ( context );
		
		// Mode and operator.
		row.addView ( modeLabel );
		row.addView ( operatorLabel );
		
		// Empty space.
		calculatorStateSeparator.setBackgroundColor ( 0xFF8EB498 );
		// Zero width with weight 1 lets the filler take all spare room. It shares the display's
		// background colour so the row looks continuous.
		row.addView ( calculatorStateSeparator, new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 1.0F ) );
		
		// Memory indicator.
		row.addView ( memoryLabel );
		parent.addView ( row, parameters );
		// }
		
		// Expression.
		parent.addView ( expressionLabel, parameters );
		
		// Result.
		parent.addView ( resultLabel, parameters );
		
	}
	
	// Button layout.
	private void buildKeypad ( final Context context, final LinearLayout parent ) {

		// Fill the linear layout vertically.
		final LayoutParams parameters = new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		// Fill the linear layout horizontally.
		final LayoutParams buttonRowParameters = new LayoutParams ( LayoutParams.MATCH_PARENT, 0, 3.0F );
		// Fill the linear layout horizontally.
		final LayoutParams itemParameters = new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 1.0F );
		
		// First row: digits 7, 8, 9 with prefixes, backspace and clear.
		{
		
			// Each keypad row is a pair: a caption row sized to its content above a key row with
			// weight 3. Every cell in both has zero width and weight 1, so captions line up over
			// their keys. The same LayoutParams objects are shared by all rows. Keys 0 to 9 use
			// the digit values as ids; the other ids are the case numbers in onClick.
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );

			// Captions on digit keys name the exponent that inverse mode sets: in onClick key 7
			// gives 12, 8 gives 9 and 9 gives 6.
			TextView textLabel = makeLabel ( context, "T <small><sup>+12</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "7", 7, textLabel ), itemParameters );

			textLabel = makeLabel ( context, "G <small><sup>+9</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "8", 8, textLabel ), itemParameters );

			textLabel = makeLabel ( context, "M <small><sup>+6</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "9", 9, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "CE" );
			textRow.addView ( textLabel, itemParameters );
			// Id 22 is backspace; in inverse mode, or after an error, it sets the display to 0
			// instead.
			buttonRow.addView ( createFunctionButton ( context, R.drawable.ic_calc_r_btn, "<", 22, textLabel ), itemParameters );
			
			// Clear button; clears the memory in the inverse mode.
			{
				final TextView memoryTextLabel = makeColoredLabel ( context, "MC", 0xFFA0E0FF );
				textRow.addView ( memoryTextLabel, itemParameters );
				
				// Id 10 clears everything; in inverse mode it clears only the memory, hence the
				// memory-coloured caption.
				final Button memoryClearButton = createFunctionButton ( context, R.drawable.ic_calc_r_btn, "C", 10, memoryTextLabel );
				buttonRow.addView ( memoryClearButton, itemParameters );
			}
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
		// The second line: digits 4, 5, 6 with prefixes, multiplication and division.
		{
		
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );
			
			TextView textLabel = makeLabel ( context, "k <small><sup>+3</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "4", 4, textLabel ), itemParameters );

			textLabel = makeLabel ( context, "m <small><sup>\u22123</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "5", 5, textLabel ), itemParameters );
		
			textLabel = makeLabel ( context, "u <small><sup>\u22126</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "6", 6, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "dB" );
			textRow.addView ( textLabel, itemParameters );
			// Id 17 multiplies; inverse gives 20·log10 of the value, so 10 becomes 20.
			buttonRow.addView ( makeButton ( context, "\u00D7", 17, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "dB<small><sup>\u22121</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			// Id 18 divides; inverse gives 10^(v/20), so 20 becomes 10.
			buttonRow.addView ( makeButton ( context, "\u00F7", 18, textLabel ), itemParameters );
			
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
		// The third line: digits 1, 2, 3 with prefixes, addition and subtraction.
		{
		
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );
			
			TextView textLabel = makeLabel ( context, "n <small><sup>\u22129</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "1", 1, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "p <small><sup>\u221212</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "2", 2, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "f <small><sup>\u221215</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "3", 3, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "dBu" );
			textRow.addView ( textLabel, itemParameters );
			// Id 15 adds; inverse turns a voltage into dBu relative to SQRT_06.
			buttonRow.addView ( makeButton ( context, "+", 15, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "dBu<small><sup>\u22121</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			// Id 16 subtracts; inverse turns dBu back into a voltage.
			buttonRow.addView ( makeButton ( context, "\u2212", 16, textLabel ), itemParameters );

			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
		// The fourth line: 0, plus-minus, decimal point, exponent and equal sign.
		{
		
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );
			
			TextView textLabel = makeLabel ( context, "\u2192 \u2022 \u2190" );
			textRow.addView ( textLabel, itemParameters );
			// Key 0 in inverse mode opens the constants dialog instead of typing a digit.
			buttonRow.addView ( makeButton ( context, "0", 0, textLabel ), itemParameters );

			textLabel = makeLabel ( context, "\u2193\u2191" );
			textRow.addView ( textLabel, itemParameters );
			// Id 12 changes sign; in inverse mode it opens the unit converter for the current
			// value.
			buttonRow.addView ( makeButton ( context, "+/\u2212", 12, textLabel ), itemParameters );
			// Dot {
			textLabel = makeLabel ( context, "" );
			textRow.addView ( textLabel, itemParameters );
			// The decimal point has no second function, so it gets no tip and never flashes.
			buttonRow.addView ( makeButton ( context, ".", 13, null ), itemParameters );
			// }
			// Exponent {
			textLabel = makeLabel ( context, "||" );
			textRow.addView ( textLabel, itemParameters );
			// Id 14 starts an exponent; in inverse mode it enters the parallel-connection
			// operator.
			buttonRow.addView ( makeButton ( context, "exp", 14, textLabel ), itemParameters );
			// }
			
			// Empty space.
			textLabel = makeLabel ( context, "" );
			// Blank caption over the "=" key, id 11, which also has no tip.
			textRow.addView ( textLabel, itemParameters );
			// Equal sign {
			buttonRow.addView ( makeButton ( context, "=", 11, null ), itemParameters );
			// }
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
	}
	
	/**
	 * Left column of the two-column layout: six pairs of caption and key rows, three keys each,
	 * with key rows of weight 1. It holds the same scientific and memory keys, with the same ids,
	 * as buildScientificPanel.
	 */
	private void buildScientificLeft ( final Context context, final LinearLayout parent ) {
	
		// Fill the linear layout vertically.
		final LayoutParams parameters = new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		// Fill the linear layout horizontally.
		final LayoutParams buttonRowParameters = new LayoutParams ( LayoutParams.MATCH_PARENT, 0, 1.0F );
		// Fill the linear layout horizontally.
		final LayoutParams itemParameters = new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 1.0F );
		
		// First row: 2pi and k constants, and F-button.
		{
			
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );

			TextView textLabel = makeLabel ( context, "\u03C0" );
			textRow.addView ( textLabel, itemParameters );
			// Id 35 puts 2π in the display; inverse gives π.
			buttonRow.addView ( makeButton ( context, "2\u03C0", 35, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "q" );
			textRow.addView ( textLabel, itemParameters );
			// Id 36 gives the Boltzmann constant; inverse gives the elementary charge.
			buttonRow.addView ( makeButton ( context, "k", 36, textLabel ), itemParameters );
			
			// Empty space.
			textRow.addView ( makeLabel ( context, "" ), itemParameters );
			// F-button for mode inverting.
			buttonRow.addView ( createFunctionButton ( context, R.drawable.ic_calc_f_btn, "F", 24, null ), itemParameters );
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
		// Second row.
		{
		
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );
			
			// Radians / degrees switch; the speed of light in the inverse mode.
			TextView textLabel = makeLabel ( context, "c" );
			textRow.addView ( textLabel, itemParameters );
			// Id 23 switches the angle unit and converts the displayed value; inverse puts c = 299
			// 792 458 in the display.
			buttonRow.addView ( makeButton ( context, "RD", 23, textLabel ), itemParameters );
			
			// Opening parenthesis; t \u2192 T (Celsius to Kelvin) in the inverse mode.
			textLabel = makeLabel ( context, "t\u2192T" );
			textRow.addView ( textLabel, itemParameters );
			// Id 25 opens a parenthesis; inverse adds 273.15 to the value.
			buttonRow.addView ( makeButton ( context, "(", 25, textLabel ), itemParameters );
			
			// Closing parenthesis; T \u2192 t (Kelvin to Celsius) in the inverse mode.
			textLabel = makeLabel ( context, "T\u2192t" );
			textRow.addView ( textLabel, itemParameters );
			// Id 26 closes a parenthesis; inverse subtracts 273.15.
			buttonRow.addView ( makeButton ( context, ")", 26, textLabel ), itemParameters );
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
		// 3rd row: lg, ln and angle dimension buttons.
		{
		
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );
			
			TextView textLabel = makeLabel ( context, "10<small><sup>x</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			// Id 27 is lg, or 10^x in inverse mode.
			buttonRow.addView ( makeButton ( context, "lg", 27, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "e<small><sup>x</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			// Id 28 is ln, or e^x in inverse mode.
			buttonRow.addView ( makeButton ( context, "ln", 28, textLabel ), itemParameters );
			
			// Empty space.
			textRow.addView ( makeLabel ( context, "" ), itemParameters );
			// Angle dimension: decimal to sexagesimal and vice versa.
			buttonRow.addView ( makeButton ( context, "\u00B0 ' \"", 33, null ), itemParameters );
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
		// 4th row: trigonometric functions.
		{
		
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );
			
			TextView textLabel = makeLabel ( context, "sin<small><sup>\u22121</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			// Ids 30, 31 and 34 are sine, cosine and tangent; inverse gives the arc functions. All
			// follow the current angle unit.
			buttonRow.addView ( makeButton ( context, "sin", 30, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "cos<small><sup>\u22121</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "cos", 31, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "tan<small><sup>\u22121</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "tan", 34, textLabel ), itemParameters );
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
		// 5th row: root, power and reciprocal functions.
		{
		
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );
			
			TextView textLabel = makeLabel ( context, "x<small><sup>2</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			// Id 29 is the square root, or the square in inverse mode.
			buttonRow.addView ( makeButton ( context, "\u221A", 29, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "<small><sup>y</sup></small>\u221Ax" );
			textRow.addView ( textLabel, itemParameters );
			// Id 37 is the power operator, or the root operator in inverse mode.
			buttonRow.addView ( makeButton ( context, "x<small><sup>y</sup></small>", 37, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "%" );
			textRow.addView ( textLabel, itemParameters );
			// Id 32 is the reciprocal, or the remainder operator in inverse mode.
			buttonRow.addView ( makeButton ( context, "1/n", 32, textLabel ), itemParameters );
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
		// 6th row: memory add, subtract and recall.
		{
		
			// Memory keys have blank captions because they have no second function; ids 19 to 21
			// are M+, M− and MR.
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );
			
			// Empty space.
			textRow.addView ( makeLabel ( context, "" ), itemParameters );
			// Add the current result to the memory button.
			buttonRow.addView ( createMemoryButton ( context, "M+", 0xFFA0E0FF, 19, null ), itemParameters );
			
			textRow.addView ( makeLabel ( context, "" ), itemParameters );
			// Subtract the current result from the memory button.
			buttonRow.addView ( createMemoryButton ( context, "M\u2212", 0xFFA0E0FF, 20, null ), itemParameters );
			
			textRow.addView ( makeLabel ( context, "" ), itemParameters );
			// Recall from memory button.
			buttonRow.addView ( createMemoryButton ( context, "MR", 0xFFA0E0FF, 21, null ), itemParameters );
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
	 }
	
	// Create a memory button.
	private Button createMemoryButton ( final Context context, final String label, final int color, final int id, final View tip ) {
		// Same as makeButton except for the text colour, which marks the memory keys.
		return createButton ( context, R.drawable.ic_calc_btn, label, color, id, tip );
	}
	
	/**
	 * Scientific keys for the one-column layout: three rows of six keys above the keypad. Key rows
	 * have weight 3 like the keypad, so all key rows share the height evenly. Ids match
	 * buildScientificLeft.
	 */
	private void buildScientificPanel ( final Context context, final LinearLayout parent ) {
	
		// Fill the linear layout vertically.
		final LayoutParams parameters = new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		// Fill the linear layout horizontally.
		final LayoutParams buttonRowParameters = new LayoutParams ( LayoutParams.MATCH_PARENT, 0, 3.0F );
		// Fill the linear layout horizontally.
		final LayoutParams itemParameters = new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 1.0F );
		
		// First row: 2pi and k constants, angle unit, parentheses and F-button.
		{
		
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );

			TextView textLabel = makeLabel ( context, "\u03C0" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "2\u03C0", 35, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "q" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "k", 36, textLabel ), itemParameters );

			// Radians / degrees switch; the speed of light in the inverse mode.
			textLabel = makeLabel ( context, "c" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "RD", 23, textLabel ), itemParameters );
		
			// t \u2192 T (from Celsius to Kelvin).
			textLabel = makeLabel ( context, "t\u2192T" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "(", 25, textLabel ), itemParameters );
			
			// T \u2192 t (from Kelvin to Celsius).
			textLabel = makeLabel ( context, "T\u2192t" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, ")", 26, textLabel ), itemParameters );
			
			// Empty space.
			textLabel = makeLabel ( context, "" );
			textRow.addView ( textLabel, itemParameters );
			// F-button for mode inverting.
			buttonRow.addView ( createFunctionButton ( context, R.drawable.ic_calc_f_btn, "F", 24, null ), itemParameters );

			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
		// 2nd line: lg, ln, angle dimension and trigonometric functions.
		{
		
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );
			
			TextView textLabel = makeLabel ( context, "10<small><sup>x</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "lg", 27, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "e<small><sup>x</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "ln", 28, textLabel ), itemParameters );
			
			// Empty space.
			textRow.addView ( makeLabel ( context, "" ), itemParameters );
			// Angle dimension: decimal to sexagesimal and vice versa.
			buttonRow.addView ( makeButton ( context, "\u00B0 ' \"", 33, null ), itemParameters );
			
			// Trigonometric functions.
			textLabel = makeLabel ( context, "sin<small><sup>\u22121</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "sin", 30, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "cos<small><sup>\u22121</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "cos", 31, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "tan<small><sup>\u22121</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "tan", 34, textLabel ), itemParameters );
			
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
		// 3rd row: root, power, reciprocal and memory buttons.
		{
		
			final LinearLayout textRow = new LinearLayout ( context );
			final LinearLayout buttonRow = new LinearLayout ( context );
			
			TextView textLabel = makeLabel ( context, "x<small><sup>2</sup></small>" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "\u221A", 29, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "<small><sup>y</sup></small>\u221Ax" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "x<small><sup>y</sup></small>", 37, textLabel ), itemParameters );
			
			textLabel = makeLabel ( context, "%" );
			textRow.addView ( textLabel, itemParameters );
			buttonRow.addView ( makeButton ( context, "1/n", 32, textLabel ), itemParameters );
			
			// Empty space.
			textRow.addView ( makeLabel ( context, "" ), itemParameters );
			// Add the current result to the memory button.
			buttonRow.addView ( createMemoryButton ( context, "M+", 0xFFA0E0FF, 19, null ), itemParameters );
			
			textRow.addView ( makeLabel ( context, "" ), itemParameters );
			// Subtract the current result from the memory button.
			buttonRow.addView ( createMemoryButton ( context, "M\u2212", 0xFFA0E0FF, 20, null ), itemParameters );
			
			textRow.addView ( makeLabel ( context, "" ), itemParameters );
			// Recall from memory button.
			buttonRow.addView ( createMemoryButton ( context, "MR", 0xFFA0E0FF, 21, null ), itemParameters );
			
			
			parent.addView ( textRow, parameters );
			parent.addView ( buttonRow, buttonRowParameters );
			
		}
		
	}
	
	/**
	 * Formats a result for the display with the shared formatter (space grouping, '.' decimal, 'e'
	 * exponent), choosing a pattern by size. Whole numbers below 1e16, zero included, are grouped,
	 * so 1234567 gives "1 234 567".
	 */
	private String formatResult ( final double number ) {
	
		String pattern;
		
		final double absoluteNumber = StrictMath.abs ( number );
		
		if ( number % 1.0D == 0.0D && absoluteNumber < StrictMath.pow ( 10.0D, 16.0D ) ) {
		
			pattern = "###,##0";
			
		} else {
		
			if ( absoluteNumber < 1e10D && absoluteNumber > 1.0D ) {
			
				final String patternPriorPattern = "###,##0.#############";
				// Trims fraction places so integer and fraction digits total 14. The full pattern
				// is 21 characters with 13 '#' after the point. For 3.14, floor(log10) is 0 and
				// all 13 places remain; for 12345.678 it is 4, leaving "###,##0.#########" with 9
				// places.
				pattern = patternPriorPattern.substring ( 0, 21 - (int) StrictMath.floor ( StrictMath.log10 ( absoluteNumber ) ) );
				
			} else {
			
				// Values in [0.001, 1] use up to 14 fraction places. Everything else, including
				// non-integers from 1e10 upward, goes to engineering notation.
				if ( ! ( absoluteNumber <= 1.0D && absoluteNumber >= 1.0e-3D ) ) {
				
					// Engineering notation: the exponent is a multiple of three.
					final double valueExponent = StrictMath.floor ( StrictMath.log10 ( absoluteNumber ) );
					// Only the size of the exponent is kept here; its sign is read from
					// valueExponent below.
					final int exponent = (int) StrictMath.abs ( valueExponent );
					
					// From 10^24 up, or below 10^-23, the plain one-digit pattern is used without
					// grouping the exponent into threes.
					if ( exponent >= 24 || exponent <= -24 ) {
					
						pattern = "0.############E0";
						
					} else {
					
						// Chooses how many integer digits DecimalFormat must show so the printed
						// exponent is a multiple of three. A pattern with exactly two or three
						// integer zeros lowers the exponent by one or two. For example,
						// 12300000000.5 uses "00." and prints "12.3…e9"; 0.00012 (floor −4) uses
						// "000." and prints "120e-6"; 0.000012 (floor −5) uses "00." and prints
						// "12e-6".
						switch ( exponent % 3 ) {
						
						case 1:
							if ( valueExponent > 1.0D ) {
								pattern = "00.###########E0";
							} else {
								pattern = "000.##########E0";
							}
							break;
						case 2:
							if ( valueExponent > 1.0D ) {
								pattern = "000.##########E0";
							} else {
								pattern = "00.###########E0";
							}
							break;
						default:
							pattern = "0.############E0";
							
						}
						
					}
					
				} else {
				
					// For example, 0.5 prints "0.5"; trailing zeros are dropped because the places
					// are optional.
					pattern = "0.##############";
					
				}
				
			}
			
		}
		
		// The shared formatter is given a new pattern at every call, so its pattern afterwards is
		// whatever the last number needed.
		formatter.applyPattern ( pattern );
		
		return formatter.format ( number );
		
	}
	
	/**
	 * Display text without separators, used for the clipboard. It may also be a DMS angle or an
	 * error message, whatever the label shows.
	 */
	public final String currentDigits () {
	
		String string = resultLabel.getText ().toString ();
		string = string.replaceAll ( "[ ,\u00A0]", "" );
		
		return string;
		
	}
	
	/**
	 * Puts pasted text into the calculator. Commas are removed along with spaces, so "1,200 k"
	 * becomes 1200000. A successful parse goes through setResultValue. A failure shows the
	 * incorrect-input message, sets error and zeroes the value, so only the first group of onClick
	 * keys works until the error is cleared.
	 */
	public final void pasteText ( String text ) {
	
		// Space and comma separators are removed from the text.
		text = text.replaceAll ( "[ ,\u00A0]", "" );
		
		try {
			setResultValue ( parseNumberWithUnit ( text ) );
		} catch ( NumberFormatException exception ) {
			state.error = true;
			state.value = 0.0D;
			resultLabel.setText ( R.string.CalcExIncorrectInput );
		}

	}
	
	/**
	 * Parses product: power (op power)*, for *, /, % and the parallel operator ‖, all at one
	 * precedence and applied left to right. Any other token, or the end of the list, returns the
	 * result to parseSum.
	 */
	private double parseProduct () {
	
		double result = parsePower ();
		
		while ( currentToken instanceof Character ) {
		
			final char operator = ((Character) currentToken).charValue ();
			
			switch ( operator ) {
			
			case '*':
			case '/':
			case '%':
			case '\u2016':
				break;
				
			default:
				return result;
			}
			
			// Consumes the operator. The right operand is parsed at the next higher level, so
			// 2*3^2 gives 18.
			currentToken = tokenIndex < state.stack.size () ? state.stack.get ( tokenIndex++ ) : END_TOKEN;
			final double right = parsePower ();
			switch ( operator ) {
			
			case '*':
				result *= right;
				break;
				
			case '/':
				// Division by zero throws with a localized message, which evaluateExpression shows
				// in place of the result.
				if ( right == 0 ) throw new NumberFormatException ( getString ( R.string.CalcExDivisionByZero ) );
				result /= right;
				break;
				
			case '%':
				if ( right == 0 ) throw new NumberFormatException ( getString ( R.string.CalcExDivisionByZero ) );
				// The Java remainder keeps the sign of the left operand: −7 % 3 gives −1.
				result %= right;
				break;
				
			case '\u2016':
				// Parallel connection: a * b / ( a + b ).
				final double sum = result + right;
				// Parallel combination: 100 ‖ 100 gives 100·100/200 = 50. A zero sum, as in 5 ‖
				// −5, is reported as division by zero.
				if ( sum == 0 ) throw new NumberFormatException ( getString ( R.string.CalcExDivisionByZero ) );
				result *= right / sum;
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Parses atom: either a parenthesised sum or a number. A '(' starts a full nested parseSum,
	 * and the token after that must be ')', otherwise the unbalanced-parentheses message is
	 * thrown.
	 */
	private double parseAtom () {
	
		if ( currentToken instanceof Character && ((Character) currentToken).charValue () == '(' ) {
		
			currentToken = tokenIndex < state.stack.size () ? state.stack.get ( tokenIndex++ ) : END_TOKEN;
			final double result = parseSum ();
			if ( ! ( currentToken instanceof Character && ((Character) currentToken).charValue () == ')' ) ) {
				throw new NumberFormatException ( getString ( R.string.CalcExUnbalancedParentheses ) );
			}
			currentToken = tokenIndex < state.stack.size () ? state.stack.get ( tokenIndex++ ) : END_TOKEN;
			
			return result;
			
		}
		
		return parseNumberToken ();
		
	}
	
	/**
	 * Parses sum: product ((+|−) product)*, the lowest precedence and the entry point used by
	 * evaluateExpression. Operators apply left to right, so 10−3−2 gives 5.
	 */
	private double parseSum () {
	
		double result = parseProduct ();
		
		while ( currentToken instanceof Character ) {
		
			final char operator = ((Character) currentToken).charValue ();
			
			// Any other character, such as ')', ends this level and is handled by the caller.
			if ( operator != '+' && operator != '-' ) return result;
			
			currentToken = tokenIndex < state.stack.size () ? state.stack.get ( tokenIndex++ ) : END_TOKEN;
			final double right = parseProduct ();
			
			switch ( operator ) {
			case '+':
				result += right;
				break;
				
			case '-':
				result -= right;
			}
			
		}
		return result;
		
	}
	
	/**
	 * A number token is required here. An operator or the end of the list in its place is reported
	 * as a syntax error.
	 */
	private double parseNumberToken () {
	
		if ( ! ( currentToken instanceof Double ) ) {
			throw new NumberFormatException ( getString ( R.string.CalcExSyntaxError ) );
		}
		
		final double number = ((Double) currentToken).doubleValue ();
		currentToken = tokenIndex < state.stack.size () ? state.stack.get ( tokenIndex++ ) : END_TOKEN;
		
		return number;
		
	}
	
	/**
	 * Parses power: unary ((^|√) unary)*, grouped from the left, so 2^3^2 gives (2^3)^2 = 64. The
	 * root operator takes the n-th root as x^(1/n) through computePower, so −8 root 3 gives −2; n
	 * = 0 is reported as division by zero.
	 */
	private double parsePower () {
	
		double result = parseUnary ();
		
		while ( currentToken instanceof Character ) {
		
			final char operator = ((Character) currentToken).charValue ();
			if ( operator != '^' && operator != '\u221A' ) return result;
			
			currentToken = tokenIndex < state.stack.size () ? state.stack.get ( tokenIndex++ ) : END_TOKEN;
			final double n = parseUnary ();
			
			switch ( operator ) {
			
			case '^':
				result = computePower ( result, n );
				break;
				
			case '\u221A':
				if ( n == 0 ) throw new NumberFormatException ( getString ( R.string.CalcExDivisionByZero ) );
				result = computePower ( result, 1 / n );
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Parses unary: an optional '+' or '-' before an atom. The sign binds tighter than powers, so
	 * inside '(' the tokens −, 2, ^, 2 give (−2)^2 = 4.
	 */
	private double parseUnary () {
	
		Object sign = END_TOKEN;
		
		if ( currentToken instanceof Character ) {
		
			final char character = ((Character) currentToken).charValue ();
			
			if ( character == '+' || character == '-' ) {
			
				sign = currentToken;
				currentToken = tokenIndex < state.stack.size () ? state.stack.get ( tokenIndex++ ) : END_TOKEN;
				
			}
			
		}
		
		double result = parseAtom ();
		
		if ( sign instanceof Character && ((Character) sign).charValue () == '-' ) {
			result = -result;
		}
		
		return result;
		
	}

	/**
	 * Runs the parser over the token list and shows the result. Any NumberFormatException, whether
	 * thrown by the parser or by the check for infinite or NaN results, shows its message, zeroes
	 * the value, sets error and drops the list. On success it records the last operator and
	 * operand for repeating "=" and empties the list, so the next operator starts a new expression
	 * with the shown result as its first operand.
	 */
	private void evaluateExpression () {
	
		final CalcState state = this.state;
		// With no tokens there is nothing to parse, and the display is left as it is.
		if ( state.stack.size () == 0 ) return;
		
		try {
			tokenIndex = 0;
			// Primes the cursor with the first token; the check above guarantees there is one.
			currentToken = state.stack.get ( tokenIndex++ );
			double result = parseSum ();
			// The result is shown before the range check. For an infinite or NaN result, the catch
			// below overwrites both the value and the text.
			setResultValue ( result );
			// Catches overflow to infinity as well as NaN, since NaN fails the <= comparison.
			if ( ! ( StrictMath.abs ( result ) <= Double.MAX_VALUE ) || Double.isNaN ( result ) ) {
				throw new NumberFormatException ( getString ( R.string.CalcExError ) );
			}
		} catch ( NumberFormatException exception ) {
			state.value = 0.0D;
			resultLabel.setText ( exception.getMessage () );
			state.error = true;
			state.stack.clear ();
		}
		// Cleared so no token is left in the cursor between evaluations.
		currentToken = END_TOKEN;
		if ( state.error ) return;
		
		// Makes the next key clear the expression line.
		state.justEvaluated = true;
		// Example: [2, '+', 3] stores operand 3 and operator '+' and shows "+3", so a later "="
		// computes 5+3. With [2, '*', '(', 3, ')'] the backward search passes ')' to reach 3, then
		// skips '(' to find '*'.
		if ( state.stack.size () >= 3 ) {
		
			// Remember the last operation so that "=" can repeat it.
			int index = state.stack.size () - 1;
			while ( ! ( state.stack.get ( index ) instanceof Double ) ) {
				index--;
			}
			
			state.lastOperand = ((Double) state.stack.get ( index ));
			do {
				state.lastOperator = index > 0 ? ((Character) state.stack.get ( --index )) : null;
			} while ( state.lastOperator != null && state.lastOperator.charValue () == '(' );
			
			// A list that starts with its only number, such as ['(', 5, ')'], has no operator
			// before it, so nothing is stored for repeating.
			if ( state.lastOperator == null ) {
				state.lastOperand = null;
			} else {
				final char operator = state.lastOperator.charValue ();
				showOperator ( state.lastOperator );
				
				// For the root, the operand is the root degree and is shown before the sign, as in
				// "3√"; other operators show it after, as in "+3".
				if ( operator == '\u221A' ) {
					operatorLabel.setText ( formatNumber ( state.lastOperand ) + operatorLabel.getText () );
				} else {
					operatorLabel.setText ( operatorLabel.getText () + formatNumber ( state.lastOperand ) );
				}
			}
			
		}
		// Emptied on success too; the repeat data above is all that remains of the expression.
		state.stack.clear ();
		
	}
	
	/**
	 * Unit converter dialog that builds and shows itself in its constructor, so callers only
	 * construct it. One list shows in turn six categories, the units of one category, and the
	 * chosen value converted into every unit of that category. Each row's resourceId is its list
	 * item id and decides what a tap does. category records which unit list the Back key returns
	 * to.
	 */
	private static final class ConverterDialog extends AlertDialog.Builder implements View.OnClickListener, AdapterView.OnItemClickListener {
	
		/**
		 * One row of the converter list. name first holds the unit name. showResults overwrites it
		 * with the formatted converted value, and also sets factor to that value and resourceId to
		 * CalcTitleTo.
		 */
		private static final class UnitEntry {
		
			// Unit symbol.
			private final String symbol;
			// Unit name, or the formatted converted value.
			private String name;
			// Converted value.
			private double factor;
			private int resourceId;
			
			/**
			 * The display name is looked up from the string resource, so the same id serves as the
			 * name source and as the list item id.
			 */
			private UnitEntry ( final Resources resources, final String symbol, final int resourceId ) {
				this.symbol = symbol;
				this.name = resources.getString ( resourceId );
				this.factor = 0.0D;
				this.resourceId = resourceId;
			}
			
		}
		
		/**
		 * Adapter over a replaceable array; callers swap the array with setItems and then call
		 * notifyDataSetChanged.
		 */
		private static final class UnitCategoryAdapter extends BaseAdapter {
		
			private UnitEntry[] items = new UnitEntry[0];
			
			private void setItems ( final UnitEntry[] items ) {
				this.items = items;
			}
			
			@Override
			public int getCount () {
				return items.length;
			}
			
			@Override
			public UnitEntry getItem ( final int position ) {
				return items[position];
			}
			
			@Override
			public long getItemId ( final int position ) {
				// The id returned here reaches onItemClick as its id argument and selects the
				// action.
				return items[position].resourceId;
			}
			
			private TextView makeItemView ( final Context context, final String text, final int color ) {
			
				final TextView textView = new TextView ( context );
				
				textView.setTextSize ( TypedValue.COMPLEX_UNIT_SP, 22.0F );
				textView.setTextColor ( color );
				textView.setText ( Html.fromHtml ( text ) );
				
				return textView;
				
			}
			
			/**
			 * Builds a fresh row on each call and does not reuse the recycled view. The symbol
			 * sits in a narrow column (weight 1) and the name or value in a wider one (weight 2),
			 * cut with an ellipsis.
			 */
			@Override
			public View getView ( final int position, final View converView, final ViewGroup parent ) {
			
				final Context context = parent.getContext ();
				final LinearLayout layout = new LinearLayout ( context );
				
				final UnitEntry item = items[position];
				
				// Unit symbol.
				{
					TextView textView = makeItemView ( context, item.symbol, 0xFFA0E0FF );
					textView.setSingleLine ();
					textView.setGravity ( Gravity.CENTER );
					layout.addView ( textView, new LayoutParams ( 0, LayoutParams.WRAP_CONTENT, 1.0F ) );
				}
				
				// Unit name.
				{
					TextView textView = makeItemView ( context, item.name, Color.WHITE );
					textView.setSingleLine ();
					textView.setEllipsize ( TextUtils.TruncateAt.END );
					textView.setGravity ( Gravity.START );
					layout.addView ( textView, new LayoutParams ( 0, LayoutParams.WRAP_CONTENT, 2.0F ) );
				}
				return layout;
				
			}
			
		}
		
		private final CalculatorActivity activity;
		/**
		 * Disabled on the category page, where there is nothing to go back to; showUnits enables
		 * it.
		 */
		private final Button backButton;
		private final TextView titleView;
		private final UnitCategoryAdapter catadap;
		/**
		 * The calculator value at the moment the dialog opened; every conversion multiplies by it.
		 */
		private final double value;
		/**
		 * Holds 0 while categories or a unit list are shown, and the category's string id once
		 * results are shown. Back in onClick uses it to go back one page.
		 */
		private int category = 0;
		/**
		 * Set at the end of the constructor and used to dismiss the dialog.
		 */
		private final AlertDialog dialog;
		
		/**
		 * Builds a custom title row (Close, title, Back) and a list, then creates and shows the
		 * dialog. The title row must exist before showCategories sets its text, and setCustomTitle
		 * and setView must come before create(). The two buttons use string ids as view ids, which
		 * onClick switches on.
		 */
		private ConverterDialog ( final Context context, final double value, final CalculatorActivity activity ) {
		
			super ( context );
			this.value = value;
			this.activity = activity;
			
			catadap = new UnitCategoryAdapter ();
			
			final LayoutParams layoutParameters = new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 1.0F );
			final LinearLayout layout = new LinearLayout ( context );
			layout.setBackgroundColor ( 0xFF8EB498 );

			// Close dialog button.
			final Button closeButton = new Button ( context );
			closeButton.setText ( R.string.CalcBtnClose );
			closeButton.setId ( R.string.CalcBtnClose );
			styleButton ( context, closeButton, Color.WHITE, R.drawable.ic_calc_btn );
			closeButton.setOnClickListener ( this );
			layout.addView ( closeButton, layoutParameters );

			// Window title.
			titleView = new TextView ( context );
			titleView.setTextSize ( TypedValue.COMPLEX_UNIT_SP, 18.0F );
			titleView.setTextColor ( Color.BLACK );
			titleView.setGravity ( Gravity.CENTER );
			layout.addView ( titleView, new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 3.0F ) );

			// Back button (to the last page).
			backButton = new Button ( context );
			backButton.setText ( R.string.CalcBtnBack );
			backButton.setId ( R.string.CalcBtnBack );
			styleButton ( context, backButton, Color.WHITE, R.drawable.ic_calc_btn );
			backButton.setOnClickListener ( this );
			layout.addView ( backButton, layoutParameters );
			backButton.setEnabled ( false );
			setCustomTitle ( layout );
			// Fills the adapter with the categories before the list is attached.
			showCategories ( context.getResources () );
			
			final ListView view = new ListView ( context );
			view.setBackgroundColor ( 0xFF383838 );
			view.setAdapter ( catadap );
			view.setOnItemClickListener ( this );
			setView ( view );
			
			final AlertDialog dialog = create ();
			dialog.show ();
			this.dialog = dialog;
			
		}
		
		/**
		 * The six categories, numbered "1" to "6" in the symbol column. Their ids are the CalcConv
		 * strings, which onItemClick turns into unit lists.
		 */
		private void showCategories ( final Resources resources ) {
		
			titleView.setText ( R.string.CalcTitleConv );
			titleView.setId ( R.string.CalcTitleConv );
			catadap.setItems ( new UnitEntry[] {new UnitEntry ( resources, "1", R.string.CalcConvDist ),
				new UnitEntry ( resources, "2", R.string.CalcConvMass ), new UnitEntry ( resources, "3", R.string.CalcConvSpeed ),
				new UnitEntry ( resources, "4", R.string.CalcConvTemp ), new UnitEntry ( resources, "5", R.string.CalcConvArea ),
				new UnitEntry ( resources, "6", R.string.CalcConvVolume )} );
			catadap.notifyDataSetChanged ();
			
		}
		
		/**
		 * Shows a unit list and enables Back.
		 */
		private void showUnits ( final UnitEntry[] units ) {
		
			titleView.setText ( R.string.CalcTitleFrom );
			titleView.setId ( R.string.CalcTitleFrom );
			backButton.setEnabled ( true );
			catadap.setItems ( units );
			catadap.notifyDataSetChanged ();
			
		}
		
		/**
		 * Lists area units. Setting category to 0 makes Back return to the categories. The row
		 * order must match the order of values built by convertArea, because showResults pairs
		 * values[i] with row i.
		 */
		private void showAreaUnits ( final Resources resources ) {
		
			category = 0;
			
			showUnits ( new UnitEntry[] {
				// Square millimetres.
				new UnitEntry ( resources, resources.getString ( R.string.LblFm ) + resources.getString ( R.string.LblMetres ) + "<small><sup>2</sup></small>", R.string.CalcSqMm ),
				// Square centimetres.
				new UnitEntry ( resources, resources.getString ( R.string.LblCm ) + "<small><sup>2</sup></small>", R.string.CalcSqCm ),
				// Square metres.
				new UnitEntry ( resources, resources.getString ( R.string.LblMetres ) + "<small><sup>2</sup></small>", R.string.CalcSqM ),
				// Hectares.
				new UnitEntry ( resources, resources.getString ( R.string.LblHa ), R.string.CalcHa ),
				// Square kilometres.
				new UnitEntry ( resources, resources.getString ( R.string.LblFk ) + resources.getString ( R.string.LblMetres ) + "<small><sup>2</sup></small>", R.string.CalcSqKm ),
				// Square inches.
				new UnitEntry ( resources, resources.getString ( R.string.LblSqInch ), R.string.CalcSqIn ),
				// Square feet.
				new UnitEntry ( resources, resources.getString ( R.string.LblSqFeet ), R.string.CalcSqFt ),
				// Square yards.
				new UnitEntry ( resources, resources.getString ( R.string.LblSqYard ), R.string.CalcSqYd ),
				// Acres.
				new UnitEntry ( resources, resources.getString ( R.string.LblAcr ), R.string.CalcAcr ),
				// Square miles.
				new UnitEntry ( resources, resources.getString ( R.string.LblSqMile ), R.string.CalcSqMi )} );
				
		}
		
		private void showDistanceUnits ( final Resources resources ) {
		
			// Same scheme as the area list: category 0, with rows in the order of
			// convertDistance's values.
			category = 0;
			
			final UnitEntry[] units = new UnitEntry[] {
				// Micrometers.
				new UnitEntry ( resources, resources.getString ( R.string.LblFu ) + resources.getString ( R.string.LblMetres ), R.string.CalcUm ),
				// Millimeters.
				new UnitEntry ( resources, resources.getString ( R.string.LblFm ) + resources.getString ( R.string.LblMetres ), R.string.CalcMm ),
				// Centimeters.
				new UnitEntry ( resources, resources.getString ( R.string.LblCm ), R.string.CalcCm ),
				// Meters.
				new UnitEntry ( resources, resources.getString ( R.string.LblMetres ), R.string.CalcM ),
				// Kilometers.
				new UnitEntry ( resources, resources.getString ( R.string.LblFk ) + resources.getString ( R.string.LblMetres ), R.string.CalcKm ),
				// Mils.
				new UnitEntry ( resources, resources.getString ( R.string.LblMil ), R.string.CalcMil ),
				// Inches.
				new UnitEntry ( resources, resources.getString ( R.string.LblInch ), R.string.CalcIn ),
				// Feet.
				new UnitEntry ( resources, resources.getString ( R.string.LblFeet ), R.string.CalcFeet ),
				// Yard.
				new UnitEntry ( resources, resources.getString ( R.string.LblYard ), R.string.CalcYard ),
				// Miles.
				new UnitEntry ( resources, resources.getString ( R.string.LblMiles ), R.string.CalcMile ),
				// Nautical miles.
				new UnitEntry ( resources, resources.getString ( R.string.LblNauticalMiles ), R.string.CalcNMile )};
				
			showUnits ( units );
			
		}
		
		/**
		 * Rows in the order of convertMass's values: mg, g, kg, oz, lb.
		 */
		private void showMassUnits ( final Resources resources ) {
		
			category = 0;
			
			showUnits ( new UnitEntry[] {
				// Milligrams.
				new UnitEntry ( resources, resources.getString ( R.string.LblFm ) + resources.getString ( R.string.LblGram ), R.string.CalcMg ),
				// Grams.
				new UnitEntry ( resources, resources.getString ( R.string.LblGram ), R.string.CalcGr ),
				// Kilograms.
				new UnitEntry ( resources, resources.getString ( R.string.LblFk ) + resources.getString ( R.string.LblGram ), R.string.CalcKg ),
				// Ounces.
				new UnitEntry ( resources, resources.getString ( R.string.LblOz ), R.string.CalcOz ),
				// Pounds.
				new UnitEntry ( resources, resources.getString ( R.string.LblPound ), R.string.CalcLb )} );
				
		}
		
		/**
		 * Rows in the order of convertSpeed's values.
		 */
		private void showSpeedUnits ( final Resources resources ) {
		
			category = 0;
			
			showUnits ( new UnitEntry[] {
				// Meters per second.
				new UnitEntry ( resources, resources.getString ( R.string.LblMetres ) + "/" + resources.getString ( R.string.LblSec ), R.string.CalcMpS ),
				// Kilometers per hour.
				new UnitEntry ( resources, resources.getString ( R.string.LblKmH ), R.string.CalcKMpH ),
				// Feet per second.
				new UnitEntry ( resources, resources.getString ( R.string.LblFeet ) + "/" + resources.getString ( R.string.LblSec ), R.string.CalcFpS ),
				// Miles per hour.
				new UnitEntry ( resources, resources.getString ( R.string.LblMilesHour ), R.string.CalcMILpH ),
				// Knots.
				new UnitEntry ( resources, resources.getString ( R.string.LblKnot ), R.string.CalcKnots )} );
				
		}
		
		/**
		 * Rows in the order Celsius, Fahrenheit, Kelvin, which is the order of each result array
		 * built in onItemClick.
		 */
		private void showTempUnits ( final Resources resources ) {
		
			category = 0;
			
			showUnits ( new UnitEntry[] {
				// Degrees Celsius.
				new UnitEntry ( resources, "\u00B0C", R.string.CalcCelsius ),
				// Degrees Fahrenheit.
				new UnitEntry ( resources, "\u00B0F", R.string.CalcFahrenheit ),
				// Kelvin.
				new UnitEntry ( resources, "K", R.string.CalcKelvin )} );
				
		}
		
		/**
		 * Twelve rows in the order of convertVolume's result array.
		 */
		private void showVolumeUnits ( final Resources resources ) {
		
			category = 0;
			
			showUnits ( new UnitEntry[] {
				// Milliliters.
				new UnitEntry ( resources, resources.getString ( R.string.LblFm ) + resources.getString ( R.string.LblLitre ), R.string.CalcMl ),
				// Liters.
				new UnitEntry ( resources, resources.getString ( R.string.LblLitre ), R.string.CalcL ),
				// Cubic meters.
				new UnitEntry ( resources, resources.getString ( R.string.LblMetres ) + "<small><sup>3</sup></small>", R.string.CalcCuM ),
				// Cubic inches.
				new UnitEntry ( resources, resources.getString ( R.string.LblCuInch ), R.string.CalcCuIn ),
				// Cubic feet.
				new UnitEntry ( resources, resources.getString ( R.string.LblCuFeet ), R.string.CalcCuFt ),
				// Cubic yards.
				new UnitEntry ( resources, resources.getString ( R.string.LblCuYard ), R.string.CalcCuYd ),
				// Imperial fluid ounces.
				new UnitEntry ( resources, resources.getString ( R.string.LblFlOzImp ), R.string.CalcFlOzImp ),
				// Imperial pints.
				new UnitEntry ( resources, resources.getString ( R.string.LblPintImp ), R.string.CalcPintImp ),
				// Imperial gallons.
				new UnitEntry ( resources, resources.getString ( R.string.LblGallonImp ), R.string.CalcGallonImp ),
				// US fluid ounces.
				new UnitEntry ( resources, resources.getString ( R.string.LblFlOzUS ), R.string.CalcFlOzUS ),
				// US liquid pints.
				new UnitEntry ( resources, resources.getString ( R.string.LblPintUS ), R.string.CalcPintUS ),
				// US gallons.
				new UnitEntry ( resources, resources.getString ( R.string.LblGallonUS ), R.string.CalcGallonUS )} );
				
		}
		
		/**
		 * Replaces the rows on screen with the converted values, so it must be called while the
		 * matching unit list is shown, with one value per row. Each row keeps its symbol and gets
		 * the formatted value as its name, the raw value in factor, and CalcTitleTo as its id, so
		 * a second tap copies that value into the calculator.
		 */
		private void showResults ( final double[] values ) {
		
			titleView.setText ( R.string.CalcTitleTo );
			titleView.setId ( R.string.CalcTitleTo );
			// Space grouping and a '.' decimal, the same symbols the calculator display uses.
			final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols ();
			decimalFormatSymbols.setGroupingSeparator ( ' ' );
			decimalFormatSymbols.setDecimalSeparator ( '.' );
			decimalFormatSymbols.setExponentSeparator ( "e" );
			
			final DecimalFormat formatter = new DecimalFormat ( "###,##0", decimalFormatSymbols );
			formatter.setMinimumIntegerDigits ( 1 );
			formatter.setMaximumIntegerDigits ( 10 );
			formatter.setMinimumFractionDigits ( 0 );
			formatter.setMaximumFractionDigits ( 340 );
			
			// Walks the rows from last to first; each index is handled on its own.
			int index = values.length;
			while ( index-- > 0 ) {
			
				UnitEntry entry = catadap.getItem ( index );
				double number = values[index];
				entry.factor = number;
				final double absoluteNumber = StrictMath.abs ( number );
				final String pattern;
				
				// Whole values below 1e10 are printed grouped, for example 30000 as "30 000".
				if ( number % 1.0D == 0.0D && absoluteNumber < StrictMath.pow ( 10.0D, 10.0D ) ) {
				
					pattern = "###,##0";
					
				} else {
				
					if ( absoluteNumber < 1e10D && absoluteNumber > 1.0D ) {
					
						final String patternPriorPattern = "###,##0.##########";
						// Trims the fraction so about ten significant digits remain. The full
						// pattern has 18 characters with 10 places; 5.5 keeps 9 places and 12345.6
						// keeps 5.
						pattern = patternPriorPattern.substring ( 0, 17 - (int) StrictMath.floor ( StrictMath.log10 ( absoluteNumber ) ) );
						
					} else {
					
						if ( ! ( absoluteNumber <= 1.0D && absoluteNumber >= 1.0e-3D ) ) {
						
							// Values outside [0.001, 1] that reach this point are printed in
							// scientific form, for example 1.5e-5 as "1.5e-5".
							pattern = "0.##########E0";
							
						} else {
						
							// For example, 0.25 prints "0.25".
							pattern = "0.##########";
							
						}
						
					}
					
				}
				
				formatter.applyPattern ( pattern );
				entry.name = formatter.format ( number );
				entry.resourceId = R.string.CalcTitleTo;
			}
			catadap.notifyDataSetChanged ();
			
		}
		
		// Convert distance; the factor is the size of the source unit in centimetres.
		private void convertDistance ( final double factor ) {
		
			// The factor is the size of one source unit in centimetres. Each entry turns it into
			// one target unit, and scaleValues then multiplies by the calculator value. Example:
			// value 12 with inches chosen gives factor 2.54, so 30.48 centimetres and
			// 12·2.54/30.48 = 1 foot.
			category = R.string.CalcConvDist;
			showResults ( scaleValues ( new double[] {
				// Micrometers.
				10000.0D * factor,
				// Millimeters.
				10.0D * factor,
				// Centimeters.
				factor,
				// Meters.
				0.01D * factor,
				// Kilometers.
				1.0e-5D * factor,
				// Mils.
				factor / 0.00254D,
				// Inches.
				factor / 2.54D,
				// Feet.
				factor / 30.48D,
				// Yards.
				factor / 91.44D,
				// Miles.
				factor / 160934.4D,
				// Nautical miles.
				factor / 185200.0D} ) );
				
		}
		
		// Mass conversion; the factor is the size of the source unit in grams.
		private void convertMass ( final double factor ) {
		
			// Example: a value of 1000 with grams chosen gives factor 1, so 1 kilogram and about
			// 2.2046 pounds.
			category = R.string.CalcConvMass;
			showResults ( scaleValues ( new double[] {
				// Milligrams.
				1000.0D * factor,
				// Grams.
				factor,
				// Kilograms.
				0.001D * factor,
				// Ounces.
				factor / 28.349523125D,
				// Pounds.
				factor / 453.59237D} ) );
				
		}
		
		// Speed conversion; the factor is the size of the source unit in metres per second.
		private void convertSpeed ( final double factor ) {
		
			category = R.string.CalcConvSpeed;
			// Miles per hour and knots are derived from km/h. 100 km/h (factor 0.27778) gives
			// 100/1.609344 ≈ 62.14 mph and 100/1.852 ≈ 54.0 kn.
			final double kmH = 3.6D * factor;
			showResults ( scaleValues ( new double[] {
				// Meters per second.
				factor,
				// Kilometers per hour.
				kmH,
				// Feet per second.
				factor / 0.3048D,
				// Miles per hour.
				kmH / 1.609344D,
				// Knots.
				kmH / 1.852D} ) );
				
		}
		
		// Temperature conversion.
		private void convertTemp ( double[] result ) {
			// The temperature arrays arrive already converted, because the scales differ by an
			// offset that the single multiplication in scaleValues cannot express.
			category = R.string.CalcConvTemp;
			showResults ( result );
		}
		
		// Conversion of the area; the factor is the size of the source unit in square metres.
		private void convertArea ( final double factor ) {
		
			// Example: 1 hectare gives factor 1e4 m², so 10 000 m² and 1e4/4046.8564224 ≈ 2.471
			// acres.
			category = R.string.CalcConvArea;
			showResults ( scaleValues ( new double[] {
				// Square millimetres.
				1.0e6D * factor,
				// Square centimeters.
				10000.0D * factor,
				// Square meters.
				factor,
				// Hectares.
				0.0001D * factor,
				// Square kilometers.
				1.0e-6D * factor,
				// Square inches.
				factor / 0.00064516D,
				// Square feet.
				factor / 0.09290304D,
				// Square yards.
				factor / 0.83612736D,
				// Acres.
				factor / 4046.8564224D,
				// Square miles.
				factor / 2589988.110336D} ) );
				
		}
		
		// Volume conversion; the factor is the size of the source unit in cubic metres.
		private void convertVolume ( final double factor ) {
		
			category = R.string.CalcConvVolume;
			// Litres and eight times the litres are shared steps. Imperial values divide them by
			// the 4.54609 L gallon and US values by the 3.785411784 L gallon, using 8 pints, 160
			// imperial ounces or 128 US ounces per gallon.
			final double litres = 1000.0D * factor;
			final double pints = 8000.0D * factor;
			showResults ( scaleValues ( new double[] {
				// Milliliters.
				1.0e6D * factor,
				// Liters.
				litres,
				// Cubic meters.
				factor,
				// Cubic inches.
				factor / 1.6387064e-05D,
				// Cubic feet.
				factor / 0.028316846592000004D,
				// Cubic yards.
				factor / 0.764554857984D,
				// Imperial fluid ounces.
				160000.0D * factor / 4.54609D,
				// Imperial pints.
				pints / 4.54609D,
				// Imperial gallons.
				litres / 4.54609D,
				// US fluid ounces.
				factor * 128000.0D / 3.785411784D,
				// US liquid pints.
				pints / 3.785411784D,
				// US gallons.
				litres / 3.785411784D} ) );
				
		}
		
		/**
		 * Multiplies every entry in place by the value captured when the dialog opened, and
		 * returns the same array.
		 */
		private double[] scaleValues ( final double[] values ) {
		
			final double value = this.value;
			for ( int i = values.length - 1; i >= 0; --i )
				values[i] *= value;
				
			return values;
			
		}
		
		/**
		 * Close dismisses the dialog. Back on a results page (category set) rebuilds that
		 * category's unit list, which also sets category back to 0. Back on a unit list returns to
		 * the categories and disables itself. Switching on R.string ids requires them to be
		 * compile-time constants.
		 */
		@Override
		public final void onClick ( final View view ) {
		
			switch ( view.getId () ) {
			
			case R.string.CalcBtnBack:
				switch ( category ) {
				
				case R.string.CalcConvArea:
					showAreaUnits ( view.getResources () );
					break;
					
				case R.string.CalcConvDist:
					showDistanceUnits ( view.getResources () );
					break;
					
				case R.string.CalcConvMass:
					showMassUnits ( view.getResources () );
					break;
					
				case R.string.CalcConvSpeed:
					showSpeedUnits ( view.getResources () );
					break;
					
				case R.string.CalcConvTemp:
					showTempUnits ( view.getResources () );
					break;
					
				case R.string.CalcConvVolume:
					showVolumeUnits ( view.getResources () );
					break;
					
				default:
					showCategories ( view.getResources () );
					// showCategories leaves the Back key as it is, so it is disabled here.
					backButton.setEnabled ( false );
					
				}
				break;
				
			case R.string.CalcBtnClose:
				dialog.dismiss ();
			}
			
		}
		
		/**
		 * Dispatches on the tapped row's id. A category id opens its unit list. A unit id starts
		 * the conversion with that unit's size in the category's base unit: centimetre, gram,
		 * metre per second, square metre or cubic metre. A result row (CalcTitleTo) sends its
		 * value to the calculator and closes the dialog.
		 */
		@Override
		public final void onItemClick ( final AdapterView parent, final View view, final int position, final long id ) {
		
			final Resources resources = view.getResources ();
			
			switch ( (int) id ) {
			
			case R.string.CalcConvArea:
				showAreaUnits ( resources );
				break;
				
			case R.string.CalcConvDist:
				showDistanceUnits ( resources );
				break;
				
			case R.string.CalcConvMass:
				showMassUnits ( resources );
				break;
				
			case R.string.CalcConvSpeed:
				showSpeedUnits ( resources );
				break;
				
			case R.string.CalcConvTemp:
				showTempUnits ( resources );
				break;
				
			case R.string.CalcConvVolume:
				showVolumeUnits ( resources );
				break;
				
			case R.string.CalcMil:
				convertDistance ( 0.00254D );
				break;
				
			case R.string.CalcIn:
				convertDistance ( 2.54D );
				break;
				
			case R.string.CalcFeet:
				convertDistance ( 30.48D );
				break;
				
			case R.string.CalcYard:
				convertDistance ( 91.44D );
				break;
				
			case R.string.CalcMile:
				convertDistance ( 160934.4D );
				break;
				
			case R.string.CalcNMile:
				convertDistance ( 185200.0D );
				break;
				
			case R.string.CalcUm:
				convertDistance ( 0.0001D );
				break;
				
			case R.string.CalcMm:
				convertDistance ( 0.1D );
				break;
				
			case R.string.CalcCm:
				convertDistance ( 1.0D );
				break;
				
			case R.string.CalcM:
				convertDistance ( 100.0D );
				break;
				
			case R.string.CalcKm:
				convertDistance ( 100000.0D );
				break;
				
			case R.string.CalcMg:
				convertMass ( 0.001D );
				break;
				
			case R.string.CalcGr:
				convertMass ( 1.0D );
				break;
				
			case R.string.CalcKg:
				convertMass ( 1000.0D );
				break;
				
			case R.string.CalcOz:
				convertMass ( 28.349523125D );
				break;
				
			case R.string.CalcLb:
				convertMass ( 453.59237D );
				break;
				
			case R.string.CalcMpS:
				convertSpeed ( 1.0D );
				break;
				
			case R.string.CalcKMpH:
				convertSpeed ( 0.2777777777777778D );
				break;
				
			case R.string.CalcFpS:
				convertSpeed ( 0.3048D );
				break;
				
			case R.string.CalcMILpH:
				convertSpeed ( 0.44704D );
				break;
				
			case R.string.CalcKnots:
				// 1 kn = 1 nmi / h.
				convertSpeed ( 0.5144444444444445D );
				break;
				
			// From Celsius: 100 gives 212 °F and 373.15 K.
			case R.string.CalcCelsius:
				{
				
					final double value = this.value;
					double result[] = {value, 9.0D * value / 5.0D + 32.0D, value + 273.15D};
					
					convertTemp ( result );
					
				}
				break;
				
			case R.string.CalcFahrenheit:
				{
				
					final double value = this.value;
					// From Fahrenheit by way of Celsius: 212 gives 100 °C and 373.15 K.
					final double celsius = ( value - 32.0D ) * 5.0D / 9.0D;
					final double kelvin = celsius + 273.15D;
					double result[] = {celsius, value, kelvin};
					
					convertTemp ( result );
					
				}
				break;
				
			case R.string.CalcKelvin:
				{
				
					// From Kelvin: 0 gives −273.15 °C and −459.67 °F.
					final double kelvin = this.value;
					final double celsius = kelvin - 273.15D;
					double result[] = {celsius, celsius * 9.0D / 5.0D + 32.0D, kelvin};
					
					convertTemp ( result );
					
				}
				break;
				
			case R.string.CalcSqMm:
				convertArea ( 1.0e-6D );
				break;
				
			case R.string.CalcSqCm:
				convertArea ( 1.0e-4D );
				break;
				
			case R.string.CalcSqM:
				convertArea ( 1.0D );
				break;
				
			case R.string.CalcHa:
				convertArea ( 1.0e4D );
				break;
				
			case R.string.CalcSqKm:
				convertArea ( 1.0e6D );
				break;
				
			case R.string.CalcSqIn:
				convertArea ( 0.00064516D );
				break;
				
			case R.string.CalcSqFt:
				convertArea ( 0.09290304D );
				break;
				
			case R.string.CalcSqYd:
				convertArea ( 0.83612736D );
				break;
				
			case R.string.CalcAcr:
				convertArea ( 4046.8564224D );
				break;
				
			case R.string.CalcSqMi:
				convertArea ( 2589988.110336D );
				break;
				
			case R.string.CalcMl:
				convertVolume ( 1.0e-6D );
				break;
				
			case R.string.CalcL:
				convertVolume ( 1.0e-3D );
				break;
				
			case R.string.CalcCuM:
				convertVolume ( 1.0D );
				break;
				
			case R.string.CalcCuIn:
				convertVolume ( 1.6387064e-5D );
				break;
				
			case R.string.CalcCuFt:
				convertVolume ( 0.028316846592000004D );
				break;
				
			case R.string.CalcCuYd:
				convertVolume ( 0.764554857984D );
				break;
				
			case R.string.CalcFlOzImp:
				convertVolume ( 2.84130625e-5D );
				break;
				
			case R.string.CalcPintImp:
				convertVolume ( 0.00056826125D );
				break;
				
			case R.string.CalcGallonImp:
				convertVolume ( 0.00454609D );
				break;
				
			case R.string.CalcFlOzUS:
				convertVolume ( 2.9573529562499998e-5D );
				break;
				
			case R.string.CalcPintUS:
				convertVolume ( 0.00047317647299999996D );
				break;
				
			case R.string.CalcGallonUS:
				convertVolume ( 0.0037854117839999997D );
				break;
				
			case R.string.CalcTitleTo: // A result row: take its value into the calculator.
				if ( activity != null ) {
					// setResultValue marks the value as a finished result, so the next digit typed
					// replaces it.
					activity.setResultValue ( catadap.getItem ( position ).factor );
					dialog.dismiss ();
				}
				break;
				
			}
			
		}
		
	}
	
	/**
	 * Dialog listing mathematical and physical constants on two levels: six category rows, then
	 * the constants of one category. Like the converter it builds and shows itself in its
	 * constructor. A tap on a constant (id CalcTitleTo) puts its numeric value into the
	 * calculator.
	 */
	private static final class ConstantsDialog extends AlertDialog.Builder implements AdapterView.OnItemClickListener, View.OnClickListener {
	
		/**
		 * One list row. valueText is only shown and may carry more digits, spacing and uncertainty
		 * marks than value, which is what the calculator receives.
		 */
		private static final class ConstantEntry {
		
			private final int resourceId;
			private final String symbol;
			private final String name;
			private final double value;
			private final String valueText;
			private final String unit;
			
			private ConstantEntry ( final int resourceId, final String symbol, final String name, final double value, final String valueText, final String unit ) {
				this.resourceId = resourceId;
				this.symbol = symbol;
				this.name = name;
				this.valueText = valueText;
				this.unit = unit;
				this.value = value;
			}
			
			/**
			 * Category rows have no numeric value and no unit, so their value line shows only the
			 * preview text followed by a space.
			 */
			private ConstantEntry ( final int resourceId, final String symbol, final String name, final String valueText ) {
				this ( resourceId, symbol, name, 0.0D, valueText, "" );
			}
			
			/**
			 * Constant rows get CalcTitleTo as id, which onItemClick treats as "take this value".
			 */
			private ConstantEntry ( final String symbol, final String name, final double value, final String valueText ) {
				this ( R.string.CalcTitleTo, symbol, name, value, valueText, "" );
			}
			
			private ConstantEntry ( final String symbol, final String name, final double value, final String valueText, final String unit ) {
				this ( R.string.CalcTitleTo, symbol, name, value, valueText, unit );
			}
			
		}
		
		private static final class ConstantsAdapter extends BaseAdapter {
		
			private ConstantEntry[] items = new ConstantEntry[0];
			
			private void setItems ( final ConstantEntry[] items ) {
				this.items = items;
			}
			
			@Override
			public int getCount () {
				return items.length;
			}
			
			@Override
			public ConstantEntry getItem ( final int position ) {
				return items[position];
			}
			
			/**
			 * The id returned here is what onItemClick switches on.
			 */
			@Override
			public long getItemId ( final int position ) {
				return items[position].resourceId;
			}
			
			private TextView makeItemView ( final Context context, final String text, final float textSize, final int color ) {
			
				final TextView textView = new TextView ( context );
				
				textView.setTextSize ( TypedValue.COMPLEX_UNIT_SP, textSize );
				textView.setTextColor ( color );
				textView.setText ( Html.fromHtml ( text ), TextView.BufferType.SPANNABLE );
				textView.setSingleLine ();
				textView.setEllipsize ( TextUtils.TruncateAt.END );
				
				return textView;
				
			}
			
			/**
			 * Builds a fresh row on each call. The symbol sits in a narrow column (weight 1), and
			 * a column five times wider holds the name above the value with its unit.
			 */
			@Override
			public View getView ( final int position, final View converView, final ViewGroup parent ) {
			
				final Context context = parent.getContext ();
				final LinearLayout layout = new LinearLayout ( context );
				
				final ConstantEntry item = items[position];
				
				// Symbol.
				{
					TextView textView = makeItemView ( context, item.symbol, 22.0F, 0xFFA0E0FF );
					textView.setGravity ( Gravity.CENTER );
					layout.addView ( textView, new LayoutParams ( 0, LayoutParams.WRAP_CONTENT, 1.0F ) );
				}
				
				final LinearLayout nameAndValueLayout = new LinearLayout ( context );
				nameAndValueLayout.setOrientation ( LinearLayout.VERTICAL );
				
				// Name.
				{
					TextView textView = makeItemView ( context, item.name, 18.0F, Color.WHITE );
					// makeItemView makes every line single; the name is allowed to wrap again.
					textView.setSingleLine ( false );
					textView.setGravity ( Gravity.START );
					nameAndValueLayout.addView ( textView );
				}
				
				// Value.
				{
					TextView textView = makeItemView ( context, item.valueText + " " + item.unit, 14.0F, 0xFFFFD020 );
					textView.setGravity ( Gravity.START );
					nameAndValueLayout.addView ( textView );
				}
				
				layout.addView ( nameAndValueLayout, new LayoutParams ( 0, LayoutParams.WRAP_CONTENT, 5.0F ) );
				
				return layout;
				
			}
			
		}
		
		private final CalculatorActivity activity;
		private final ConstantsAdapter constantsAdapter;
		private final TextView titleView;
		private final Button backButton;
		private final AlertDialog dialog;
		
		/**
		 * The title view is built first but added after Close, giving the same Close, title, Back
		 * order as the converter. Back starts disabled because the first page is the category
		 * list.
		 */
		private ConstantsDialog ( final Context context, final CalculatorActivity activity ) {
		
			super ( context );
			this.activity = activity;
			
			constantsAdapter = new ConstantsAdapter ();
			
			final LayoutParams layoutParameters = new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 1.0F );
			final LinearLayout layout = new LinearLayout ( context );
			layout.setBackgroundColor ( 0xFF8EB498 );
			
			// Window title.
			titleView = new TextView ( context );
			titleView.setTextSize ( TypedValue.COMPLEX_UNIT_SP, 18.0F );
			titleView.setTextColor ( Color.BLACK );
			titleView.setGravity ( Gravity.CENTER );
			
			// Close dialog button.
			final Button closeButton = new Button ( context );
			closeButton.setText ( R.string.CalcBtnClose );
			closeButton.setId ( R.string.CalcBtnClose );
			styleButton ( context, closeButton, Color.WHITE, R.drawable.ic_calc_btn );
			closeButton.setOnClickListener ( this );
			layout.addView ( closeButton, layoutParameters );
			
			layout.addView ( titleView, new LayoutParams ( 0, LayoutParams.MATCH_PARENT, 3.0F ) );
			
			// Back button (to the last page).
			backButton = new Button ( context );
			backButton.setText ( R.string.CalcBtnBack );
			backButton.setId ( R.string.CalcBtnBack );
			styleButton ( context, backButton, Color.WHITE, R.drawable.ic_calc_btn );
			backButton.setOnClickListener ( this );
			layout.addView ( backButton, layoutParameters );
			backButton.setEnabled ( false );
			setCustomTitle ( layout );
			showCategories ( context.getResources () );
			
			final ListView view = new ListView ( context );
			view.setBackgroundColor ( 0xFF383838 );
			view.setAdapter ( constantsAdapter );
			view.setOnItemClickListener ( this );
			setView ( view );
			
			final AlertDialog dialog = create ();
			dialog.show ();
			this.dialog = dialog;
			
		}
		
		/**
		 * The six category rows. Each previews the symbols of its constants, separated by no-break
		 * spaces.
		 */
		private void showCategories ( final Resources resources ) {
		
			titleView.setText ( R.string.CalcTitleCnts );
			constantsAdapter.setItems ( new ConstantEntry[] {
				// Mathematics.
				new ConstantEntry ( R.string.CalcCntMath, "1", resources.getString ( R.string.CalcCntMath ), "e\u00A0\u00A0\u03C0\u00A0\u00A0\u03C6" ),
				// Universal constants.
				new ConstantEntry ( R.string.CalcCntUniversal, "2", resources.getString ( R.string.CalcCntUniversal ), "c\u00A0\u00A0Z<small><sub>0</sub></small>\u00A0\u00A0G\u00A0\u00A0h\u00A0\u00A0\u0127" ),
				// Electromagnetic constants.
				new ConstantEntry ( R.string.CalcCntElectromagnetic, "3", resources.getString ( R.string.CalcCntElectromagnetic ), "q\u00A0\u00A0\u03b5<small><sub>0</sub></small>\u00A0\u00A0\u03bc<small><sub>0</sub></small>" ),
				// Atomic physics.
				new ConstantEntry ( R.string.CalcCntAtomic, "4", resources.getString ( R.string.CalcCntAtomic ), "m<small><sub>e</sub></small>\u00A0\u00A0m<small><sub>p</sub></small>\u00A0\u00A0r<small><sub>e</sub></small>" ),
				// Physical chemistry.
				new ConstantEntry ( R.string.CalcCntPhysics, "5", resources.getString ( R.string.CalcCntPhysics ), "m<small><sub>u</sub></small>\u00A0\u00A0k\u00A0\u00A0F\u00A0\u00A0N<small><sub>A</sub></small>\u00A0\u00A0R" ),
				// Other.
				new ConstantEntry ( R.string.CalcCntOthers, "6", resources.getString ( R.string.CalcCntOthers ), "g<small><sub>n</sub></small>\u00A0\u00A0T<small><sub>ice</sub></small>\u00A0\u00A0\u03C1\u00A0\u00A0\u03C1Hg\u00A0\u00A0<i>c</i><small><sub>air</sub></small>" )
			} );
			constantsAdapter.notifyDataSetChanged ();
			
		}
		
		/**
		 * Shows one category's constants with the category name as title, and enables Back.
		 */
		private void showConstants ( final String category, final ConstantEntry[] constants ) {
		
			titleView.setText ( category );
			backButton.setEnabled ( true );
			constantsAdapter.setItems ( constants );
			constantsAdapter.notifyDataSetChanged ();
			
		}
		
		/**
		 * Back always returns to the category list, the only level above the constants.
		 */
		@Override
		public final void onClick ( final View view ) {
		
			switch ( view.getId () ) {
			
			case R.string.CalcBtnBack:
				{
					final Resources resources = view.getResources ();
					// showCategories leaves the Back key as it is, so it is disabled here.
					showCategories ( resources );
					backButton.setEnabled ( false );
				}
				break;
				
			case R.string.CalcBtnClose:
				dialog.dismiss ();
				break;
				
			}
			
		}
		
		/**
		 * A category row builds its constants on demand from string resources, using the tapped
		 * row's name as the title. A constant row (id CalcTitleTo) hands its value to the
		 * calculator and closes the dialog.
		 */
		@Override
		public final void onItemClick ( final AdapterView parent, final View view, final int position, final long selectedId ) {
		
			final Resources resources = view.getResources ();
			
			switch ( (int) selectedId ) {
			
			// Mathematics.
			case R.string.CalcCntMath:
				{
					String category = constantsAdapter.getItem ( position ).name;
					
					final ConstantEntry[] nc = {
						// The number e.
						new ConstantEntry ( "e", resources.getString ( R.string.CalcCntE ), Math.E, "2.718 281 828 459 045" ),
						// Pi.
						new ConstantEntry ( "\u03C0", resources.getString ( R.string.CalcCntPi ), Math.PI, "3.141 592 653 589 793 238 462 643" ),
						// The golden ratio.
						new ConstantEntry ( "\u03C6", resources.getString ( R.string.CalcCntGoldRatio ), ( StrictMath.sqrt ( 5.0D ) + 1 ) / 2.0D, "1.618 033 988 749 894 848 204 586" )
					};
					
					showConstants ( category, nc );
					
				}
				break;
				
			// Universal constants.
			case R.string.CalcCntUniversal:
				{
					String category = constantsAdapter.getItem ( position ).name;
					
					showConstants ( category, new ConstantEntry[] {
						// The speed of light in a vacuum.
						new ConstantEntry ( "<i>c</i>", resources.getString ( R.string.CalcCntLightSpeed ), 299792458.0D, "2.997 924 58 \u00D7 10<small><sup>8</sup></small>", resources.getString ( R.string.LblMetres ) + "/" + resources.getString ( R.string.LblSec ) ),
						// The impedance of free space.
						new ConstantEntry ( "Z<small><sub>0</sub></small>", resources.getString ( R.string.CalcCntImpedance ), 376.7303136685757D, "376.730 313 668(57)", resources.getString ( R.string.LblOhm ) ),
						// Gravitational constant.
						new ConstantEntry ( "G", resources.getString ( R.string.CalcCntGravitational ), 6.67430e-11D, "6.674 30(15) \u00D7 10<small><sup>\u221211</sup></small>", resources.getString ( R.string.LblNewton ) + "\u2022" + resources.getString ( R.string.LblMetres ) + "<small><sup>2</sup></small>" + "/" + resources.getString ( R.string.LblFk ) + resources.getString ( R.string.LblGram ) + "<small><sup>2</sup></small>" ),
						// Planck's constant.
						new ConstantEntry ( "h", resources.getString ( R.string.CalcCntPlanck ), 6.62607015e-34D, "6.626 070 15 \u00D7 10<small><sup>\u221234</sup></small>", resources.getString ( R.string.LblJoule ) + "\u2022" + resources.getString ( R.string.LblSec ) ),
						// The reduced Planck constant.
						new ConstantEntry ( "\u0127", resources.getString ( R.string.CalcCntReducedPlanck ), 1.054571817e-34D, "1.054 571 817 \u00D7 10<small><sup>\u221234</sup></small>", resources.getString ( R.string.LblJoule ) + "\u2022" + resources.getString ( R.string.LblSec ) ),
					} );
					
				}
				break;
				
			// Electromagnetic constants.
			case R.string.CalcCntElectromagnetic:
				{
					String category = constantsAdapter.getItem ( position ).name;
					
					showConstants ( category, new ConstantEntry[] {
						// Elementary electric charge.
						new ConstantEntry ( "q", resources.getString ( R.string.CalcCntElectroCharge ), 1.602176634e-19D, "1.602 176 634 \u00D7 10<small><sup>\u221219</sup></small>", resources.getString ( R.string.LblCoulomb ) ),
						// Electric constant (vacuum permittivity).
						new ConstantEntry ( "\u03b5<small><sub>0</sub></small>", resources.getString ( R.string.CalcCntPermittivity ), 8.8541878128e-12D, "8.854 187 812 8(13) \u00D7 10<small><sup>\u221212</sup></small>", resources.getString ( R.string.LblFarade ) + "/" + resources.getString ( R.string.LblMetres ) ),
						// Magnetic constant (vacuum permeability).
						new ConstantEntry ( "\u03bc<small><sub>0</sub></small>", resources.getString ( R.string.CalcCntPermeability ), 1.2566370624663596e-06D, "4\u03C0 \u00D7 1.000 000 000 82 (20) \u00D7 10<small><sup>\u22127</sup></small>", resources.getString ( R.string.LblNewton ) + "/" + resources.getString ( R.string.LblAmper ) + "<small><sup>2</sup></small>" ),
					} );
					
				}
				break;
				
			// Atomic physics.
			case R.string.CalcCntAtomic:
				{
					String category = constantsAdapter.getItem ( position ).name;
					
					showConstants ( category, new ConstantEntry[] {
						// Electron mass.
						new ConstantEntry ( "m<small><sub>e</sub></small>", resources.getString ( R.string.CalcCntMassElectron ), 9.10938370152828e-31, "9.109 383 701 5(28) \u00D7 10<small><sup>\u221231</sup></small>", resources.getString ( R.string.LblFk ) + resources.getString ( R.string.LblGram ) ),
						// Proton mass.
						new ConstantEntry ( "m<small><sub>p</sub></small>", resources.getString ( R.string.CalcCntMassProton ), 1.672621923695151e-27, "1.672 621 923 69(51) \u00D7 10<small><sup>\u221227</sup></small>", resources.getString ( R.string.LblFk ) + resources.getString ( R.string.LblGram ) ),
						// Classical electron radius.
						new ConstantEntry ( "r<small><sub>e</sub></small>", resources.getString ( R.string.CalcCntRadiusElectron ), 2.8179403262e-15, "2.817 940 326 2 \u00D7 10<small><sup>\u221215</sup></small>", resources.getString ( R.string.LblMetres ) ),
					} );
					
				}
				break;
			// Physical chemistry.
			case R.string.CalcCntPhysics:
				{
					String category = constantsAdapter.getItem ( position ).name;
					
					showConstants ( category, new ConstantEntry[] {
						// Atomic mass unit.
						new ConstantEntry ( "m<small><sub>u</sub></small>", resources.getString ( R.string.CalcCntAtomicMass ), 1.6605390666050506e-27, "1.660 539 066 60(50) \u00D7 10<small><sup>\u221227</sup></small>", resources.getString ( R.string.LblFk ) + resources.getString ( R.string.LblGram ) ),
						// Boltzmann constant.
						new ConstantEntry ( "k", resources.getString ( R.string.CalcCntBoltzmann ), 1.380649e-23, "1.380 649 \u00D7 10<small><sup>\u221223</sup></small>", resources.getString ( R.string.LblJoule ) + "/" + resources.getString ( R.string.LblKelvin ) ),
						// Faraday constant.
						new ConstantEntry ( "F", resources.getString ( R.string.CalcCntFaraday ), 96485.33212331001D, "9.648 533 212 331 001 84 \u00D7 10<small><sup>4</sup></small>", resources.getString ( R.string.LblCoulomb ) + "/" + resources.getString ( R.string.LblMol ) ),
						// Avogadro constant.
						new ConstantEntry ( "N<small><sub>A</sub></small>", resources.getString ( R.string.CalcCntAvogadro ), 6.02214076E23, "6.022 140 76 \u00D7 10<small><sup>23</sup></small>", "1/" + resources.getString ( R.string.LblMol ) ),
						// Gas constant.
						new ConstantEntry ( "R", resources.getString ( R.string.CalcCntGas ), 8.31446261815324D, "8.314 462 618 153 24", resources.getString ( R.string.LblJoule ) + "/(" + resources.getString ( R.string.LblKelvin ) + "\u2022" + resources.getString ( R.string.LblMol ) + ")" )
					} );
					
				}
				break;
			// Other.
			case R.string.CalcCntOthers:
				{
					String category = constantsAdapter.getItem ( position ).name;
					
					showConstants ( category, new ConstantEntry[] {
						// Standard acceleration of gravity.
						new ConstantEntry ( "g<small><sub>n</sub></small>", resources.getString ( R.string.CalcCntGravity ), 9.80665, "9.806 65", resources.getString ( R.string.LblMetres ) + "/" + resources.getString ( R.string.LblSec ) + "<small><sup>2</sup></small>" ),
						// Ice point temperature.
						new ConstantEntry ( "T<small><sub>ice</sub></small>", resources.getString ( R.string.CalcCntIce ), 273.15, "273.15", resources.getString ( R.string.LblKelvin ) ),
						// Density of water.
						new ConstantEntry ( "\u03C1", resources.getString ( R.string.CalcCntDensityWater ), 1000.0D, "1.00 \u00D7 10<small><sup>3</sup></small>", resources.getString ( R.string.LblFk ) + resources.getString ( R.string.LblGram ) + "/" + resources.getString ( R.string.LblMetres ) + "<small><sup>3</sup></small>" ),
						// Density of mercury.
						new ConstantEntry ( "\u03C1Hg", resources.getString ( R.string.CalcCntDensityMercury ), 13628.0D, "1.362 8 \u00D7 10<small><sup>4</sup></small>", resources.getString ( R.string.LblFk ) + resources.getString ( R.string.LblGram ) + "/" + resources.getString ( R.string.LblMetres ) + "<small><sup>3</sup></small>" ),
						// Speed of sound in air.
						new ConstantEntry ( "<i>c</i><small><sub>air</sub></small>", resources.getString ( R.string.CalcCntSndSpeed ), 331.3, "3.313 \u00D7 10<small><sup>2</sup></small>", resources.getString ( R.string.LblMetres ) + "/" + resources.getString ( R.string.LblSec ) ),
					} );
					
				}
				break;
				
			// A constant row: take its value into the calculator.
			case R.string.CalcTitleTo:
				if ( activity != null ) {
					activity.setResultValue ( constantsAdapter.getItem ( position ).value );
					dialog.dismiss ();
				}
				break;
				
			}
			
		}
		
	}
	
	/**
	 * Handles every key. The first switch covers keys that work even after an error: clear, reset,
	 * backspace, F, copy, help, paste and the wizard link. If an error is pending, processing
	 * stops there. Otherwise the expression line of a finished evaluation is cleared, and the
	 * second switch handles digits, operators, functions and constants. Inverse mode is cleared at
	 * the end, so it lasts for one key.
	 */
	@Override
	public final void onClick ( final View v ) {
		
		// In the inverse mode, briefly highlight the label of the function used.
		if ( inverseMode && (v.getId () != 24) ) {
		
			// The tag is the caption view passed to createButton, or null for keys without a
			// second function.
			final Object tag = v.getTag ();
			
			if ( tag instanceof View ) {
			
				final View tip = (View) tag;
				
				// The caption is recoloured for 250 ms to show which second function ran.
				tip.setBackgroundColor ( 0xFF00A000 );
				
				tip.postDelayed ( new Runnable () {
				
					@Override
					public final void run () {
						tip.setBackgroundColor ( 0x00000000 );
					}
					
				}, 250L );
				
			}
			
		}
		
		// Copy of the display text taken before any case changes it; several cases below edit this
		// copy.
		String digits = resultLabel.getText ().toString ();
		int id = v.getId ();
		switch ( id ) {
		// Without inverse mode, control falls through into the reset case.
		case 10: // clear; clears the memory in the inverse mode
			if ( inverseMode ) {
				clearMemory ();
				break;
			}
		case R.drawable.ico_reset:
			resetCalculator ();
			break;
		case 22: // backspace
			// In inverse mode, or while an error is shown, backspace only clears the error and
			// shows 0.
			if ( inverseMode || state.error ) {
			
				state.error = false;
				setResultValue ( 0.0D );
				
			} else if ( digits.equals ( "0" ) ) {
			
				// Remove the last token of the expression.
				if ( state.stack.size () > 0 ) {
				
					// With the display at 0 there is nothing left to delete in the number, so the
					// last token of the expression is removed and the expression text is cut to
					// match.
					final int size = state.stack.size ();
					final Object lastToken = state.stack.get ( size - 1 );
					state.stack.remove ( size - 1 );
					String expression = expressionLabel.getText ().toString ();
					int length = expression.length () - 1;
					// A trailing "=" is stepped over so that the token's own text is the part cut.
					if ( expression.charAt ( length ) == '=' ) --length;
					
					// Parentheses and operators take one character each, so cutting at length
					// removes one character. Removing '(' or ')' also undoes its effect on the
					// parenthesis count.
					if ( lastToken instanceof Character ) {
					
						final char token = ((Character) lastToken).charValue ();
						
						if ( token == '(' ) {
							--state.parenDepth;
						} else if ( token == ')' ) {
							++state.parenDepth;
						} else {
							operatorLabel.setText ( "" );
						}
						
						updateModeLabel ();
						
					} else if ( lastToken instanceof Double ) {
					
						// Skip the digits of the number, including an exponent part.
						for ( ; length >= 0; --length ) {
							// The number's text came from formatNumber, so it is digits and '.',
							// optionally followed by "e", a sign and exponent digits, with a
							// leading '-' for negatives. Example: in "2+1.235e+04" this scan stops
							// at the '+' after 'e'. The test below steps over that sign and the
							// 'e', the next scan passes "1.235" and stops at the first '+', and
							// the cut leaves "2+".
							final char character = expression.charAt ( length );
							if ( character != '.' && ! Character.isDigit ( character ) ) break;
						}
						
						if ( length > 1 && ( expression.charAt ( length ) == 'e' || expression.charAt ( length - 1 ) == 'e' ) ) {
						
							if ( --length > 1 && expression.charAt ( length ) == 'e' ) --length;
							
							for ( ; length >= 0; --length ) {
								final char character = expression.charAt ( length );
								if ( character != '.' && ! Character.isDigit ( character ) ) break;
							}
							
						}
						
						// A negative value has its '-' just before the digits, so one more
						// character is cut. ++length then turns the index of the last kept
						// character into the cut length.
						if ( ((Double) lastToken).doubleValue () < 0 ) --length;
						++length;
						
					} else {
						// A token of any other type leaves the expression text unchanged.
						break;
					}
					
					expressionLabel.setText ( expression.substring ( 0, length ) );
					
				}
				
			} else if ( digits.indexOf ( '\u00B0' ) < 0 ) {
				// Deletes the last character of a typed number, unless the display shows a DMS
				// angle, which cannot be edited.
				String result;
				final CalcState state = this.state;
				state.newInput = false;
				int length = digits.length ();
				if ( length > 1 ) {
					int index = digits.lastIndexOf ( 'e' );
					// An exponent with at most one digit after its sign is handled as a unit. A
					// non-zero last digit resets it to "+0" ("1.5e+7" becomes "1.5e+0"), and a
					// zero drops it ("1.5e+0" becomes "1.5").
					if ( index > 0 && length - index <= 3 ) {
						// length is reused to hold the last character's code, which is compared
						// with '0' below.
						length = digits.charAt ( length - 1 ); // If the last digit of the exponent is not zero, then
						if ( length != '0' ) { // the exponent is reset to "+0".
							result = digits.substring ( 0, index ) + "e+0";
						} else { // Cut the entire exponent.
							result = digits.substring ( 0, index );
						}
					} else {
						int test = length - 1;
						// Also drops a grouping space left at the end. "1 234" shortens to "1 23",
						// then "1 2", then "1", because the space before the last digit goes with
						// it.
						if ( digits.charAt ( test - 1 ) == ' ' ) --test;
						result = digits.substring ( 0, test );
					}
				} else {
					// A single character shortens to "0", never to an empty display.
					result = "0";
				}
				setInputText ( result );
			}
			break;
		// Toggles rather than sets, so a second F cancels. Returning here skips the reset of
		// inverse mode at the end.
		case 24: // inverse
			inverseMode ^= true;
			updateModeLabel ();
			return;
		case R.drawable.ico_copy: // copy
			// Copies the display without separators, and only if there is text.
			if ( ! ( digits = currentDigits () ).isEmpty () ) {
			
				final ClipboardManager manager = (ClipboardManager) getSystemService ( Context.CLIPBOARD_SERVICE );
				
				if ( manager != null ) {
					manager.setPrimaryClip ( ClipData.newPlainText ( null, digits ) );
					UiHelper.showShortMessage ( this, getString ( R.string.CalcMsgCopy1, digits ) );
				}
				
			}
			break;
		case R.drawable.ico_help: // help
			UiHelper.showHelp ( this, "Calculator", null );
			break;
		// Only a plain-text clip is read, and only its first item, through pasteText.
		case R.drawable.ico_paste_down_left: // paste clipboard data
			{
				final ClipboardManager manager = (ClipboardManager) getSystemService ( Context.CLIPBOARD_SERVICE );
				
				if ( manager != null && manager.hasPrimaryClip () ) {
				
					final ClipDescription description = manager.getPrimaryClipDescription ();
					
					if (description != null && description.hasMimeType ( ClipDescription.MIMETYPE_TEXT_PLAIN )) {
					
						final ClipData data = manager.getPrimaryClip ();
						if ( data != null ) {
							pasteText ( data.getItemAt ( 0 ).getText ().toString () );
						}
						
					}
					
				}
				
			}
			break;
		// Opens the wizard screen and closes this one.
		case R.drawable.ico_wizard: // back to Wizards
			startActivity ( new Intent ( this, WizardActivity.class ) );
			finish ();
			break;
			
		}
		
		// After an error only the keys above respond. Inverse mode is cleared so it does not carry
		// over to the next key.
		if ( state.error ) {
			if ( inverseMode ) {
				inverseMode = false;
				updateModeLabel ();
			}
			return;
		}
		// The first key after a result clears the old expression line; the repeat data for "=" is
		// kept.
		if ( state.justEvaluated ) {
			state.justEvaluated = false;
			expressionLabel.setText ( "" );
		}
		// Second dispatch on the same id; the keys handled in the first switch fall to the default
		// branch here.
		switch ( v.getId () ) {
		case 0:
		
			if ( inverseMode ) {
				// Opens the constants dialog; it shows itself, so no reference is kept.
				new ConstantsDialog ( resultLabel.getContext (), this );
			} else {
				appendDigit ( digits, 0 );
			}
			break;
			
		// Inverse digits replace the exponent with the SI prefix named in the key's caption, so
		// key 1 gives e-9.
		case 1: // Digits 1-9; SI prefixes in the inverse mode.
			if ( inverseMode ) {
				appendExponent ( digits, -9 );
			} else {
				appendDigit ( digits, 1 );
			}
			break;
			
		case 2:
			if ( inverseMode ) {
				appendExponent ( digits, -12 );
			} else {
				appendDigit ( digits, 2 );
			}
			break;
			
		case 3:
			if ( inverseMode ) {
				appendExponent ( digits, -15 );
			} else {
				appendDigit ( digits, 3 );
			}
			break;
			
		case 4:
			if ( inverseMode ) {
				appendExponent ( digits, 3 );
			} else {
				appendDigit ( digits, 4 );
			}
			break;
			
		case 5:
			if ( inverseMode ) {
				appendExponent ( digits, -3 );
			} else {
				appendDigit ( digits, 5 );
			}
			break;
			
		case 6:
			if ( inverseMode ) {
				appendExponent ( digits, -6 );
			} else {
				appendDigit ( digits, 6 );
			}
			break;
			
		case 7:
			if ( inverseMode ) {
				appendExponent ( digits, 12 );
			} else {
				appendDigit ( digits, 7 );
			}
			break;
			
		case 8:
			if ( inverseMode ) {
				appendExponent ( digits, 9 );
			} else {
				appendDigit ( digits, 8 );
			}
			break;
			
		case 9:
			if ( inverseMode ) {
				appendExponent ( digits, 6 );
			} else {
				appendDigit ( digits, 9 );
			}
			break;
			
		// In inverse mode, opens the converter with the current value. Otherwise, while a number
		// with an exponent is being typed, it flips the exponent's sign, so "1.5e+3" becomes
		// "1.5e-3". In every other case it negates the value and toggles a leading '-' on the
		// text.
		case 12: // change the sign; unit converter in the inverse mode
			if ( inverseMode ) {
			
				new ConverterDialog ( resultLabel.getContext (), state.value, this );
				
			} else {
			
				int index = digits.lastIndexOf ( 'e' );
				
				// A finished result can also contain 'e' from formatResult, but then newInput is
				// set and the whole value is negated instead.
				if ( ! state.newInput && index > 0 ) {
				
					// Change the sign of the exponent.
					++index;
					
					final char character = digits.charAt ( index );
					
					if ( character == '+' ) {
					
						setInputText ( digits.substring ( 0, index ) + '-' + digits.substring ( index + 1 ) );
						
					} else if ( character == '-' ) {
					
						setInputText ( digits.substring ( 0, index ) + '+' + digits.substring ( index + 1 ) );
						
					}
					
				} else {
				
					state.dirty = true;
					state.value = -state.value;
					
					final String text;
					// Text and value are changed directly rather than through setInputText, so
					// grouping spaces in a result are kept.
					if ( digits.charAt ( 0 ) == '-' ) {
						text = digits.substring ( 1 );
					} else {
						text = "-" + digits;
					}
					
					resultLabel.setText ( text );
					
				}
				
			}
			break;
			
		// In inverse mode this is the parallel-connection operator '‖'. Otherwise an exponent
		// "e+0" is started, or an existing one is reset to "+0".
		case 14: // exponent; parallel connection in the inverse mode
			if ( inverseMode ) {
				applyOperator ( '\u2016', "\u2016" );
				break;
			}
			{
				state.newInput = false;
				final int index = digits.lastIndexOf ( 'e' );
				
				if ( index > 0 ) {
					setInputText ( digits.substring ( 0, index ) + "e+0" );
				} else {
					state.dirty = true;
					// Appending "e+0" leaves the value unchanged, so the text is not parsed again.
					resultLabel.setText ( digits + "e+0" );
				}
			}
			break;
			
		// A new number starts as "0.". A typed number gets a point only if it has no exponent and
		// no point or comma yet; otherwise the key does nothing.
		case 13: // decimal point
			if ( state.newInput ) {
				setInputText ( "0." );
			} else if ( digits.indexOf ( 'e' ) < 0 && digits.indexOf ( '.' ) < 0 && digits.indexOf ( ',' ) < 0 ) {
				// Appending '.' leaves the value as it was, so it is not parsed again.
				resultLabel.setText ( digits + "." );
			} else {
				break;
			}
			// Reached only when a point was added; further digits now append.
			state.newInput = false;
			state.dirty = true;
			break;
			
		// Works in two modes. While an operation is stored from the last evaluation (any operator
		// key or reset clears it), "=" repeats it on the shown value: 5 with the stored "+3"
		// evaluates [5, '+', 3]. Otherwise it finishes the pending expression: the shown value is
		// pushed if the list ends in an operator or '(', all open parentheses are closed, "=" is
		// appended, and the list is evaluated. With an empty list the key does nothing.
		case 11: // equal sign
			if ( state.lastOperator != null && state.lastOperand != null ) {
			
				// Repeat the last operation.
				state.stack.add ( Double.valueOf ( state.value ) );
				state.stack.add ( state.lastOperator );
				state.stack.add ( state.lastOperand );
				
				evaluateExpression ();
				
				break;
			}
			
			if ( state.stack.size () > 0 ) {
			
				final Object lastToken = state.stack.get ( state.stack.size () - 1 );
				
				// After ')' the group already ends the expression, so the value is not pushed.
				if ( lastToken instanceof Character && ( (Character) lastToken).charValue () != ')' ) {
				
					state.stack.add ( Double.valueOf ( state.value ) );
					appendExpression ( formatNumber ( state.value ) );
					
				}
				
				// Close all open parentheses.
				while ( state.parenDepth > 0 ) {
				
					--state.parenDepth;
					state.stack.add ( Character.valueOf ( ')' ) );
					appendExpression ( ")" );
					
				}
				
				appendExpression ( "=" );
				
				updateModeLabel ();
				
				evaluateExpression ();
				// The result stays on screen, but the next digit starts a new number.
				state.newInput = true;
				
			}
			break;
			
		case 17: // multiplication; dB of a ratio in the inverse mode
			if ( inverseMode ) {
				setResultValue ( StrictMath.log10 ( state.value ) * 20.0D );
			} else {
				applyOperator ( '*', "*" );
			}
			break;
			
		case 18: // division; ratio from dB in the inverse mode
			if ( inverseMode ) {
				setResultValue ( StrictMath.pow ( 10.0D, state.value / 20.0D ) );
			} else {
				applyOperator ( '/', "/" );
			}
			break;
			
		case 19: // add to memory
			// The displayed number stays; newInput makes the next digit start a new one.
			showMemory ( state.memory + state.value );
			state.newInput = true;
			break;
			
		case 20: // subtract from memory
			showMemory ( state.memory - state.value );
			state.newInput = true;
			break;
			
		case 21: // read from memory
			state.newInput = true;
			state.dirty = true;
			// The memory text is copied as shown, already formatted, and dirty lets the next
			// operator push the recalled value.
			state.value = state.memory;
			resultLabel.setText ( memoryLabel.getText () );
			break;
			
		case 23: // radians / degrees; speed of light in the inverse mode
			if ( inverseMode ) {
				setResultValue ( 2.99792458E08D );
				break;
			}
			// Switching the unit converts the displayed angle into the new unit. π in radians
			// becomes 180 when degree mode is switched on, and goes back when it is switched off.
			state.degreeMode = ! state.degreeMode;
			{
				final double value = state.value;
				setResultValue ( state.degreeMode ? StrictMath.toDegrees ( value ) : StrictMath.toRadians ( value ) );
			}
			updateModeLabel ();
			break;
			
		case 28: // natural logarithm; exponent in the inverse mode
			{
				final double value = state.value;
				if ( inverseMode ) {
					setResultValue ( StrictMath.exp ( value ) );
				} else if ( value <= 0.0D ) {
					// Logarithms of zero or negative values show the incorrect-input message and
					// set error; the value itself is left unchanged.
					resultLabel.setText ( R.string.CalcExIncorrectInput );
					state.error = true;
				} else {
					setResultValue ( StrictMath.log ( value ) );
				}
			}
			break;
			
		case 27: // decimal logarithm; power of ten in the inverse mode
			{
				final double value = state.value;
				if ( inverseMode ) {
					setResultValue ( StrictMath.pow ( 10.0D, value ) );
				} else if ( value <= 0.0D ) {
					resultLabel.setText ( R.string.CalcExIncorrectInput );
					state.error = true;
				} else {
					setResultValue ( StrictMath.log10 ( value ) );
				}
			}
			break;
			
		case 37: // raising to a power; root in the inverse mode
			if ( inverseMode ) {
				// The root is written "r" in the expression line, while the token itself is '√'.
				// "27 r 3" evaluates to 27^(1/3).
				applyOperator ( '\u221A', "r" );
				break;
			}
			applyOperator ( '^', "^" );
			break;
			
		case 29: // square root; square in the inverse mode
			{
				final double value = state.value;
				if ( inverseMode ) {
					setResultValue ( value * value );
				} else if ( value < 0.0D ) {
					// Square roots of negative values are refused rather than producing NaN.
					state.error = true;
					resultLabel.setText ( R.string.CalcExIncorrectInput );
				} else {
					setResultValue ( StrictMath.sqrt ( value ) );
				}
			}
			break;
			
		case 32: // reciprocal; remainder in the inverse mode
			if ( inverseMode ) {
				applyOperator ( '%', "%" );
				break;
			}
			if ( state.value != 0.0D ) {
				setResultValue ( 1.0D / state.value );
				break;
			}
			// A zero value has no reciprocal, so the division-by-zero message is shown.
			state.error = true;
			resultLabel.setText ( R.string.CalcExDivisionByZero );
			break;
			
		// In inverse mode this adds 273.15. Otherwise a '(' is pushed, at most 63 deep. An implied
		// '*' goes in front when a non-zero number is pending or the list ends in ')' or a number,
		// so typing 2 then '(' gives [2.0, '*', '(']. A pending 0, as right after a reset, adds no
		// multiplication, so a leading '(' starts the expression cleanly.
		case 25: // opening parenthesis; Celsius to Kelvin in the inverse mode
			if ( inverseMode ) {
				setResultValue ( state.value + 273.15D );
				break;
			}
			if ( state.parenDepth < 63 ) {
			
				++state.parenDepth;
				
				boolean implicitMultiplication = false;
				
				if ( state.dirty && state.value != 0.0D ) {
				
					implicitMultiplication = true;
					
				}
				
				final int size = state.stack.size ();
				
				if ( size > 0 ) {
				
					final Object lastToken = state.stack.get ( size - 1 );
					implicitMultiplication |= ( lastToken instanceof Character && ( (Character) lastToken).charValue () == ')' ) | lastToken instanceof Double;
					
				}
				
				if ( implicitMultiplication ) {
					// applyOperator pushes the pending number itself before the '*'.
					applyOperator ( '*', "*" );
				}
				state.stack.add ( Character.valueOf ( '(' ) );
				appendExpression ( "(" );
				updateModeLabel ();
				
			}
			// Set even when the depth limit blocks the key.
			state.newInput = true;
			break;
			
		// In inverse mode this subtracts 273.15. Otherwise, if a parenthesis is open, the shown
		// value is pushed unless the list already ends in ')', and then ')' is added: '(' then 3
		// then ')' gives ['(', 3.0, ')']. With no open parenthesis the key only ends the number
		// being typed.
		case 26: // closing parenthesis; Kelvin to Celsius in the inverse mode
			if ( inverseMode ) {
				setResultValue ( state.value - 273.15D );
				break;
			}
			state.newInput = true;
			if ( state.parenDepth > 0 ) {
			
				--state.parenDepth;
				
				final Object lastToken = state.stack.get ( state.stack.size () - 1 );
				
				if ( lastToken instanceof Character && ( (Character) lastToken).charValue () != ')' ) {
				
					state.stack.add ( Double.valueOf ( state.value ) );
					appendExpression ( formatNumber ( state.value ) );
					
				}
				
				state.stack.add ( Character.valueOf ( ')' ) );
				appendExpression ( ")" );
				updateModeLabel ();
				
			}
			break;
			
		// Cosine or arccosine in the chosen angle unit. Arccos of a value outside [−1, 1] shows
		// the incorrect-input message. The cosine is rounded to 15 decimal places, so cos 90°
		// shows 0 instead of about 6.1e-17.
		case 31: // cos / arccos
			{
				double result = state.value;
				
				if ( inverseMode ) {
				
					if ( result > 1.0D || result < -1.0D ) {
					
						state.error = true;
						resultLabel.setText ( R.string.CalcExIncorrectInput );
						break;
						
					}
					result = StrictMath.acos ( result );
					
					if ( state.degreeMode ) result = StrictMath.toDegrees ( result );
					
				} else {
				
					if ( state.degreeMode ) {
						result = StrictMath.toRadians ( result );
					}
					result = StrictMath.cos ( result );
					// Rounding through a long is enough here because |cos| ≤ 1 keeps the product
					// well inside the long range.
					result = StrictMath.round ( result * 1e15D ) / 1e15D;
					
				}
				setResultValue ( result );
			}
			break;
			
		// Same scheme as the cosine case: arcsine is limited to [−1, 1], and the rounding makes
		// sin 180° show 0.
		case 30: // sin / arcsin
			{
				double result = state.value;
				
				if ( inverseMode ) {
				
					if ( result > 1.0D || result < -1.0D ) {
					
						state.error = true;
						resultLabel.setText ( R.string.CalcExIncorrectInput );
						break;
						
					}
					result = StrictMath.asin ( result );
					
					if ( state.degreeMode ) result = StrictMath.toDegrees ( result );
					
				} else {
				
					if ( state.degreeMode ) {
						result = StrictMath.toRadians ( result );
					}
					result = StrictMath.sin ( result );
					result = StrictMath.round ( result * 1e15D ) / 1e15D;
					
				}
				setResultValue ( result );
			}
			break;
			
		// Arctangent accepts any value, so this case has no range check.
		case 34: // tan / arctan
			{
				double result = state.value;
				
				if ( inverseMode ) {
				
					result = StrictMath.atan ( result );
					
					if ( state.degreeMode ) result = StrictMath.toDegrees ( result );
					
				} else {
				
					if ( state.degreeMode ) {
						result = StrictMath.toRadians ( result );
					}
					result = StrictMath.tan ( result );
					// rint keeps the arithmetic in double. tan can exceed 9223, where the product
					// would pass the long range at which StrictMath.round saturates.
					result = StrictMath.rint ( result * 1e15D ) / 1e15D;
					
				}
				setResultValue ( result );
			}
			break;
			
		// Toggles the display between decimal degrees and degrees-minutes-seconds. Only the text
		// changes: state.value keeps the decimal number, and newInput makes the next digit replace
		// the text.
		case 33: // the angle represented in decimal and angular degrees-minutes-seconds
			state.newInput = true;
			
			// If the display already shows a DMS angle, it is turned back into the decimal form.
			if ( digits.indexOf ( '\u00B0' ) >= 0 ) {
			
				resultLabel.setText ( formatResult ( state.value ) );
				
			} else {
			
				// Hundredths of an arc second.
				final long arcsecs = StrictMath.abs ( StrictMath.round ( state.value * 360000.0D ) );
				// Example: 12.5125 gives 4 504 500 hundredths of an arc second, that is 12
				// degrees, 750 % 60 = 30 minutes, 45 045 % 60 = 45 seconds and 0 hundredths, shown
				// as 12°30'45.00".
				int degrees = (int) ( arcsecs / 360000L );
				
				if ( state.value < 0 ) degrees = -degrees;
				
				int minutes = (int) ( arcsecs / 6000L % 60L );
				int seconds = (int) ( arcsecs / 100L % 60L );
				int hundredths = (int) ( arcsecs % 100L );
				
				resultLabel.setText ( String.format ( "%d\u00B0%02d'%02d.%02d\"", degrees, minutes, seconds, hundredths ) );
				
			}
			break;
			
		case 35: // 2Pi and Pi
			if ( ! inverseMode ) {
				// 2π, the same double as 2·Math.PI.
				setResultValue ( 6.283185307179586D );
			} else {
				setResultValue ( Math.PI );
			}
			break;
			
		case 36: // Boltzmann constant and electron charge
			if ( inverseMode ) {
				setResultValue ( 1.602176634e-19D );
			} else {
				setResultValue ( 1.380649e-23D );
			}
			break;
			
		case 15: // addition; dBu of a voltage in the inverse mode
			if ( inverseMode ) {
				// Example: a value equal to SQRT_06 gives 0 dBu, and ten times that gives 20 dBu.
				setResultValue ( StrictMath.log10 ( state.value / SQRT_06 ) * 20.0D );
				break;
			}
			applyOperator ( '+', "+" );
			break;
			
		case 16: // subtraction; voltage from dBu in the inverse mode
			if ( inverseMode ) {
				// Inverse of case 15: 0 dBu gives SQRT_06.
				setResultValue ( SQRT_06 * StrictMath.pow ( 10.0D, state.value / 20.0D ) );
				break;
			}
			applyOperator ( '-', "-" );
			break;
			
		default:
			break;
		}
		// Ends inverse mode after this key, so a long press or F affects one key only.
		if ( inverseMode ) {
			inverseMode = false;
			updateModeLabel ();
		}
		
	}
	
	/**
	 * Runs a key's second function by setting inverse mode and reusing onClick, which clears it
	 * again at the end. Returning true consumes the long press, so no ordinary click follows.
	 */
	@Override
	public final boolean onLongClick ( View v ) {
		// A long click runs the button's inverse function.
		inverseMode = true;
		onClick ( v );
		return true;
	}

	/**
	 * Rebuilds the toolbar and body for the new configuration while keeping the display views and
	 * the state, so the typed number and the expression survive the change.
	 */
	@Override
	public final void onConfigurationChanged ( final Configuration newConfiguration ) {
	
		super.onConfigurationChanged ( newConfiguration );
		
		rootLayout.removeAllViews ();
		rootLayout.addView ( buildToolbar (), new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
		rootLayout.addView ( buildLayout () );
		
	}
	
	/**
	 * Replaces the state with the saved copy and restores the three display texts from it. If
	 * decoding throws, the catch leaves the state set up by resetCalculator in place. It must run
	 * after the labels and the formatter exist, since it writes to both.
	 */
	private void restoreState () {
	
		// The inverse mode is always reset.
		inverseMode = false;
		
		try {
		
			final CalcState state = this.state =
				(CalcState) TheApp.decodeObject ( getSharedPreferences ( "CircuitCalculator", MODE_PRIVATE )
					.getString ( "CalcState", null ) );
			
			// Memory and the mode line are rebuilt from the state; the operator, expression and
			// result lines come from the saved texts.
			memoryLabel.setText ( formatResult ( state.memory ) );
			updateModeLabel ();
			operatorLabel.setText ( this.state.savedOperatorText );
			expressionLabel.setText ( this.state.savedExpressionText );
			resultLabel.setText ( this.state.savedResultText );
			// The saved texts only carry label contents from saveState to this point, so they are
			// dropped once shown.
			this.state.savedOperatorText = null;
			this.state.savedExpressionText = null;
			this.state.savedResultText = null;
			
		} catch ( Exception exception ) {
			// The saved state could not be restored.
		}
		
	}

	/**
	 * Sets the theme and the no-title feature before super.onCreate, since requestWindowFeature
	 * must come before setContentView. It then hides any soft keyboard and creates the display
	 * views and the formatter. Finally it resets and restores the state before building the layout
	 * that shows it.
	 */
	@Override
	protected final void onCreate ( final Bundle savedInstanceState ) {
	
		setTheme ( TheApp.themeResId () );
		requestWindowFeature ( Window.FEATURE_NO_TITLE );
		
		super.onCreate ( savedInstanceState );
		
		// Falls back to a new view when nothing has focus, so the calls below are never made on
		// null.
		View focusedView = getCurrentFocus ();
		
		if ( focusedView == null ) focusedView = new View ( this );
		
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService ( Context.INPUT_METHOD_SERVICE );
		
		if ( inputMethodManager != null ) inputMethodManager.hideSoftInputFromWindow ( focusedView.getWindowToken (), 0 );
		
		focusedView.clearFocus ();

		modeLabel = makeDisplay ( this, 14 );
		operatorLabel = makeDisplay ( this, 14 );
		memoryLabel = makeDisplay ( this, 14 );
		
		// Screen.
		expressionLabel = makeDisplay ( this, 14 );
		expressionLabel.setGravity ( Gravity.RIGHT );
		resultLabel = makeDisplay ( this, 24 );
		resultLabel.setTypeface ( null, Typeface.BOLD );
		resultLabel.setGravity ( Gravity.RIGHT );
		resultLabel.setId ( 1 );
		
		// The length of the results will be limited to 24 characters.
		resultLabel.setFilters ( new InputFilter[] {new InputFilter.LengthFilter ( 24 )});
		resultLabel.setFocusableInTouchMode ( false );
		
		// Fixed space grouping and '.' decimal, independent of the device locale. parseNumber
		// strips exactly these separators and Double.parseDouble needs '.', so the display must
		// not use locale symbols.
		final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols ();
		
		decimalFormatSymbols.setGroupingSeparator ( ' ' );
		decimalFormatSymbols.setDecimalSeparator ( '.' );
		decimalFormatSymbols.setExponentSeparator ( "e" );
		
		formatter = new DecimalFormat ( "###,##0", decimalFormatSymbols );
		formatter.setMinimumIntegerDigits ( 1 );
		formatter.setMaximumIntegerDigits ( 16 );
		formatter.setMinimumFractionDigits ( 0 );
		formatter.setMaximumFractionDigits ( 340 );
		
		// Starts from a cleared memory and a reset state; restoreState then overwrites both when
		// saved data decodes.
		clearMemory ();
		resetCalculator ();
		restoreState ();

		// The root layout is built last, after the state is restored, so the first layout already
		// shows the restored texts.
		rootLayout = new LinearLayout ( this );
		rootLayout.setOrientation ( LinearLayout.VERTICAL );
		rootLayout.addView ( buildToolbar (), new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
		rootLayout.addView ( buildLayout () );
		
		setContentView ( rootLayout );
		
	}
	
	/**
	 * Saves on every pause, so the calculator comes back as it was even if the process ends while
	 * in the background.
	 */
	@Override
	protected final void onPause () {
		saveState ();
		super.onPause ();
	}

	/**
	 * Opens the wizard screen before the default back handling finishes this activity.
	 */
	@Override
	public final void onBackPressed () {
		startActivity ( new Intent ( this, WizardActivity.class ) );
		super.onBackPressed ();
	}
	
	// Calculator state class.
	private static final class CalcState implements Serializable {
	
		// Current value.
		private double value = 0.0D;
		/**
		 * resetCalculator leaves it alone; M+ and M− change it, and clearMemory sets it to zero.
		 */
		private double memory = 0.0D;
		/**
		 * Read by the trigonometric keys and flipped by RD, which also converts the shown value.
		 */
		private boolean degreeMode;
		/**
		 * While true, onClick stops after its first switch; backspace and C clear it.
		 */
		private boolean error;
		/**
		 * True when the next digit must replace the display instead of extending it.
		 */
		private boolean newInput;
		/**
		 * True when the displayed value has not yet been pushed as an operand; applyOperator
		 * pushes it only then and clears the flag.
		 */
		private boolean dirty;
		/**
		 * The infix expression as Double operands and Character operators and parentheses, in
		 * entry order. The parser chain reads it, every evaluation empties it, and it is
		 * serialized with the rest of the state.
		 */
		private final ArrayList stack;
		/**
		 * Together with lastOperator, lets "=" repeat the last operation. evaluateExpression sets
		 * both; applyOperator and resetCalculator clear them.
		 */
		private Double lastOperand;
		private Character lastOperator;
		/**
		 * Number of '(' not yet closed; the '(' key limits it to 63 and "=" closes all of them.
		 */
		private int parenDepth;
		/**
		 * Set by a successful evaluation so the next key clears the expression line.
		 */
		private boolean justEvaluated;
		/**
		 * Set by saveState just before serialization and cleared by restoreState once the labels
		 * are filled.
		 */
		private String savedOperatorText;
		private String savedExpressionText;
		private String savedResultText;
		
		/**
		 * A new state starts in radians with no pending input, an empty token list and nothing to
		 * repeat.
		 */
		private CalcState () {
			degreeMode = false; // Radian mode.
			error = false; // There are no errors.
			newInput = true; // The next digit starts a new number.
			dirty = false; // The input field is not changed.
			stack = new ArrayList ( 4 ); // Tokens of the expression.
			lastOperand = null; // No repeated operand.
			lastOperator = null; // No repeated operation.
			parenDepth = 0; // Nesting depth in parentheses.
			justEvaluated = false; // Just after counting.
			savedOperatorText = null;
			savedExpressionText = null;
			savedResultText = null;
		}
		
	}
	
}
