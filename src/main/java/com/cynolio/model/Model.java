/*
 * Plain data for a device model, with a copy constructor for editing without touching the source
 * object.
 */
package com.cynolio.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A device model from the code database, with its power codes and other functions. Two models are
 * equal when their model names are: a model picked from a list may come back as a new object
 * holding only the name.
 */
public class Model implements Serializable {

	private String id = "";
	private String model = "";
	private String power_code_1 = "";
	private String power_code_2 = "";
	private boolean tv_remote;
	/**
	 * Tells how power_code_1 and power_code_2 are written, in the sense of
	 * IRCommunication.sendIRCode's hex flag.
	 */
	private boolean hex;
	private int version;
	/**
	 * Starts at 1; the IR channel sends at least once even if this is lowered to 0.
	 */
	private int repeatCount = 1;
	private ArrayList<RemoteFunction> other_codes = new ArrayList<RemoteFunction>();

	public Model() {
	}

	public Model(Model other) {
		id = other.id;
		model = other.model;
		power_code_1 = other.power_code_1;
		power_code_2 = other.power_code_2;
		tv_remote = other.tv_remote;
		hex = other.hex;
		version = other.version;
		repeatCount = other.repeatCount;
		// The list is new, but it holds the same RemoteFunction objects, so editing a function
		// through the copy also changes the original.
		other_codes = new ArrayList<RemoteFunction>(other.other_codes);
	}

	@Override
	public boolean equals(Object o) {
		// Only the model name counts; id, codes, version and flags are ignored.
		return o instanceof Model && model.equals(((Model) o).model);
	}

	@Override
	public int hashCode() {
		return model.hashCode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getPower_code_1() {
		return power_code_1;
	}

	public void setPower_code_1(String power_code_1) {
		this.power_code_1 = power_code_1;
	}

	public String getPower_code_2() {
		return power_code_2;
	}

	public void setPower_code_2(String power_code_2) {
		this.power_code_2 = power_code_2;
	}

	public boolean isTv_remote() {
		return tv_remote;
	}

	public void setTv_remote(boolean tv_remote) {
		this.tv_remote = tv_remote;
	}

	public boolean isHex() {
		return hex;
	}

	public void setHex(boolean hex) {
		this.hex = hex;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public ArrayList<RemoteFunction> getOther_codes() {
		return other_codes;
	}

	public void setOther_codes(ArrayList<RemoteFunction> other_codes) {
		this.other_codes = other_codes;
	}
}
