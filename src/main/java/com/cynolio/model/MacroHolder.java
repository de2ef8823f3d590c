/*
 * Wraps the macro list in one object; getMacros returns the live list, so edits land directly in
 * the holder.
 */
package com.cynolio.model;

import java.util.ArrayList;

/**
 * All macros, stored together in one file.
 */
public class MacroHolder {

	private ArrayList<Macro> macros = new ArrayList<Macro>();

	public ArrayList<Macro> getMacros() {
		return macros;
	}

	public void setMacros(ArrayList<Macro> macros) {
		this.macros = macros;
	}
}
