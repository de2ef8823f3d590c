/*
 * Callbacks for a confirmation dialog's two buttons, each answering with a boolean.
 */
package com.cynolio.model;

public interface ConfirmDialogInterface {

	boolean ok();

	boolean cancel();
}
