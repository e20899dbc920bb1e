/*
 * Two-button alert whose texts are set through setters before it is shown. onCreateDialog builds
 * the dialog from those texts, and both buttons report back through onClick to the listener.
 */
package de.seltatec.android.view.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Confirmation dialog; the listener gets the DialogInterface id of the button pressed.
 */
public class AlertDialogFragment extends DefaultDialogFragment implements DialogInterface.OnClickListener {

    private DialogListener dialogListener;
    private String title;
    private String message;
    private String negativeButtonText;
    private String positiveButtonText;

    /**
     * Has the same static factory shape as every component screen, so MainActivity can create it
     * by reflection with a component id.
     */
    public static AlertDialogFragment newInstance(int appComponentId) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The texts are read only here, so setters must run before the dialog is created; later
        // calls don't change a dialog already built.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeButtonText, this)
                .setPositiveButton(positiveButtonText, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialogListener != null) {
            // which is DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2). Without a
            // listener, a press just closes the dialog.
            dialogListener.onDialogResult(which);
        }
    }
}
