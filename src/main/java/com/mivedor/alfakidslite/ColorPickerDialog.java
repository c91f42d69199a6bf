package com.mivedor.alfakidslite;

/**
 * Holds the callback through which a picked color is reported.
 */
public class ColorPickerDialog {
	/**
	 * Implementations receive the picked color as a packed int.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}
}
