/*
 * Shows a message as a short-duration platform toast in a single call.
 */
package dalnetia.hanbiro.activity.infrastructure;

import android.content.Context;

public class Toast {
	public static void showToast(Context xContext, String xMessage) {
		android.widget.Toast.makeText(xContext, xMessage, android.widget.Toast.LENGTH_SHORT).show();
	}
}
