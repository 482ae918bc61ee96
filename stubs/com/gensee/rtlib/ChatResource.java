// Stands in for the Gensee SDK (no registry serves it): only what this app calls.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	/** The SDK's chat set-up; no job of this app uses chat, so there is nothing to set up. */
	public static void initChatResource(Context context) {
	}
}
