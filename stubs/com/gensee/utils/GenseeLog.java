// Stands in for the Gensee SDK (no registry serves it): only what this app calls.
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
