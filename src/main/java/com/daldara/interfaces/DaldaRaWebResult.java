/*
 * Single callback that receives a result as a string of data.
 */
package com.daldara.interfaces;

public interface DaldaRaWebResult {
	public void result(String data);
}
