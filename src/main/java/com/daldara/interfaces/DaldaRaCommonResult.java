/*
 * Result callback that reports success or failure, each with a string code.
 */
package com.daldara.interfaces;

public interface DaldaRaCommonResult {
	public void onSuccess(String code);


	public void onFailed(String code);

}
