// Stand-in for androidx.core (no registry here serves it), written from its callers: only the
// members the app calls, handing on to the platform's own methods.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

	protected ContextCompat() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
