/*
 * Shows a one-message alert in one of two forms. The confirm form has a single close button that
 * can also finish the activity. The yes/no form reports button clicks to the host activity. The
 * public factories store the message, type, id and an extra bundle in the fragment arguments, so
 * these survive recreation, and onCreateDialog reads them back to build the AlertDialog. onAttach
 * takes the click listeners from the host activity, and onDetach clears them and dismisses a
 * dialog that is still showing.
 */
package com.galleza.intra.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galleza.intra.R;

public class MyAlertDialogFragment extends DialogFragment {
    public static final int TYPE_CONFIRM = 0;
    public static final int TYPE_YES_NO = 1;

    private static final String PARAM_DIALOG_ID = "dialogId";
    private static final String PARAM_DIALOG_TYPE = "dialogType";

    /**
     * The message is stored either as a string resource id or as a literal string; onCreateDialog
     * uses the id when it is above zero.
     */
    private static final String PARAM_DIALOG_MESSAGE_ID = "dialogTitleId";
    private static final String PARAM_DIALOG_MESSAGE = "dialogTitle";
    private static final String PARAM_DIALOG_KILL_ACTIVITY = "dialogKillActivity";
    private static final String PARAM_DIALOG_ARGUMENTS = "dialogArguments";

    private OnAlertDialogFragmentPositiveListener mOkListener;
    private OnAlertDialogFragmentNegativeListener mCancelListener;
    /**
     * Set in onCreateDialog, then read by the button handlers and by onDetach.
     */
    private AlertDialog dialog;

    private int dialogId;

    /**
     * Shared tail of the public factories: it adds the id and type to the given bundle and sets
     * that bundle as the fragment arguments.
     */
    private static MyAlertDialogFragment newInstance(Bundle arguments, int dialogId, int dialogType) {
        MyAlertDialogFragment frag = new MyAlertDialogFragment();

        arguments.putInt(PARAM_DIALOG_ID, dialogId);
        arguments.putInt(PARAM_DIALOG_TYPE, dialogType);

        frag.setArguments(arguments);
        return frag;
    }

    /**
     * Builds a yes/no dialog; its dialogArguments bundle is handed back to whichever listener
     * handles the click, and id lets the host tell several dialogs apart through getDialogId.
     */
    public static MyAlertDialogFragment newInstance(int id, int msgId, Bundle dialogArguments) {
        Bundle arguments = new Bundle();
        arguments.putInt(PARAM_DIALOG_MESSAGE_ID, msgId);
        arguments.putBundle(PARAM_DIALOG_ARGUMENTS, dialogArguments);
        return newInstance(arguments, id, TYPE_YES_NO);
    }

    /**
     * All confirm dialogs share the fixed id R.id.CONFIRM_DIALOG; killActivity makes the close
     * button also finish the activity.
     */
    public static MyAlertDialogFragment newInstance(int msg_id, boolean killActivity) {
        Bundle arguments = new Bundle();
        arguments.putInt(PARAM_DIALOG_MESSAGE_ID, msg_id);
        arguments.putBoolean(PARAM_DIALOG_KILL_ACTIVITY, killActivity);
        return newInstance(arguments, R.id.CONFIRM_DIALOG, TYPE_CONFIRM);
    }

    public static MyAlertDialogFragment newInstance(String msg_text, boolean killActivity) {
        Bundle arguments = new Bundle();
        arguments.putString(PARAM_DIALOG_MESSAGE, msg_text);
        arguments.putBoolean(PARAM_DIALOG_KILL_ACTIVITY, killActivity);
        return newInstance(arguments, R.id.CONFIRM_DIALOG, TYPE_CONFIRM);
    }

    @SuppressWarnings("unused")
    public final int getDialogId() {
        return dialogId;
    }

