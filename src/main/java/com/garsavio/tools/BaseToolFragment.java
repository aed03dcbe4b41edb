/*
 * Serves as the base for the tool fragments that ToolsActivity places in its content area, and
 * supplies static helpers for building their views. resetDefaults is the one hook subclasses must
 * implement; the activity's reset button calls it on whichever fragment is showing.
 */
package com.garsavio.tools;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

abstract class BaseToolFragment extends Fragment
{

	static int dpToPx(final Context context, final float dpValue)
	{
	    // The int cast truncates toward zero, so 1.5 px becomes 1.
	    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
	}
	
	static TableRow labeledRow(final Context context, final int label, final View dataW)
	{
		TableRow scaleRowRegion = new TableRow(context);
		TextView label1W = new TextView(context);
		label1W.setText(label);
		scaleRowRegion.addView(label1W);
		
		// The label is added before this lookup, so the row has already given it
		// TableRow.LayoutParams, which makes the cast valid.
		TableRow.LayoutParams layoutParams = (TableRow.LayoutParams)label1W.getLayoutParams();
		layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		label1W.setLayoutParams(layoutParams);
		
		// Zero width with weight 1 lets the data view take all the space the label leaves.
		scaleRowRegion.addView(dataW, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
		return scaleRowRegion;
	}
	
	static ToggleButton createArrowToggle(final Context context)
	{
		/* кнопка должна изображать диагональную стрелку (на ON и OFF) */
		ToggleButton normalBtn = new ToggleButton(context);
		normalBtn.setText("\u2199");
		normalBtn.setTextOff("\u2199");
		normalBtn.setTextOn("\u2197");
		// Both the TextView minimums and the View minimums are cleared, so the button can shrink
		// to its arrow glyph.
		normalBtn.setMinWidth(0);
		normalBtn.setMinHeight(0);
		normalBtn.setMinimumWidth(0);
		normalBtn.setMinimumHeight(0);
		
		StateListDrawable drawable = new StateListDrawable();

		ShapeDrawable shape = new ShapeDrawable(new RectShape());

		shape.getPaint().setStyle(Paint.Style.STROKE);
		shape.getPaint().setStrokeWidth(5.0f);
		shape.getPaint().setColor(normalBtn.getTextColors().getDefaultColor());
		
		// StateListDrawable uses the first matching entry, so the checked outline must be added
		// before the wild-card fill, which matches every state.
		drawable.addState(new int[] { android.R.attr.state_checked }, shape);

		TypedValue theme = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.textColorHighlight, theme, true);
		drawable.addState(StateSet.WILD_CARD, new ColorDrawable(theme.data));
		
		normalBtn.setBackgroundDrawable(drawable);
		
		return normalBtn;
	}
	
	/**
	 * Обработчик <b>нажатия</b> кнопки сброса состояния (сброса калькулятора)
	 */
	abstract void resetDefaults();
	
	/**
	 * Разыменовывает и устанавливает значение поля для ввода, выделяя все символы
	 * @param inputField Поле, требующее выделить ввод
	 */
	static void focusAndSelectAll(final EditText inputField)	
	{
		inputField.requestFocus();
		inputField.setText(inputField.getText());
		inputField.selectAll();
	}
	
}
