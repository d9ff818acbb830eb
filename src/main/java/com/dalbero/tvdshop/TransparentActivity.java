/*
 * Shows a message over whatever is on screen, including the lock screen, then closes itself.
 * onCreate sets the window flags, inflates the transparent layout and picks a dialog from the
 * "type" extra. "1" gives a plain message that closes after five seconds, "2" gives a link dialog
 * for the "productId" extra, and "3" gives a link dialog carrying the COMMAND_SHOW_CHILD_AND_MOM
 * sentinel. Both dialogs read "msg" from the same intent, and the link dialog also reads "header".
 * The default notification sound then plays, and the link dialog's View button opens MainActivity
 * with extras built from the id.
 */
package com.dalbero.tvdshop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class TransparentActivity extends Activity{
	/**
	 * Sentinel passed as the product id for type "3"; the View button turns it into a "Command"
	 * extra with this same value instead of "ViewProduct".
	 */
	public static final int COMMAND_SHOW_CHILD_AND_MOM = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
			 Window window = getWindow();  
		     // These flags let the window dismiss the keyguard, appear over the lock screen and
		     // wake the display, so the message can be seen on a locked device.
		     window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);  
		     window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);  
		     window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);  
		       
		     setContentView(R.layout.activity_transparent);  
		
		String messageType = getIntent().getStringExtra("type");
		
		// A type other than these three shows no dialog, but the sound below still plays.
		if (messageType.equals("1")) {
			 showDialogMessage();
		} else if (messageType.equals("2")) {
			showProductLinkMessage(getIntent().getExtras().getInt("productId"));
		} else if (messageType.equals("3")) {
			showProductLinkMessage(COMMAND_SHOW_CHILD_AND_MOM);
		}
		
		// Playback failures are only printed, so a missing or unplayable default sound does not
		// stop the activity.
		try {
		    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		    r.play();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	private void showDialogMessage() {
		String message = getIntent().getExtras().getString("msg");

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_notify);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparency);

		TextView dialogMessage = dialog.findViewById(R.id.dialog_message);
		dialogMessage.setText(message);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// The dialog is pinned 100 pixels below the top and takes 80% of the display width; for
		// example, a 1080-pixel-wide display gives 864.
		WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
		windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		windowParams.y = 100; // new y position
		windowParams.width = (int) (size.x * 0.8f);

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// The Handler is created on the UI thread during onCreate, so the runnable runs there
		// after 5000 ms and closes the dialog and the activity together.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				finish();
			}
		}, 5000);
	}
	
	private void showProductLinkMessage(final int productId) {
		final String headerMessage = getIntent().getExtras().getString("header");
		String message = getIntent().getExtras().getString("msg");

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_notify_link);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparency);

		TextView dialogHeader = dialog.findViewById(R.id.dialog_header);
		TextView dialogMessage = dialog.findViewById(R.id.dialog_message);

		dialogHeader.setText(headerMessage);
		dialogMessage.setText(message + "\n");

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
		windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		windowParams.y = 100; // new y position
		windowParams.width = (int) (size.x * 0.8f);

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Button dialogClose = dialog.findViewById(R.id.dialog_close);
		Button dialogView = dialog.findViewById(R.id.dialog_view);

		dialogClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				finish();
			}
		});

		dialogView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				finish();
				Intent intent = new Intent(TransparentActivity.this, MainActivity.class);
				// NEW_TASK with CLEAR_TOP brings MainActivity forward and clears activities above
				// an existing instance in its task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// An id of 1 or more sends ViewProduct and -1 sends the Command extra; 0 or any
				// other negative sends neither, only IsNotification.
				if (productId > 0) {
					intent.putExtra("ViewProduct", productId);
				}else if (productId == -1) {
					intent.putExtra("Command", COMMAND_SHOW_CHILD_AND_MOM);
				}
				intent.putExtra("IsNotification", true);
				startActivity(intent);
			}

		});

	}
	
}
