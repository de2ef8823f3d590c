/*
 * Holds one widget's function grid; the getter returns, and the setter keeps, the very array
 * object passed around.
 */
package com.cynolio.model;

/**
 * Functions of one home-screen widget, indexed [y][x]; empty cells are null.
 */
public class WidgetButtons {

	private RemoteFunction[][] functions = new RemoteFunction[4][4];

	public RemoteFunction[][] getFunctions() {
		return functions;
	}

	public void setFunctions(RemoteFunction[][] functions) {
		this.functions = functions;
	}
}
