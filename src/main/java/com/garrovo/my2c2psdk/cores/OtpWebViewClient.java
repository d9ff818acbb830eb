/*
 * WebViewClient for the OTP page shown in OTPActivity. onPageStarted copies the session cookies
 * into the WebView cookie store, hides the cancel button, shows the progress bar and schedules
 * TimeoutRunnable. onPageFinished undoes that and checks whether the finished URL is the
 * activity's return URL; if so, it runs JavaScript that reads the paymentResponse field and passes
 * its value to the HTMLOUT interface. onReceivedError ends the activity with a failed response.
 * The client and the activity share state through their loading flags and the activity's view
 * fields.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrovo.my2c2psdk.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The web view client. */
final class OtpWebViewClient extends WebViewClient {
  /** Whether a page is currently loading. */
  boolean loading;

  /** The hosting activity. */
  OTPActivity activity;

  /**
   * One instance per client, so onPageFinished can remove exactly the Runnable that onPageStarted
   * posted.
   */
  private Runnable timeoutTask = new TimeoutRunnable(this);

  OtpWebViewClient(OTPActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    loading = false;
    // The query string is dropped before comparing: ".../return?id=5" becomes ".../return".
    if (url.indexOf("?") != -1) {
      url = url.substring(0, url.indexOf("?"));
    }

    try {
      activity.cancelButton.setVisibility(View.VISIBLE);
      if (activity.cancelButton != null && timeoutTask != null) {
        activity.cancelButton.removeCallbacks(timeoutTask);
      }

      // activity.loading guards the progress bar so it is hidden only once per load.
      if (activity.loading) {
        if (activity.progressBar == null) {
          activity.progressBar = activity.findViewById(R.id.pb_loading);
        }

        if (activity.progressBar != null) {
          activity.progressBar.setVisibility(View.GONE);
        }
        activity.loading = false;
      }

      if (activity.apiTermUrl != null && activity.apiTermUrlRegex != null) {
        CookieSyncManager.createInstance(
            activity);    // will sync cookies and session in webkit
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Each ';'-separated piece, leading spaces included, is set for the session cookie's
        // domain.
        for (String cookie : activity.cookieString.split(";")) {
          cookieManager.setCookie(activity.sessionCookie.getDomain(), cookie);
        }

        CookieSyncManager.getInstance().sync();

        try {
          String replacedApiUrlReturn = "";
          String replacedFinishUrlReturn = "";
          Pattern pattern = Pattern.compile(activity.apiTermUrlRegex);
          Matcher matcher = pattern.matcher(activity.apiTermUrl);

          // Requires at least two capture groups. Group 1 is cut out of the whole match using
          // offsets relative to the match start, because the builder holds only group 0: in the
          // match "abcXYZ" with group 1 "abc" at 0–3, the result is "XYZ".
          if (matcher.find() && matcher.groupCount() > 1) {
            StringBuilder stringBuilder = new StringBuilder(matcher.group(0));
            stringBuilder.replace(matcher.start(1) - matcher.start(), matcher.end(1) - matcher.start(), "");
            replacedApiUrlReturn = stringBuilder.toString();
          }

          matcher = pattern.matcher(url);
          if (matcher.find() && matcher.groupCount() > 1) {
            StringBuilder stringBuilder = new StringBuilder(matcher.group(0));
            stringBuilder.replace(matcher.start(1) - matcher.start(), matcher.end(1) - matcher.start(), "");
            replacedFinishUrlReturn = stringBuilder.toString();
          }

          // Both trimmed matches exist and are equal ignoring case, so the finished page is the
          // return page and its result is read.
          if (!replacedApiUrlReturn.isEmpty() && !replacedFinishUrlReturn.isEmpty()
              && replacedApiUrlReturn.equalsIgnoreCase(replacedFinishUrlReturn)) {
            activity.cancelButton.setVisibility(View.GONE);
            view.loadUrl("javascript:( function () { var resultSrc = " +
                "document.getElementById(\"paymentResponse\").value; window" +
                ".HTMLOUT.my2c2pCallback(resultSrc); } ) ()",
                activity.requestHeaders);
          }
          if (replacedApiUrlReturn.isEmpty() && replacedFinishUrlReturn.isEmpty() &&
              activity.apiTermUrl.replaceAll("(https:|http:)", "")
                  .equalsIgnoreCase(url.replaceAll("(https:|http:)", ""))) {
            activity.cancelButton.setVisibility(View.GONE);
            view.loadUrl("javascript:( function () { var resultSrc = " +
                "document.getElementById(\"paymentResponse\").value; window" +
                ".HTMLOUT.my2c2pCallback(resultSrc); } ) ()",
                activity.requestHeaders);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          // If the regex fails, for example because the pattern is invalid, the same
          // scheme-stripped comparison decides.
          if (activity.apiTermUrl.replaceAll("(https:|http:)", "")
              .equalsIgnoreCase(url.replaceAll("(https:|http:)", ""))) {
            activity.cancelButton.setVisibility(View.GONE);
            view.loadUrl("javascript:( function () { var resultSrc = " +
                "document.getElementById(\"paymentResponse\").value; window" +
                ".HTMLOUT.my2c2pCallback(resultSrc); } ) ()",
                activity.requestHeaders);
          }
        }
      }
    } catch (Exception ignore) {
      // If issue with Cancel button, need to try to establish the button
      // availabilities.
      activity.cancelButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    // Cookies are synced only when both the view and the URL are present, but the loading state
    // below is always updated.
    if (view != null && url != null) {
      CookieSyncManager.createInstance(
          activity);    // will sync cookies and session in webkit
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);

      for (String cookie : activity.cookieString.split(";")) {
        cookieManager.setCookie(activity.sessionCookie.getDomain(), cookie);
      }

      CookieSyncManager.getInstance().sync();
    }
    loading = true;
    try {
      // Each page start posts a 62-second timer that shows the cancel button again if the page is
      // still loading; onPageFinished removes it.
      activity.cancelButton.postDelayed(timeoutTask, 62 * 1000);
      activity.cancelButton.setVisibility(View.GONE);
      if (!activity.loading) {
        if (activity.progressBar == null) {
          activity.progressBar = activity.findViewById(R.id.pb_loading);
        }

        if (activity.progressBar != null) {
          activity.progressBar.setVisibility(View.VISIBLE);
        }
        activity.loading = true;
      }
    } catch (Exception ignore) {
    }
  }

  @Override
  public final void onReceivedError(
      WebView view, int errorCode, String description, String failingUrl) {
    // Any load error ends the activity with status "F" and code "500". It still returns RESULT_OK,
    // so the caller must read the response extra to detect the failure.
    activity.loading = false;
    activity.progressBar.setVisibility(View.INVISIBLE);
    Intent resultIntent = new Intent();
    My2c2pResponse my2c2pResponse = new My2c2pResponse();

    my2c2pResponse.setStatus("F");
    my2c2pResponse.setFailReason("Couldn't connect to server");
    my2c2pResponse.setRespCode("500");

    resultIntent.putExtra(My2c2pResponse.RESPONSE, my2c2pResponse);

    activity.setResult(Activity.RESULT_OK, resultIntent);
    activity.finish();
  }
}
