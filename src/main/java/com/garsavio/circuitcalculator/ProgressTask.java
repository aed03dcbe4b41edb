package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Computes in the background behind a progress dialog. The dialog's Cancel button calls
 * cancelWork, then cancels the task. The three value arrays are the E-series of resistors,
 * capacitors and inductors the computation rounds to.
 */
abstract class ProgressTask extends AsyncTask<double[], Void, Boolean> implements DialogInterface.OnClickListener
{
	protected final Activity activity;
	protected final double[] resValues, capValues, indValues;
	private final ProgressDialog progressDialog;

	ProgressTask(Activity activity, double[] resValues, double[] capValues, double[] indValues)
	{
		this.activity = activity;
		this.resValues = resValues;
		this.capValues = capValues;
		this.indValues = indValues;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.SchMsgInProgress));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.BtnTxtCancel), this);
	}

	/** Asks the running computation to stop. */
	protected abstract void cancelWork();

	@Override
	protected void onPreExecute()
	{
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		progressDialog.dismiss();
	}

	@Override
	protected void onCancelled()
	{
		progressDialog.dismiss();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		cancelWork();
		cancel(true);
	}
}
