/*
 * Hosts the tool screens: a top bar, a title line, and a content area that holds either the tool
 * list or one calculator fragment. onCreate opens the calculator named by the "calc" intent extra,
 * else the one saved in preferences, else the list. showCalc and showToolList swap fragments and
 * maintain selectedCalc, which drives the title, help, back handling and what onPause saves. The
 * back key and the title button return to the list instead of using a fragment back stack.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.WizardActivity;
import widgets.UiHelper;

/**
 * Entry point to independent routines, each of which is implemented as separate user interface fragment
 */
public final class ToolsActivity extends Activity implements android.view.View.OnClickListener
{
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		// The theme and the no-title feature are set before super.onCreate and setContentView,
		// after which the window no longer accepts them.
		setTheme(TheApp.themeResId());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		String calcWanted = getCalcExtra();
		
		final LinearLayout.LayoutParams fullWidth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final Context myContext = this;
		
		/* container */

		LinearLayout mainLayout = new LinearLayout(myContext);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		/* top panel */
		
		LinearLayout buttons = new LinearLayout(myContext);
		// When opened with a calc extra, this button returns to the caller; otherwise it opens the
		// wizard and then finishes.
		buttons.addView(UiHelper.createDefaultIconButton(myContext, calcWanted != null ? R.drawable.ico_return : R.drawable.ico_wizard, this));
		
		TextView titleButton = UiHelper.createTextButton(myContext, R.string.BtnTabTools, this);
		titleButton.setCompoundDrawablesWithIntrinsicBounds(UiHelper.createTintedImage(myContext, R.drawable.ico_tools).getDrawable(), null, null, null);
		buttons.addView(titleButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1));
		
		buttons.addView(UiHelper.createDefaultIconButton(myContext, R.drawable.ico_reset, this));
		buttons.addView(UiHelper.createDefaultIconButton(myContext, R.drawable.ico_help, this));

		mainLayout.addView(buttons, fullWidth);
		
		/* separator */
		
		LinearLayout topPanel = new LinearLayout(myContext);
		topPanel.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.addView(topPanel, fullWidth);
		
		/* content header */
		
		mainLayout.addView(titleView = UiHelper.createTitleView(myContext, ""), fullWidth);
		
		/* separator */
		
		mainLayout.addView(UiHelper.createSeparator(myContext));

		/* content area */
				
		FrameLayout contentArea = new FrameLayout(myContext);
		// Every transaction and lookup in this class uses id 12345, so it must match this
		// container.
		contentArea.setId(12345);
		mainLayout.addView(contentArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		
		setContentView(mainLayout);
	
		/* restore the last shown calculator unless one was requested */

		String calcLast = null;
		
		if(calcWanted == null)
		{
			try
			{
				// Any failure while reading preferences is ignored and leaves calcLast null, so
				// the tool list is shown.
				SharedPreferences myPref = getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
				calcLast = myPref.getString("CalcType", null);
			}
			catch(Exception e){}
		}
		else
			calcLast = calcWanted;
		
		// A null or unknown name matches no CalcType and falls through to the tool list.
		for(CalcType aCalc : CalcType.listAll())
		{
			if( aCalc.name().equals(calcLast) )
			{
				showCalc(aCalc);
				return;
			}
		}
		
		showToolList();
	}
	
	@Override
	protected final void onPause()
	{
		SharedPreferences.Editor myPref = getSharedPreferences("CircuitCalculator", MODE_PRIVATE).edit();
		// Cleared first so that when the list is showing, or the activity was opened for a
		// specific calculator, the next plain launch starts on the list.
		myPref.putString("CalcType", null);

		if(selectedCalc != null)
		{
			// Favorites are updated whenever a calculator is open, but they are saved only on
			// plain launches, below.
			TheApp.addFavorite(selectedCalc, null);

			if(getIntent().getStringExtra("calc") == null)
			{
				myPref.putString("CalcType", selectedCalc.name());
				myPref.putString("Fav", TheApp.encodeObject(TheApp.getFavorites()));
			}
		}
		
		// apply writes asynchronously, so onPause does not wait for storage.
		myPref.apply();
		
		super.onPause();
	}
	
	
	/**
	 * Gets the requested calculator name from the Intent that started this Activity
	 * @return Retrieved value, raw
	 */
	private String getCalcExtra()
	{
		Intent info = getIntent();
		return info.getStringExtra("calc");
	}
	/**
	 * Displays list of available tools, allows to choose which to show
	 */
	private void showToolList()
	{
		titleView.setVisibility(View.GONE);
		
		Fragment myFragment = FilterListFragment.newInstance();
		// The last calculator's ordinal, or 0, is written into the fragment's own arguments before
		// selectedCalc is cleared below, so this order must be kept.
		Bundle args = myFragment.getArguments();
		args.putInt("calc", selectedCalc == null ? 0 : selectedCalc.ordinal());
		getFragmentManager().beginTransaction().replace(12345, myFragment).commit();

		selectedCalc = null;
	}
	
	/**
	 * Selects and displays the requested calculator
	 * @param newCalc Calculator to show
	 */
	public final void showCalc(CalcType newCalc)
	{
		selectedCalc = newCalc;
		
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(newCalc.toString());
		titleView.setCompoundDrawablesWithIntrinsicBounds(newCalc.getIconId(), 0, 0, 0);
		
		UiHelper.hideKeyboard(this);
		// The calculator fragment may override this mode when it builds its view, as
		// AntennaFragment does.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		Fragment calcFragment = selectedCalc.createFragment();
		// The replace is not added to a back stack, so onBackPressed has to handle returning to
		// the list.
		getFragmentManager().beginTransaction().replace(12345, calcFragment).commit();
	}
	
	@Override
	public final void onBackPressed()
	{
		// Back from the list leaves the activity, opening the wizard first on plain launches; back
		// from a calculator only returns to the list.
		if( getFragmentManager().findFragmentById(12345) instanceof FilterListFragment )
		{
			String calcWanted = getCalcExtra();
			
			if(calcWanted == null)
				startActivity(new Intent(this, WizardActivity.class));
			
			super.onBackPressed();
		}
		else
		{
			showToolList();
		}
	}
	
	@Override
	public final void onClick(View V)
	{
		// The cases match the resource ids passed when the buttons were built in onCreate.
		switch(V.getId())
		{
			case R.string.BtnTabTools:
				showToolList();
				break;
			// Falls through so the activity finishes after starting the wizard, just as the return
			// button does.
			case R.drawable.ico_wizard:
				startActivity(new Intent(this, WizardActivity.class));
				//$FALL-THROUGH$
			case R.drawable.ico_return:
				finish();
				break;
			case R.drawable.ico_reset:
				// Resets whichever fragment currently fills the content area.
				BaseToolFragment toolFragment = (BaseToolFragment)getFragmentManager().findFragmentById(12345);
				toolFragment.resetDefaults();
				break;
			case R.drawable.ico_help:
				String context = "tools";
				String prefix = "help";
				// Help for an open calculator uses the prefix "Calc" plus its enum name, with no
				// context; otherwise the general tools help is shown.
				if(selectedCalc != null)
				{
					prefix = "Calc" + selectedCalc.name();
					context = null;
				}
				
				UiHelper.showHelp(this, prefix, context);
				break;
		}
	}
	


	/***************************************************
	 * Fields
	 **************************************************/

	private TextView titleView;
	/**
	 * Null while the tool list is showing.
	 */
	private CalcType selectedCalc = null;
}
