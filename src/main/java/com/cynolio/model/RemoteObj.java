/*
 * Holds a whole saved remote: identity fields, layout flags and the function collections. The
 * helpers work only on all_codes, the grid, so functions in tv_buttons, numbers, colors or
 * removed_buttons are never searched. Getters hand out the live collections, so callers edit the
 * remote in place.
 */
package com.cynolio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A saved remote. tv_buttons holds the fixed TV layout by Globals.FCT_* key, all_codes the grid
 * functions (placed by their x and y), numbers the digits by "digit_0" to "digit_9", colors the
 * color buttons by Globals.FCT_RED and the like, removed_buttons the tray of functions taken off
 * the grid.
 */
public class RemoteObj implements Serializable {

	private String id = "";
	private String pathName = "";
	private String name = "";
	private String brand = "";
	private int status;
	private boolean is_tv;
	/**
	 * has_numbers and has_colors are set separately from the numbers and colors maps, and nothing
	 * here keeps them in step.
	 */
	private boolean has_numbers;
	private boolean has_colors;
	private int height;
	private HashMap<String, RemoteFunction> tv_buttons = new HashMap<String, RemoteFunction>();
	private ArrayList<RemoteFunction> all_codes = new ArrayList<RemoteFunction>();
	private HashMap<String, RemoteFunction> numbers = new HashMap<String, RemoteFunction>();
	private HashMap<String, RemoteFunction> colors = new HashMap<String, RemoteFunction>();
	/**
	 * Functions kept here are outside all_codes, so containsFct and getHeight ignore them.
	 */
	private ArrayList<RemoteFunction> removed_buttons = new ArrayList<RemoteFunction>();

	/**
	 * Uses an exact, case-sensitive label match, so "Power" does not find "power".
	 */
	public boolean containsFct(String fct) {
		for (RemoteFunction f : all_codes) {
			if (f.getFunction().equals(fct))
				return true;
		}
		return false;
	}

	/**
	 * Removes the first grid function with this label.
	 */
	public void removeButtonWithFct(String fct) {
		for (RemoteFunction f : all_codes) {
			if (f.getFunction().equals(fct)) {
				// Returning right after the remove matters, because continuing the for-each over a
				// changed list would throw ConcurrentModificationException.
				all_codes.remove(f);
				return;
			}
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPathName() {
		return pathName;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isIs_tv() {
		return is_tv;
	}

	public void setIs_tv(boolean is_tv) {
		this.is_tv = is_tv;
	}

	public boolean isHas_numbers() {
		return has_numbers;
	}

	public void setHas_numbers(boolean has_numbers) {
		this.has_numbers = has_numbers;
	}

	public boolean isHas_colors() {
		return has_colors;
	}

	public void setHas_colors(boolean has_colors) {
		this.has_colors = has_colors;
	}

	/**
	 * Index of the last grid row: the stored height, or the lowest grid function's y when that is
	 * further down, so every function has its row.
	 */
	public int getHeight() {
		// Example: a stored height of 3 with functions at y 2 and 5 gives 5; with no grid
		// functions the result is the stored height.
		int h = height;
		for (RemoteFunction f : all_codes) {
			if (f.getY() > h)
				h = f.getY();
		}
		return h;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public HashMap<String, RemoteFunction> getTv_buttons() {
		return tv_buttons;
	}

	public void setTv_buttons(HashMap<String, RemoteFunction> tv_buttons) {
		this.tv_buttons = tv_buttons;
	}

	public ArrayList<RemoteFunction> getAll_codes() {
		return all_codes;
	}

	public void setAll_codes(ArrayList<RemoteFunction> all_codes) {
		this.all_codes = all_codes;
	}

	public HashMap<String, RemoteFunction> getNumbers() {
		return numbers;
	}

	public void setNumbers(HashMap<String, RemoteFunction> numbers) {
		this.numbers = numbers;
	}

	public HashMap<String, RemoteFunction> getColors() {
		return colors;
	}

	public void setColors(HashMap<String, RemoteFunction> colors) {
		this.colors = colors;
	}

	public ArrayList<RemoteFunction> getRemoved_buttons() {
		return removed_buttons;
	}

	public void setRemoved_buttons(ArrayList<RemoteFunction> removed_buttons) {
		this.removed_buttons = removed_buttons;
	}
}
