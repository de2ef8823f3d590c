/*
 * Serializable description of one triggered send; its RemoteFunction is Serializable too, so a
 * whole task serializes as one graph.
 */
package com.cynolio.model;

import java.io.Serializable;

/**
 * Sends function when its action happens (one of the TaskerService actions). A timed task runs at
 * time (ms since 1970). deleteAfterRun removes the task once it has run.
 */
public class Task implements Serializable {

	/**
	 * Defaults to 0; nothing here assigns it or checks that it is unique.
	 */
	private long id;
	private String name = "";
	private String action = "";
	private String conditionTitle = "";
	private String conditionSubtitle = "";
	/**
	 * Has no default and stays null until set, so a fresh task has nothing to send.
	 */
	private RemoteFunction function;
	private boolean deleteAfterRun;
	/**
	 * Defaults to 0, which as ms since 1970 lies in the past.
	 */
	private long time;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getConditionTitle() {
		return conditionTitle;
	}

	public void setConditionTitle(String conditionTitle) {
		this.conditionTitle = conditionTitle;
	}

	public String getConditionSubtitle() {
		return conditionSubtitle;
	}

	public void setConditionSubtitle(String conditionSubtitle) {
		this.conditionSubtitle = conditionSubtitle;
	}

	public RemoteFunction getFunction() {
		return function;
	}

	public void setFunction(RemoteFunction function) {
		this.function = function;
	}

	public boolean isDeleteAfterRun() {
		return deleteAfterRun;
	}

	public void setDeleteAfterRun(boolean deleteAfterRun) {
		this.deleteAfterRun = deleteAfterRun;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
