/*
 * Callback for a popup's confirming button; no cancel callback is defined.
 */
package com.cynolio.model;

public interface ConfirmPopupInterface {

	void ok();
}
