/*
 * Stand-in for the Tencent GDT ad tracker (com.qq.gdt.action.GDTAction), which is not
 * served by any reachable repository: it only logs the actions it is given and keeps
 * them in `actions` ("TYPE {params}") so that a test can read them.
 */
package com.qq.gdt.action;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class GDTAction {
	public static final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

	public static void logAction(String type, JSONObject params) {
		String action = type + " " + params;
		Log.d("GDTAction", action);
		actions.add(action);
	}
}
