/*
 * Stand-in for the Kuaishou ad tracker's OAID hook (com.kwai.monitor.log.OAIDProxy):
 * the app hands the tracker its OAID through it.
 */
package com.kwai.monitor.log;

public interface OAIDProxy {
	String getOAID();
}
