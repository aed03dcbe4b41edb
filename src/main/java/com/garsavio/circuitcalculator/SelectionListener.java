/*
 * Callback through which a dialog reports the chosen list position back to its caller.
 */
package com.garsavio.circuitcalculator;

interface SelectionListener
{
	/**
	 * From the reset dialog, 0 means all elements and i means cascade i.
	 */
	public void onIndexSelected(int index);
}
