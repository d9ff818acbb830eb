/*
 * Shows the OTP page in a WebView and waits for the page to report back. onCreate reads the
 * My2c2pSDK passed under My2c2pSDK.PARAMS to choose production or non-production URLs from
 * My2c2pConfig. It then copies the cookies held in PaymentRequest's static fields into the WebView
 * cookie store and into a Cookie header, and loads the ACS URL. The flow ends when the page calls
 * HTMLOUT.my2c2pCallback, handled by JsCallbackBridge and JsResultHandler, or when the user
 * presses cancel; the back key is ignored.
 */
package com.garrovo.my2c2psdk.cores;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.payment.PaymentRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class OTPActivity extends FragmentActivity {

	private String apiACSUrl;
	private WebView webView;
	private LinearLayout rootLayout;
	Button cancelButton;
	/**
	 * Set true while the first page load is pending; JsResultHandler and onDestroy clear it.
	 */
	boolean loading;
	ProgressBar progressBar;
	Cookie sessionCookie;
	Map<String, String> requestHeaders;
	private My2c2pSDK paymentSDK;
	String apiTermUrl;
	String apiTermUrlRegex;
	String cookieString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my2c2p_otp);
		// These defaults remain if the intent carries no extras or no My2c2pSDK, in which case the
		// empty ACS URL is loaded.
		this.apiTermUrl = "";
		this.apiACSUrl = "";

		//setup UI
		this.rootLayout = this.findViewById(R.id.ll_root);
		this.progressBar = this.findViewById(R.id.pb_loading);

		this.cancelButton = this.findViewById(R.id.btn_cancel);
		this.cancelButton.setOnClickListener(new CancelClickListener(this));

		Bundle paramBundle = this.getIntent().getExtras();
		if (paramBundle != null) {

			this.paymentSDK = paramBundle.getParcelable(My2c2pSDK.PARAMS);

			if (this.paymentSDK != null) {

				this.apiACSUrl = paymentSDK.isProductionMode ? My2c2pConfig.getInstance(this).apiACSUrlProd : My2c2pConfig.getInstance(this).apiACSUrl;
				this.apiTermUrl = paymentSDK.isProductionMode ? My2c2pConfig.getInstance(this).apiTermUrlProd : My2c2pConfig.getInstance(this).apiTermUrl;
				this.apiTermUrlRegex = paymentSDK.isProductionMode ? My2c2pConfig.getInstance(this).apiTermUrlProdRegex : My2c2pConfig.getInstance(this).apiTermUrlRegex;
			}
		}
		
		 // PaymentRequest's static cookie state must already be filled by the preceding request;
		 // lastCookie supplies the domain the cookies are stored under.
		 sessionCookie = PaymentRequest.lastCookie;

		 
		 // Builds "name=value;" pairs, so cookies a=1 and b=2 give "a=1;b=2;". The split(";")
		 // below turns that back into a=1 and b=2, because trailing empty strings are dropped.
		 for (int i = 0; i < PaymentRequest.cookies.size(); i++) {
			 Cookie cookie = PaymentRequest.cookies.get(i);
			 cookieString += cookie.getName() + "="+cookie.getValue() + ";";
		 }
		 
		 CookieSyncManager.createInstance(OTPActivity.this);
         CookieManager cookieManager = CookieManager.getInstance();
		 // Earlier WebView cookies are cleared first; API 21 added the asynchronous removal calls,
		 // and older releases only offer the synchronous ones.
		 if (Build.VERSION.SDK_INT >= 21) {
	         cookieManager.removeSessionCookies(null);
	         cookieManager.removeAllCookies(null);
		 } else {
	         cookieManager.removeSessionCookie();
	         cookieManager.removeAllCookie();
		 }
         cookieManager.setAcceptCookie(true);
		 for (String cookie : cookieString.split(";")) {
			 cookieManager.setCookie(sessionCookie.getDomain(), cookie);
		 }

		 // Pushes the cookies to storage before the WebView makes its first request.
		 CookieSyncManager.getInstance().sync();

		 requestHeaders = new HashMap<String, String>();
		 // The same cookies are also sent as an explicit header on the first load.
		 requestHeaders.put("Cookie", cookieString);
		 
		this.progressBar.setVisibility(View.VISIBLE);
		this.loading = true;
		this.webView = new WebView(this);
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		webViewParams.addRule(RelativeLayout.BELOW, 101);
		this.webView.setLayoutParams(webViewParams);
		// JavaScript has to stay enabled for the page to reach the HTMLOUT bridge added below.
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.getSettings().setSupportZoom(true);
		this.webView.setWebChromeClient(new ProgressChromeClient());
		this.webView.setWebViewClient(new OtpWebViewClient(this));
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		JsCallbackBridge bridge = new JsCallbackBridge(this);
		this.webView.addJavascriptInterface(bridge, "HTMLOUT");

        this.webView.loadUrl(this.apiACSUrl, this.requestHeaders);

		this.rootLayout.addView(this.webView);
	}

	@Override
	protected void onDestroy() {
		if (this.webView != null) {
			this.rootLayout.removeView(this.webView);
			this.webView.destroy();
		}
		this.webView = null;
		this.rootLayout = null;
		this.cancelButton = null;
		this.loading = false;
		this.progressBar = null;
		this.sessionCookie = null;
		this.apiTermUrl = null;
		super.onDestroy();
	}

	/**
	 * Back is swallowed, so the flow only ends through the cancel button or the page callback, and
	 * each of those sets a result.
	 */
	@Override
	public void onBackPressed() {
	}
}
