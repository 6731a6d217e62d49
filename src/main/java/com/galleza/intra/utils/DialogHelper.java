/*
 * Builds and shows alert dialogs for an activity. The four show methods go through
 * MyAlertDialogFragment with the tag ConfirmDialog and do nothing once the activity is finishing;
 * they differ in whether closing also finishes the activity. The init methods all funnel into
 * initDialog, which sets the message and positive button and adds a negative button only when
 * given a listener. They return a builder for the caller to show, for instance through safeShow.
 */
package com.galleza.intra.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.galleza.intra.R;
import com.galleza.intra.ui.dialogs.MyAlertDialogFragment;

public final class DialogHelper {
    /**
     * Shows a confirm dialog whose close button also finishes the activity.
     */
    public static void showAlertDialogAndKillActivity(FragmentActivity activity, int msg_id) {
        if (!activity.isFinishing())
            MyAlertDialogFragment.newInstance(msg_id, true).show(activity.getSupportFragmentManager(), "ConfirmDialog");
    }

    public static void showAlertDialogAndKillActivity(FragmentActivity activity, String msg_text) {
        if (!activity.isFinishing())
            MyAlertDialogFragment.newInstance(msg_text, true).show(activity.getSupportFragmentManager(), "ConfirmDialog");
    }

    /**
     * Shows a confirm dialog whose close button only dismisses it.
     */
    public static void showAlertDialog(FragmentActivity activity, int msg_id) {
        if (!activity.isFinishing())
            MyAlertDialogFragment.newInstance(msg_id, false).show(activity.getSupportFragmentManager(), "ConfirmDialog");
    }

    public static void showAlertDialog(FragmentActivity activity, String msg_text) {
        if (!activity.isFinishing())
            MyAlertDialogFragment.newInstance(msg_text, false).show(activity.getSupportFragmentManager(), "ConfirmDialog");
    }

    /**
     * Creates and shows the dialog, or returns null without building it when the activity is
     * finishing.
     */
    @Nullable @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    public static Dialog safeShow(Activity activity, AlertDialog.Builder dialog_builder) {
        if (!activity.isFinishing()) {
            Dialog dialog = dialog_builder.create();
            dialog.show();
            return dialog;
        }

        return null;
    }

    /**
     * With okClosing false the cancel listener passed on is null, so the dialog has only the
     * confirm button. With it true, a cancel button is added that just dismisses.
     */
    public static AlertDialog initOkCancelDialog(Activity activity, String message,
                                                 final DialogInterface.OnClickListener okListener,
                                                 boolean okClosing) {
        AlertDialog.Builder builder;
        if (!okClosing) {
            builder = initOkCancelDialog(activity, message, okListener, null);
        } else {
            builder = initDialog(activity, message,
                    R.string.action_confirm, okListener,
                    R.string.action_cancel, (dialog, which) -> dialog.dismiss()
            );
        }

        return builder.create();
    }

    public static AlertDialog.Builder initOkCancelDialog(Activity activity, String message,
                                                         DialogInterface.OnClickListener okListener,
                                                         DialogInterface.OnClickListener cancelListener) {
        return initDialog(activity, message,
                R.string.action_confirm, okListener,
                R.string.action_cancel, cancelListener);
    }

    /**
     * The no button only dismisses the dialog; yesListener decides what happens on yes.
     */
    @SuppressWarnings("SameParameterValue")
    public static AlertDialog.Builder initYesNoDialog(Activity activity, String message,
                                                      final DialogInterface.OnClickListener yesListener) {
        return initDialog(activity, message,
                R.string.action_yes, yesListener,
                R.string.action_no, (dialog, which) -> dialog.dismiss()
        );
    }

    public static AlertDialog.Builder initYesNoDialog(Activity activity, String message,
                                                      DialogInterface.OnClickListener yesListener,
                                                      DialogInterface.OnClickListener noListener) {
        return initDialog(activity, message,
                R.string.action_yes, yesListener,
                R.string.action_no, noListener);
    }

    /**
     * The negative button is skipped when cancelListener is null, giving a one-button dialog. A
     * null okListener still adds the positive button, which then just closes the dialog as
     * AlertDialog buttons do.
     */
    private static AlertDialog.Builder initDialog(Activity activity, String message,
                                                  int positiveTitleId,
                                                  DialogInterface.OnClickListener okListener,
                                                  int negativeTitleId,
                                                  DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message).setPositiveButton(positiveTitleId, okListener);

        if (cancelListener != null)
            builder.setNegativeButton(negativeTitleId, cancelListener);

        return builder;
    }
}
