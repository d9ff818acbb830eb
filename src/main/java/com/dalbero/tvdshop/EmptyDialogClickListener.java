/*
 * A dialog click listener that keeps a MainActivity reference and does nothing when any dialog
 * button is clicked.
 */
package com.dalbero.tvdshop;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    private final MainActivity mainActivity;

    EmptyDialogClickListener(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
