/*
 * Holds a language name with its letter string; toString yields only the name, not the letters.
 */
package com.mivedor.alfakidslite;

public class AbcLanguage {
	public String strLanguage;
	public String strLetters;
	
	public AbcLanguage(String _strLanguage, String _strLetters) {
		strLanguage = _strLanguage;
		strLetters  = _strLetters;
	}
	
	@Override
	public String toString() {
		return strLanguage;
	}
	
	
}
