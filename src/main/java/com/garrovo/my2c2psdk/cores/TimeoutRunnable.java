package com.garrovo.my2c2psdk.cores;

import android.view.View;

/** Shows the cancel button again if the page is still loading. */
final class TimeoutRunnable implements Runnable {
  private OtpWebViewClient client;

  TimeoutRunnable(OtpWebViewClient client) {
    this.client = client;
  }

  @Override
  public final void run() {
    // The flag stays true only if onPageFinished has not run since the page started.
    if (client.loading) {
      if (client.activity.cancelButton != null) {
        client.activity.cancelButton.setVisibility(View.VISIBLE);
      }
    }
  }
}
