/*
 * Shows a web page and, once the page signals it is finished, saves a JPEG snapshot of the whole
 * page to the shared Pictures folder. Relative URLs are resolved against the app's server over
 * https, and the same URL is reloaded on every resume after being blanked on pause. Page scripts
 * reach the fragment through the object registered as "android", and onPageFinish drives the save
 * flow: hide the progress dialog, confirm the order, clear the cart, draw the WebView into a
 * bitmap and hand it to createImage. The saved flag keeps the capture to a single successful
 * confirmation.
 */
package com.dalbero.tvdshop.fragments;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TransferWebViewFragment extends TVDFragment {
    private String webUrl;
    private WebView webView;
    private Handler handler;
    private String saveWord;
    private boolean saved;

    private static String KEY_WEB_URL = "web_url";
    private static String KEY_SAVE_WORD = "saveWord";

    public static TransferWebViewFragment newInstance(String webUrl, String saveWord) {
        TransferWebViewFragment fragment = new TransferWebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_WEB_URL, webUrl);
        arguments.putString(KEY_SAVE_WORD, saveWord);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void loadArguments() {
        // Get parameters.
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new RuntimeException("WebView arguments is null");
        }
        webUrl = arguments.getString(KEY_WEB_URL);
        saveWord = arguments.getString(KEY_SAVE_WORD);
    }

    /**
     * On Lollipop and later, WebView draws only the visible part unless whole-document drawing is
     * enabled, and this must happen before any WebView is created, so it is done here rather than
     * in onCreateView.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            WebView.enableSlowWholeDocumentDraw();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadArguments();
        View rootView = inflater.inflate(R.layout.fragment_deal_instruction, container, false);
        webView = rootView.findViewById(R.id.instruction_web_view);
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            // isRedirected starts true, so the first finished page arms onRedirected without a
            // dialog having been shown; every later link loaded through shouldOverrideUrlLoading
            // re-arms it, so onPageStarted shows the progress dialog for that next load.
            private boolean isRedirected = true;
            private boolean onRedirected = false;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Loads every link inside this WebView instead of handing it to another app;
                // returning true tells WebView the load was handled here.
                webView.loadUrl(urlNewString);
                isRedirected = true;
                return true;
            }
            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                if (onRedirected) {
                    Application.getInstance().getActivity().showProgressDialog();
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(onRedirected) {
                    onRedirected = false;
                    // Unlike WebViewFragment, the dialog is not hidden here; it stays up until
                    // onPageFinish hides it.
                    handler = new Handler();
                    Runnable r=new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    handler.postDelayed(r,3000);
                }
                if (isRedirected) {
                    onRedirected = true;
                    isRedirected = false;
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        if (webUrl.contains("://")) {
            webView.loadUrl(webUrl);
        } else {
            webView.loadUrl("https://" + Application.ServerAddress + "/" + webUrl);
        }
        // Objects added this way become visible to page scripts from the next page load on, which
        // the reload in onResume supplies.
        webView.addJavascriptInterface(new JavaScriptTransfer(this), "android");
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        writeLog("Pause?");
        // Blanking the page stops its scripts and media while the fragment is paused; onResume
        // loads the URL again.
        webView.loadUrl("about:blank");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            if (webUrl.contains("://")) {
                webView.loadUrl(webUrl);
            } else {
                webView.loadUrl("https://" + Application.ServerAddress + "/" + webUrl);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Application.getInstance().loadHomeFragment(this);
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory, then writes it under
     * Pictures/TVDmomoDeal and asks the media scanner to index it so galleries can show it.
     * Returns false on any exception during file creation or writing.
     */
    public boolean createImage(Bitmap bmp) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Seconds are formatted with three digits, e.g. 7 seconds gives "007".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmsss");
        File pictureDir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/TVDmomoDeal/");

        if(!pictureDir.exists())
            pictureDir.mkdirs();

        String fileName = "momo-"+ dateFormat.format(new Date());
        try {
            // createTempFile inserts a generated number between prefix and suffix and creates the
            // file, so two saves in the same second still get distinct names; the following
            // createNewFile finds it already present.
            File file = File.createTempFile(fileName, ".jpg", pictureDir);
            file.createNewFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes.toByteArray());
            }
            MediaScannerConnection.scanFile(getActivity(),
                    new String[] {file.toString() },
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void
                        onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    }
            );
            return true;
        }  catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * contentHeight must be a decimal integer string, or parseInt throws inside the click handler
     * before any capture.
     */
    public void onPageFinish(final String contentHeight) {
        if (!saved) {
            Application.getInstance().getActivity().hideProgressDialog();
            Application.getInstance().alert("alert_order_success", "alert_button_ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Application.getInstance().setShoppingCartCount(0);
                    int contentHeightI = Integer.parseInt(contentHeight);
                    Log.i("getContentHeight", contentHeight);
                    Log.i("getContentScale", String.valueOf(webView.getScaleY()));
                    // Measuring with UNSPECIFIED for both dimensions lets the WebView report the
                    // size of its full content rather than its on-screen size, so the bitmap
                    // covers the whole page.
                    webView.measure(View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                            .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    webView.setDrawingCacheEnabled(true);
                    webView.buildDrawingCache();
                    Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(),
                            webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);


                    Canvas canvas = new Canvas(bitmap);
                    webView.draw(canvas);
                    if (createImage(bitmap))
                        alert(Application.getInstance().getText("alert_header"), saveWord, "ตกลง");
                    // Set only after the user confirms, so later calls skip the dialog and
                    // capture.
                    saved = true;
                }
            });
        }
    }
}
