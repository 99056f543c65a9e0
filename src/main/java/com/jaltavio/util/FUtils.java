/*
 * Static helpers used by the SDK screens: a connectivity check, and a cancel-confirmation dialog
 * that ends the payment activity. It also offers null-safe dialog dismissal, null-safe string
 * trimming and tinting of a progress spinner.
 */
package com.jaltavio.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.jaltavio.R;
import com.jaltavio.core.FPayListener;
import com.jaltavio.core.JaltavioPay;

public class FUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * The dialog cannot be closed by back or an outside touch. Yes cancels the transaction and No
     * only closes the dialog; the method returns null if building or showing fails.
     */
    public static AlertDialog showAlertDialog(Activity activity) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(R.string.fls_con_cancel);
            alertDialog.setMessage(activity.getString(R.string.fls_alt_msg));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.fls_yes, (dialog, which) -> cancelTransaction(activity));
            alertDialog.setNegativeButton(R.string.fls_no, (dialog, which) -> dialog.dismiss());
            AlertDialog alert = alertDialog.create();
            alert.show();
            return alert;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The activity is finished before the listener hears CANCEL_CODE; with no listener registered,
     * only the finish happens.
     */
    private static void cancelTransaction(Activity activity) {
        try {
            activity.finish();
            FPayListener payListener = JaltavioPay.getPayListener();
            if (payListener != null) {
                payListener.onTransactionCancelled(ResponseCode.CANCEL_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismissDialog(AlertDialog alertDialog) {
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("Jaltavio SDK:", "dialog error");
        }
    }

    /**
     * Turns null into "" and otherwise trims, so " 42 " becomes "42"; the REST and preference
     * classes rely on it to avoid null values.
     */
    public static String clearNull(String val) {
        if (val == null) {
            return "";
        }
        return val.trim();
    }

    /**
     * Returns the colour string it used, with "" replaced by the default. An unparseable colour is
     * caught and returned unchanged, and the drawable stays untinted.
     */
    public static String changeProgressColor(ProgressBar progressBar, String color) {
        try {
            if (color.isEmpty()) {
                color = "#1654C3";
            }
            Drawable mDrawable = progressBar.getIndeterminateDrawable();
            // BlendModeColorFilter exists only from Android Q, so older versions use the
            // PorterDuff overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mDrawable.setColorFilter(
                        new BlendModeColorFilter(Color.parseColor(color), BlendMode.SRC_IN));
            } else {
                mDrawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }
}
