/*
 * Holds four integer scale factors for buttons, pencils, fonts and pen, plus a pixel count.
 */
package com.mivedor.alfakidslite;

public class ScreenSize {
	
	public int iButtonsScale = 1; // Размеры кнопок
	public int iPencilsScale = 1; // Размеры карандашей
	
	public int iFontScale    = 1; // Размеры шрифтов
	
	public int iPenScale     = 1; // Размеры кисти
	
	public int iHowManyPixels= 75;
	
/**
 * The sole constructor overwrites every field, so the initializer defaults of 1 and 75 never
 * survive construction.
 */
public ScreenSize( int _iButtonsScale, int _iPencilsScale, int _iFontScale, int _iPenScale, int _iHowManyPixels) {
		super();
		
		
		iButtonsScale = _iButtonsScale;
		iPencilsScale = _iPencilsScale;
		iFontScale = _iFontScale;
		iPenScale = _iPenScale;
		iHowManyPixels = _iHowManyPixels;
	}
}
