/*
 * Builds a themed dialog whose only content is a ProgressBar filling the dialog, through three
 * factory methods that chain from fewest to most options. Every factory returns the dialog already
 * shown, so a caller keeps the reference only to dismiss it.
 */
package com.lorsato.miraapp.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lorsato.miraapp.R;

public class CustomProgressDialog extends Dialog {
    public CustomProgressDialog(Context context) {
        super(context, R.style.AppTheme_Dark_Dialog);
    }

    /**
     * Uses an empty title and is not cancelable, so the dialog closes only when code dismisses it.
     */
    public static CustomProgressDialog createSimple(Context context){
        return createWithMessage(context,"","",false);
    }

    public static CustomProgressDialog createWithMessage(Context context, CharSequence title, CharSequence message, boolean indeterminate){
        return createWithOptions(context, title, message, indeterminate, false,null);
    }

    public static CustomProgressDialog createWithOptions(Context context, CharSequence title, CharSequence message,
                                                         boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setTitle(title);
        // The shorter factories pass null here, which leaves cancellation with no callback.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
        return dialog;
    }
}
