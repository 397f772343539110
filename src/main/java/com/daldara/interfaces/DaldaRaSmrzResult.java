/*
 * Result callback where success delivers a token string and failure an integer code.
 */
package com.daldara.interfaces;

public interface DaldaRaSmrzResult {
	public void onSuccess(String token);


	public void onFailed(int code);

}
