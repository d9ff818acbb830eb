package com.dalbero.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Base of the app's activity: the log, the alert dialogs and the fragment last made current.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String LOG_TAG = "DevApp";

    private BaseFragment currentFragment;

    public static void writeLog(String message) {
        Log.d(LOG_TAG, message);
    }

    /**
     * One button that only closes the dialog.
     */
    public void alert(String title, String message, String button) {
        alert(title, message, button, null);
    }

    /**
     * One button, reported to the listener as BUTTON_POSITIVE.
     */
    public void alert(String title, String message, String button,
            DialogInterface.OnClickListener listener) {
        createBuilder(title, message)
                .setPositiveButton(button, listener)
                .show();
    }

    /**
     * Two buttons. The listener tells them apart by DialogInterface.BUTTON_NEGATIVE /
     * BUTTON_POSITIVE.
     */
    public void alert(String title, String message, String negativeButton, String positiveButton,
            DialogInterface.OnClickListener listener) {
        createBuilder(title, message)
                .setNegativeButton(negativeButton, listener)
                .setPositiveButton(positiveButton, listener)
                .show();
    }

    /**
     * The dialog can only be closed by its buttons, so a listener always hears the answer.
     */
    private AlertDialog.Builder createBuilder(String title, String message) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
    }

    public void setCurrentFragment(BaseFragment fragment) {
        currentFragment = fragment;
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * 0 means no animation of the activity's own; BaseFragment then uses only its slide
     * animations.
     */
    public int getFragmentAnimationEnter() {
        return 0;
    }

    public int getFragmentAnimationExit() {
        return 0;
    }
}
