/*
 * Shows a dialog styled with AlertDialogTheme that holds the given title and message; it adds no
 * buttons and shows the dialog at once.
 */
package app.ixralor;

import com.lorsato.miraapp.R;
import android.app.Activity;
import android.app.AlertDialog;

public abstract class MessageDialog {
    public static void show(final Activity activity, final String title, final String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        AlertDialog alertDialog = builder.setTitle(title).setMessage(content).show();
    }
}
