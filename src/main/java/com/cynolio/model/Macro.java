/*
 * A macro is itself a RemoteFunction, so it can sit in any function list.
 */
package com.cynolio.model;

import java.util.ArrayList;

/**
 * A named list of functions sent one after the other. Two macros are equal when their names are,
 * so a copy that came back from another screen still finds its place in a list.
 */
public class Macro extends RemoteFunction {

	private String name = "";
	private ArrayList<RemoteFunction> functions = new ArrayList<RemoteFunction>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<RemoteFunction> getFunctions() {
		return functions;
	}

	public void setFunctions(ArrayList<RemoteFunction> functions) {
		this.functions = functions;
	}

	@Override
	public boolean equals(Object o) {
		// A new macro's name is "", so unnamed macros all equal each other, and a null name makes
		// this throw.
		return o instanceof Macro && name.equals(((Macro) o).name);
	}

	@Override
	public int hashCode() {
		// Matches equals, so hashed collections treat macros with the same name as one.
		return name.hashCode();
	}
}
