/*
 * Receives the outcome of a call: onError with the failure, or onSuccess with the result of type
 * T.
 */
package com.cynolio.model;

public interface ApiCallback<T> {

	void onError(GeneralException ex);

	void onSuccess(T entity);
}
