/*
 * Title-less dialog showing the dialog_my2c2p_cvv layout; its close button dismisses it through
 * CvvDialogDismissListener.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;

import com.garrovo.my2c2psdk.R;

public final class CvvDialog extends Dialog
{
  private Button closeButton;
  
  public CvvDialog(Context context)
  {
    super(context);
    
    // Has to run before setContentView, which fixes the window's features.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    setContentView(R.layout.dialog_my2c2p_cvv);
    
    this.closeButton = findViewById(R.id.btn_close);
    
    this.closeButton.setOnClickListener(new CvvDialogDismissListener(this));
  }
}
