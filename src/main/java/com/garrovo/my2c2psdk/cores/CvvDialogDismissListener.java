/*
 * Click handler that closes the CvvDialog it was created for, used by that dialog's close button.
 */
package com.garrovo.my2c2psdk.cores;

import android.view.View;

final class CvvDialogDismissListener implements View.OnClickListener {
	private CvvDialog dialog;

	CvvDialogDismissListener(CvvDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		this.dialog.dismiss();
	}
}
