// Stand-in for the KProgressHUD library, which no registry here serves: a plain modal progress
// dialog with only the members that the app calls.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class KProgressHUD {

    private final Dialog mDialog;

    private KProgressHUD(Context context) {
        mDialog = new Dialog(context);
        mDialog.setContentView(new ProgressBar(context));
        mDialog.setCancelable(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD show() {
        mDialog.show();
        return this;
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
