/*
 * Mutable data for one button, macro step or delay, sorted by label and copied through its copy
 * constructor.
 */
package com.cynolio.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One button of a remote: its label (function), its infrared codes and its place (x, y) in the
 * grid. A macro function sends functionsMacro in order; a delay step only waits delayLength ms.
 * Lists sort by label, ignoring case.
 */
public class RemoteFunction implements Serializable, Comparable<RemoteFunction> {

	private String function = "";
	private String code1 = "";
	private String code2 = "";
	/**
	 * Applies to both code1 and code2, in the sense of IRCommunication.sendIRCode's hex flag.
	 */
	private boolean hex;
	/**
	 * Starts at 1; a value of 0 still sends once through the IR channel.
	 */
	private int repeatCount = 1;
	private int version;
	private String id = "";
	/**
	 * Grid column and row; RemoteObj.getHeight reads y to size the grid.
	 */
	private int x;
	private int y;
	private boolean macro;
	/**
	 * Steps run in list order; each step is itself a RemoteFunction and may be a delay.
	 */
	private ArrayList<RemoteFunction> functionsMacro = new ArrayList<RemoteFunction>();
	private String macroName = "";
	private boolean delay;
	private int delayLength;
	private String remoteSource = "";

	public RemoteFunction() {
	}

	public RemoteFunction(RemoteFunction other) {
		function = other.function;
		code1 = other.code1;
		code2 = other.code2;
		hex = other.hex;
		repeatCount = other.repeatCount;
		version = other.version;
		id = other.id;
		x = other.x;
		y = other.y;
		macro = other.macro;
		// The list is new but its steps are shared, so changing a step through the copy also
		// changes it in the original.
		functionsMacro = new ArrayList<RemoteFunction>(other.functionsMacro);
		macroName = other.macroName;
		delay = other.delay;
		delayLength = other.delayLength;
		remoteSource = other.remoteSource;
	}

	@Override
	public int compareTo(RemoteFunction another) {
		// Example: "Menu" sorts before "mute" because 'e' comes before 'u', and "Power" and
		// "power" compare as 0. equals is not overridden, so two functions can compare as 0
		// without being equal.
		return function.compareToIgnoreCase(another.function);
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getCode1() {
		return code1;
	}

	public void setCode1(String code1) {
		this.code1 = code1;
	}

	public String getCode2() {
		return code2;
	}

	public void setCode2(String code2) {
		this.code2 = code2;
	}

	public boolean isHex() {
		return hex;
	}

	public void setHex(boolean hex) {
		this.hex = hex;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public boolean isMacro() {
		return macro;
	}

	public void setMacro(boolean macro) {
		this.macro = macro;
	}

	public ArrayList<RemoteFunction> getFunctionsMacro() {
		return functionsMacro;
	}

	public void setFunctionsMacro(ArrayList<RemoteFunction> functionsMacro) {
		this.functionsMacro = functionsMacro;
	}

	public String getMacroName() {
		return macroName;
	}

	public void setMacroName(String macroName) {
		this.macroName = macroName;
	}

	public boolean isDelay() {
		return delay;
	}

	public void setDelay(boolean delay) {
		this.delay = delay;
	}

	public int getDelayLength() {
		return delayLength;
	}

	public void setDelayLength(int delayLength) {
		this.delayLength = delayLength;
	}

	public String getRemoteSource() {
		return remoteSource;
	}

	public void setRemoteSource(String remoteSource) {
		this.remoteSource = remoteSource;
	}
}