    @Override public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dialogId = getArguments().getInt(PARAM_DIALOG_ID);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        int msgId = arguments.getInt(PARAM_DIALOG_MESSAGE_ID, 0);
        // For example, a msgId of 0 (absent) falls back to the literal string, and a missing type
        // defaults to a confirm dialog.
        String msgText = msgId > 0 ? getString(msgId) : arguments.getString(PARAM_DIALOG_MESSAGE);
        int dialogType = arguments.getInt(PARAM_DIALOG_TYPE, TYPE_CONFIRM);

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(msgText)
                .setCancelable(true);

        if (dialogType == TYPE_YES_NO) {
            setYesNoEvents(builder);
        } else {
            setConfirmEvent(builder, arguments.getBoolean(PARAM_DIALOG_KILL_ACTIVITY, false));
        }

        dialog = builder.create();
        return dialog;
    }

    /**
     * A host that implements the combined interface serves both buttons. Otherwise each listener
     * is set only if the activity implements that button's interface, so the other listener can
     * stay null.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        OnAlertDialogFragmentListener fragMsgListener = null;
        if (activity instanceof OnAlertDialogFragmentListener){
            fragMsgListener = (OnAlertDialogFragmentListener)activity;
        }

        if (fragMsgListener != null) {
            mOkListener = fragMsgListener;
            mCancelListener = fragMsgListener;

        } else {
            if (activity instanceof OnAlertDialogFragmentPositiveListener) {
                mOkListener = (OnAlertDialogFragmentPositiveListener)activity;
            }

            if (activity instanceof OnAlertDialogFragmentNegativeListener) {
                mCancelListener = (OnAlertDialogFragmentNegativeListener)activity;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOkListener = null;
        mCancelListener = null;

        // Dismisses a dialog that is still showing so it does not outlive the detached fragment.
        if (dialog.isShowing())
            dismiss();
    }

    private void setConfirmEvent(AlertDialog.Builder builder, boolean kill) {
        if (kill) {
            builder.setPositiveButton(R.string.action_close, (dialog, which) -> {
                if (MyAlertDialogFragment.this.dialog != null) {
                    dismiss();
                    // Dismisses first, then finishes the dialog's owner activity when one is set.
                    Activity activity = MyAlertDialogFragment.this.dialog.getOwnerActivity();

                    if (activity != null) {
                        activity.finish();
                    }
                }
            });

        } else {
            builder.setPositiveButton(R.string.action_close, (dialog, which) -> dismiss());
        }
    }

    private void setYesNoEvents(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.action_confirm, (dialog, which) -> {
            // Without a listener the click only dismisses; a missing extra bundle is replaced by
            // an empty one, so listeners never receive null.
            if (mOkListener != null) {
                if (getArguments() == null) return;
                Bundle arguments = getArguments().getBundle(PARAM_DIALOG_ARGUMENTS);
                if (arguments == null) arguments = new Bundle();

                mOkListener.onAlertDialogPositiveButtonClicked(MyAlertDialogFragment.this.dialog, arguments);
            }
            dismiss();
        });

        builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> {
            if (mCancelListener != null) {
                if (getArguments() == null) return;
                Bundle arguments = getArguments().getBundle(PARAM_DIALOG_ARGUMENTS);
                if (arguments == null) arguments = new Bundle();

                mCancelListener.onAlertDialogNegativeButtonClicked(MyAlertDialogFragment.this.dialog, arguments);
            }
            dismiss();
        });
    }

    /**
     * Package-private combined interface, so an activity can handle both buttons by implementing
     * one type.
     */
    interface OnAlertDialogFragmentListener extends OnAlertDialogFragmentPositiveListener,OnAlertDialogFragmentNegativeListener {}

    public interface OnAlertDialogFragmentPositiveListener {
        void onAlertDialogPositiveButtonClicked(AlertDialog dialog, Bundle arguments);
    }

    public interface OnAlertDialogFragmentNegativeListener {
        void onAlertDialogNegativeButtonClicked(AlertDialog dialog, Bundle arguments);
    }
}
