/*
 * A non-cancellable dialog that mirrors upgrade state kept in fields. updateStep,
 * displayTransferProgress and displayError each store a value and call refresh, which writes every
 * field to the views once they exist. onCreateDialog builds the views and runs refresh, so values
 * set earlier appear at once. The abort button calls the listener and then closes the dialog.
 */
package com.midetor.essley_zen.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.midetor.essley_zen.R;

/**
 * Shows the step, the transfer progress and the errors of a running upgrade, with a button to
 * abort it. What arrives before the dialog is shown is kept and shown with it.
 */
public class UpgradeDialog extends DialogFragment {

    public interface UpgradeDialogListener {
        void abortUpgrade();

        long getStartTime();
    }

    private UpgradeDialogListener mListener;
    private int mStep = 0;
    private double mProgress = 0;
    private String mError;
    private TextView mStepText, mPercentText, mTimeText, mErrorText;
    private ProgressBar mProgressBar;

    public static UpgradeDialog newInstance(UpgradeDialogListener listener) {
        UpgradeDialog dialog = new UpgradeDialog();
        dialog.mListener = listener;
        // Back presses and outside touches can't close it, so the abort button is the user's only
        // way out.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_upgrade, null, false);
        mStepText = view.findViewById(R.id.upgradeStep);
        mProgressBar = view.findViewById(R.id.upgradeProgress);
        mPercentText = view.findViewById(R.id.upgradePercent);
        mTimeText = view.findViewById(R.id.upgradeTime);
        mErrorText = view.findViewById(R.id.upgradeError);
        view.findViewById(R.id.upgradeAbort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.abortUpgrade();
                dismiss();
            }
        });
        refresh();
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_upgrade_title).setView(view).create();
    }

    public void updateStep(int step) {
        mStep = step;
        mError = null;
        refresh();
    }

    public void displayTransferProgress(double percentage) {
        mProgress = percentage;
        refresh();
    }

    public void displayError(String error) {
        mError = error;
        refresh();
    }

    private void refresh() {
        // Before onCreateDialog, or after the fragment detaches, there is nothing to draw and
        // getResources() needs an attached fragment; the values wait in the fields.
        if (mStepText == null || !isAdded()) {
            return;
        }
        String[] steps = getResources().getStringArray(R.array.upgrade_steps);
        // The step indexes the upgrade_steps array, clamped to its last entry: step 7 with five
        // entries shows entry 4.
        mStepText.setText(getString(R.string.dialog_upgrade_step, steps[Math.min(mStep, steps.length - 1)]));
        mProgressBar.setProgress((int) mProgress);
        // A progress of 41.666 shows as 41.7% in the default locale, while the bar takes the
        // truncated 41.
        mPercentText.setText(String.format("%.1f%%", mProgress));
        long start = mListener.getStartTime();
        // A start time of 0 leaves the elapsed-time text untouched; otherwise it shows whole
        // seconds since the start on the elapsedRealtime clock.
        if (start != 0) {
            mTimeText.setText(getString(R.string.dialog_upgrade_time, (SystemClock.elapsedRealtime() - start) / 1000));
        }
        mErrorText.setVisibility(mError == null ? View.GONE : View.VISIBLE);
        mErrorText.setText(mError);
    }
}
