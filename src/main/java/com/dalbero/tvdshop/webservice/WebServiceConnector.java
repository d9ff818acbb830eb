/*
 * Client for the shop's HTTP endpoints. Each public request method fills the shared currentRequest
 * with an endpoint name and form-style parameters, stores the caller's listener and a parser for
 * the response's Data object, then hands the request to execute(). execute() adds the server
 * prefix and the requestId, uid, token, device-screen and channel parameters, shows the progress
 * dialog and starts the request as an AsyncTask. Responses reach mainListener, which unwraps the
 * Status/Data envelope, handles the update, login, server-error, bad-request and caution cases
 * with dialogs, and otherwise passes the parsed object to the caller; errors are reported to the
 * server and then retried. currentRequest, currentListener and parseListener are single fields, so
 * a request started before the previous response arrives replaces the parser and listener that
 * response will use. The two upload methods skip this path and post bytes on threads of their own.
 */
package com.dalbero.tvdshop.webservice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dalbero.library.BaseActivity;
import com.dalbero.library.network.HttpInterface;
import com.dalbero.library.network.HttpListener;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.MainActivity;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.TVDShopApplication;
import com.dalbero.tvdshop.data.AddressData;
import com.dalbero.tvdshop.data.AskData;
import com.dalbero.tvdshop.data.CouponData;
import com.dalbero.tvdshop.data.CouponHint;
import com.dalbero.tvdshop.data.CustomerAddress;
import com.dalbero.tvdshop.data.CustomerPointData;
import com.dalbero.tvdshop.data.DealOfTheWeek;
import com.dalbero.tvdshop.data.OrderData;
import com.dalbero.tvdshop.data.OrderItem;
import com.dalbero.tvdshop.data.OrderResult;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.data.ProductOption;
import com.dalbero.tvdshop.data.PromotionOption;
import com.dalbero.tvdshop.data.RedeemData;
import com.dalbero.tvdshop.data.RedeemHistoryData;
import com.dalbero.tvdshop.data.ReserveOrderData;
import com.dalbero.tvdshop.data.SPMAgentsData;
import com.dalbero.tvdshop.data.SPMCartPromotion;
import com.dalbero.tvdshop.data.SPMInstallmentPlan;
import com.dalbero.tvdshop.data.SPMNewsData;
import com.dalbero.tvdshop.data.ShelfItem;
import com.dalbero.tvdshop.data.ShoppingCartItem;
import com.dalbero.tvdshop.data.SubDistrictData;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.webservice.data.AddCartResponse;
import com.dalbero.tvdshop.webservice.data.ArticlesResponse;
import com.dalbero.tvdshop.webservice.data.CompleteRegisterResponse;
import com.dalbero.tvdshop.webservice.data.CouponResponse;
import com.dalbero.tvdshop.webservice.data.CustomerAddressResponse;
import com.dalbero.tvdshop.webservice.data.HomeDataResponse;
import com.dalbero.tvdshop.webservice.data.InitializeResponse;
import com.dalbero.tvdshop.webservice.data.OrderDetailResponse;
import com.dalbero.tvdshop.webservice.data.OrderHistoryResponse;
import com.dalbero.tvdshop.webservice.data.OrderResponse;
import com.dalbero.tvdshop.webservice.data.PaymentOptionResponse;
import com.dalbero.tvdshop.webservice.data.ProductCategoryResponse;
import com.dalbero.tvdshop.webservice.data.ProductResponse;
import com.dalbero.tvdshop.webservice.data.RedeemResponse;
import com.dalbero.tvdshop.webservice.data.ReserveOrderResponse;
import com.dalbero.tvdshop.webservice.data.SearchProductResponse;
import com.dalbero.tvdshop.webservice.data.ShoppingCartResponse;
import com.dalbero.tvdshop.webservice.data.UpdateUserPreferenceResponse;
import com.dalbero.tvdshop.webservice.data.UseCodeResponse;
import com.dalbero.tvdshop.webservice.data.UseRedeemResponse;
import com.dalbero.tvdshop.webservice.data.WishListResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceConnector {
  /**
   * Listener attached to every request made by the public methods. execute() replaces it with a
   * fresh instance on each call, and retry() attaches whichever instance is current. Its callbacks
   * read currentListener and parseListener when the response arrives, not when the request was
   * sent.
   */
  private HttpListener mainListener;
  /**
   * Last request built by a public method. execute() prefixes its url and extends its parameters
   * in place, so retry() copies those finished values and starts them directly instead of passing
   * them through execute() again. reportError() and the two upload methods never assign it, so a
   * retry after a report still resends the request that failed.
   */
  private HttpInterface currentRequest;
  /**
   * Turns the Data object of a response into the object handed to currentListener. Each request
   * method installs its own parser; confirm2C2PPayment sets it to null, and then the listener
   * receives null as the object.
   */
  private OnParseData parseListener;
  /**
   * Caller callback for the request in flight. It gets the WebServiceResponse together with the
   * parsed object, or null as the object when Data is absent or no parser is set.
   */
  private OnWebServiceResponse currentListener;
  /**
   * Hosts the alerts raised from onSuccess and supplies the WiFi service for the uid. showProgress
   * and hideProgress cast it to MainActivity, so while progress display is on it has to be a
   * MainActivity.
   */
  private BaseActivity activity;
  /**
   * Grows by one on every execute() call, error reports included, and is sent as the first
   * parameter. A retry resends the parameters already built, so it repeats the requestId of the
   * attempt that failed.
   */
  private int requestId = 0;
  /**
   * When false, showProgress and hideProgress do nothing. The flag stays until setDisplayProgress
   * changes it again, so it applies to every later request, not just the next one.
   */
  private boolean displayProgress = true;
  /**
   * Count of silent retries after EOFException since the last successful response. onSuccess sets
   * it back to 0; no other path lowers it, and the retry dialogs leave it unchanged.
   */
  private int retryCount = 0;
  
  // Status code
  public static final int SUCCESS = 16;
  /**
   * Values of Status.Id in the response envelope. onSuccess compares statusId directly only with
   * SERVER_ERROR and BAD_REQUEST; the update and login checks are decided inside
   * WebServiceResponse, and any status not caught by those four checks reaches the caller's
   * listener unchanged.
   */
  public static final int LOGIN_FAILED = 17;
  public static final int DATA_NOT_FOUND = 18;
  public static final int ALREADY_REGISTERED = 19;
  public static final int PAYMENT_NO_PRODUCT_IN_CART = 20;
  public static final int PAYMENT_INCORRECT_PRODUCT_PRICE = 21;
  public static final int PAYMENT_FAIL = 22;
  public static final int OUT_OF_STOCK = 23;
  public static final int DUPLICATE_EMAIL = 26;


  public static final int NOT_LOGIN = 225;
  public static final int ACCOUNT_SUSPENDED = 226;
  public static final int ACCOUNT_CANCELED = 227;
  public static final int NEED_TO_UPDATE = 209;
  public static final int NETWORK_ERROR = 255;
  public static final int SERVER_ERROR = 243;
  public static final int BAD_REQUEST = 242;
  public static final int DATA_ERROR = 241;

  
  /**
   * Device identifier sent as the uid parameter. It stays null until setUID is called or the first
   * execute() runs updateUID; from then on it holds a string and is never null again.
   */
  private String UID;
  
  /**
   * Building mainListener here means the request methods attach a non-null listener from the first
   * call; execute() still swaps in a fresh instance before sending.
   */
  public WebServiceConnector(BaseActivity activity) {
    this.activity = activity;
    createMainListener();
  }
  
  /**
   * Builds the listener shared by all requests from the public methods. onError chooses between a
   * silent retry and a dialog; onSuccess unwraps the envelope and routes it. Both hide the
   * progress dialog before anything else and show it again only when a retry starts.
   */
  private void createMainListener() {
    mainListener = new HttpListener() {
      @Override
      public void onError(Exception e) {
        Application.getInstance().writeLog("==============onErrror=============");
        Application.getInstance().writeLog("Exception: " + e.getClass().getName() + " " + e.getMessage());
        // The spinner is hidden and the failure is posted through reportError before recovery is
        // chosen. The report carries its own listener, so if it fails too the result is only a log
        // line, not another call into this onError.
        hideProgress();
        reportError(e, null);
        // Only the exact class FileNotFoundException matches, not a subclass. Its OK button
        // retries without showing the progress dialog again, and only if activity is still set.
        if(e.getClass()==FileNotFoundException.class) {
          Application.getInstance().alert("alert_error_not_found", "alert_button_ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if(activity!=null)
                retry();
            }
          });
        } else if(e instanceof EOFException) {
          // Up to five silent retries. The first EOF moves retryCount from 0 to 1 and retries, the
          // fifth moves it from 4 to 5, and the sixth finds 5 and falls through to the dialog, so
          // one request gets six attempts in all. The return skips the dialog, leaving only the
          // spinner on screen during these attempts.
          if(retryCount<5) {
            retryCount++;
            showProgress();
            retry();
            return;
          }
          // Retrying from this dialog does not reset retryCount, so one more EOFException after it
          // shows the dialog again at once instead of retrying silently.
          Application.getInstance().alert("alert_error_connection", "alert_button_retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showProgress();
              retry();
            }
          });
        } else {
          // Every other exception type goes straight to a retry dialog, with no automatic attempts
          // and no change to retryCount.
          Application.getInstance().alert("alert_error_connection", "alert_button_retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showProgress();
              retry();
            }
          });
        }
      }

      @Override
      public void onSuccess(String str) {
        try {
          // A completed HTTP exchange ends any EOF retry streak, even when the body later fails to
          // parse or carries an error status.
          retryCount = 0;
          JSONObject data = null;
          Application.getInstance().writeLog("==============RESPONSE=============");
          Application.getInstance().writeLog(str);
          // Make sure progress dialog hides
          hideProgress();
          
          // Defaults for the envelope fields. They are only used after the parse below succeeds,
          // because a parse failure sets error and returns first.
          int statusId = 0;
          String statusMessage = "";
          boolean error = false;
          JSONObject obj = null;
          // The body must be a JSON object with a Status object holding an int Id and a string
          // Message. Data is optional: missing or JSON null leaves data null. Any failure here
          // shows the data error alert and returns without calling currentListener, so the caller
          // gets no callback at all.
          try {
            obj = new JSONObject(str);
            JSONObject status = obj.getJSONObject("Status");
            statusId = status.getInt("Id");
            statusMessage = status.getString("Message");
            Log.d("DevApp", statusMessage);
            if(!obj.isNull("Data"))
              data = obj.getJSONObject("Data");
          } catch(Exception e) {
            error = true;
            Application.getInstance().alertError("alert_error_data", "alert_button_ok");
          }
          if(error)
            return;

          // Only the status id and message feed the response object; the third argument is left
          // empty.
          WebServiceResponse serviceResponse = new WebServiceResponse(statusId, statusMessage, "");
          // The update dialog opens the app's store page by package name through a market URI,
          // falls back to the web store page when no activity handles that URI, then finishes the
          // current activity. currentListener is never called for this response.
          if(serviceResponse.isRequireUpdate()) {
            Application.getInstance().alert("alert_need_to_update", "alert_button_ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String appPackageName = Application.getInstance().getActivity().getPackageName();
                try {
                  Application.getInstance().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));  
              } catch(ActivityNotFoundException anfe) {
                Application.getInstance().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appPackageName)));
              }
                Application.getInstance().getActivity().finish();
              }
              
            });
            return;
          } 

          // A login-required response shows an alert whose button does nothing and drops the
          // response; currentListener is not called, so a screen waiting on the callback will not
          // receive one.
          if(serviceResponse.isRequireLogin()) {
            Application.getInstance().alert("alert_require_login", "alert_button_ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });
            return;
          }
          // A server error ends here with an alert; the caller never hears of it.
          if(serviceResponse.getStatusId()==SERVER_ERROR) {
            Application.getInstance().alertError("alert_server_error", "alert_button_ok");
            return;
          }
          // Each entry of the optional Errors array becomes its own line. Errors ["email","dob"]
          // gives the message "Parameters:\nemail\ndob"; with no Errors the message is just
          // "Parameters:". The alert uses the fixed button text OK and the listener is not called.
          if(serviceResponse.getStatusId()==BAD_REQUEST) {
            StringBuilder builder = new StringBuilder();
            if(!obj.isNull("Errors")) {
              JSONArray array = obj.getJSONArray("Errors");
              for(int i=0; i<array.length(); i++)
                builder.append("\n"+array.getString(i));
            }
            activity.alert(Application.getInstance().getText("alert_header"), "Parameters:"+builder.toString(), "OK");
            return;
          }
          
          // Any status not handled above reaches the caller here when Data is absent, with null as
          // its object and parseListener skipped.
          if(data==null) {
            if(currentListener!=null)
              currentListener.onResponse(serviceResponse, null);
            Application.getInstance().writeLog("done2");
            return;
          }

          // Start parse related data.
          boolean shouldInvoke = true;
          
          // A Caution object inside Data shows a message before the normal result. CanProceed
          // decides whether the parser and listener still run. The dialog is not waited on, so
          // when CanProceed is true the listener runs while the dialog is still open.
          try {
            if(data.has("Caution") && !data.isNull("Caution")) {
              JSONObject caution = data.getJSONObject("Caution");
              String text = caution.getString("Text");
              shouldInvoke = caution.getBoolean("CanProceed");
              JSONArray buttons = new JSONArray();
              if(!caution.isNull("Buttons"))
                buttons = caution.getJSONArray("Buttons");
              // One button gives a single-button alert and two give a two-button alert. Three or
              // more build the arrays but show no dialog at all, while zero buttons fall to the
              // plain OK alert below.
              if(buttons.length()>0) {
                String[] button = new String[buttons.length()];
                // Declared final so the click handlers can read it. An empty Url means the button
                // only closes the dialog; any other value is parsed by onQuerySchemeUrl and opened
                // by onOpenSchemeUrl.
                final String[] url = new String[buttons.length()];
                for(int i=0; i<buttons.length(); i++) {
                  JSONObject buttonObj = buttons.getJSONObject(i);
                  button[i] = buttonObj.getString("Text");
                  url[i] = buttonObj.getString("Url");
                }
                if(button.length==1) {
                  activity.alert(Application.getInstance().getText("alert_header"), text, button[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      if(!url[0].isEmpty()) {
                        Map<String, String> urlScheme = Application.getInstance().onQuerySchemeUrl(url[0]);
                        Application.getInstance().onOpenSchemeUrl(urlScheme);
                      }
                    }
                  });
                }
                if(button.length==2) {
                  activity.alert(Application.getInstance().getText("alert_header"), text, button[0], button[1], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // BUTTON_NEGATIVE opens url[0] and BUTTON_POSITIVE opens url[1]; any other
                      // which value keeps index 0.
                      int buttonIndex=0;
                      if(which==DialogInterface.BUTTON_NEGATIVE)
                        buttonIndex=0;
                      if(which==DialogInterface.BUTTON_POSITIVE)
                        buttonIndex=1;
                      if(!url[buttonIndex].isEmpty()) {
                        Map<String, String> urlScheme = Application.getInstance().onQuerySchemeUrl(url[buttonIndex]);
                        Application.getInstance().onOpenSchemeUrl(urlScheme);
                      }
                    }
                  });
                  
                }
                
              } else
                activity.alert(Application.getInstance().getText("alert_header"), text, "OK");
            }

            // A null parseListener sends null as the object. Required keys missing from Data make
            // the parser throw, which skips the listener and lands in the catch below.
            if(shouldInvoke) {
              Object object = null;
              if(parseListener!=null)
                object = parseListener.onParseData(data);
              if(currentListener!=null)
                currentListener.onResponse(serviceResponse, object);
            }
          } catch (Exception parseException) {
            // A parse failure is posted to the server, shown to the user and logged frame by
            // frame; currentListener is not called, so the caller gets no callback for this
            // response.
            reportError(parseException, null);
            Application.getInstance().alertUnhandledMessage(parseException);
            Application.getInstance().writeLog("Exception name: "+parseException.getClass().getName());
            Application.getInstance().writeLog("Exception: "+parseException.getMessage());
            for(int i=0; i<parseException.getStackTrace().length; i++)
              Application.getInstance().writeLog("Stack Trace: "+parseException.getStackTrace()[i].toString());
          }
        } catch (Exception e) {
          // Anything thrown outside the parse block, such as a JSONException while reading Errors,
          // ends here. If showing the alert itself fails, only the original message is logged.
          try {
            reportError(e, null);
            if(activity!=null)
              activity.alert(Application.getInstance().getText("alert_header"), "ERROR in flow: "+e.getMessage()+" "+e.getClass().getName(), "OK");
          } catch (Exception a) {
            Log.d("DevApp", e.getMessage());
          }
        }
      }
    };
  }
  
  /**
   * Resends the last request with the url and parameters execute() already finished, so the server
   * prefix and the added parameters are not applied twice, and requestId and token stay those of
   * the first attempt. A new HttpInterface is needed because an AsyncTask instance can run only
   * once. Calling execute() on it directly skips the executor choice, progress handling and
   * listener swap of execute(HttpInterface).
   */
  private void retry() {
    Application.getInstance().writeLog("==============RETRY=============");
    HttpInterface request = new HttpInterface();
    request.url = currentRequest.url;
    request.parameters = currentRequest.parameters;
    request.listener = mainListener;
    currentRequest = request;
    currentRequest.execute();
    Application.getInstance().writeLog("==============EXECUTING=============");
  }
  
  /**
   * Completes a request and starts it, changing url and parameters in place on the passed object.
   * Parameters end up as requestId=N&uid=U&<own>&token=T&device-screen=D&channel=C. For example
   * addCart(42) sent as the third request with UID abc becomes requestId=3&uid=abc&id=42, followed
   * by the token, device-screen and channel pairs.
   */
  private void execute(HttpInterface request) {
    // A request that brings its own listener (the error report) goes out without the progress
    // dialog and keeps that listener.
    boolean ownListener = request.listener!=null && request.listener!=mainListener;
    if(!ownListener)
      showProgress();
    // Incremented before use, so the first request sent carries requestId=1.
    requestId++;
    // The endpoint name given by the caller is relative; after this line request.url is absolute,
    // which is why retry() must not come back through this method.
    request.url = Application.getServerURL()+request.url;
    Application.getInstance().writeLog("URL: "+request.url);
    // Runs before the parameters are built, so uid is filled from the WiFi MAC address on the
    // first call; later calls reuse the stored value.
    updateUID();
    // Null or empty own parameters give just requestId and uid with no trailing &; otherwise the
    // own parameters follow after a single &.
    if(request.parameters==null||request.parameters.length()==0)
      request.parameters = "requestId="+requestId+"&uid="+UID;
    else
      request.parameters = "requestId="+requestId+"&uid="+UID+"&"+request.parameters;
    
    // Add stored token to every request
    String token = TVDShopApplication.getAppContext().getSharedPreferences("com.dalbero.tvdcommerce", Context.MODE_PRIVATE).getString("token", "");
    // The token is read from shared preferences on every call, so a token stored between two
    // requests applies from the next one. It is appended without URL encoding.
    request.parameters += "&token="+token;
    // device-screen is the screen_level integer resource, so its value comes from the resource set
    // chosen for the running device.
    int deviceScreen = TVDShopApplication.getAppContext().getResources().getInteger(R.integer.screen_level);
    request.parameters +="&device-screen="+deviceScreen;

    request.parameters +="&channel="+Application.getInstance().getChannel();
    Application.getInstance().writeLog("==============REQUEST=============");
    Application.getInstance().writeLog("Thread ID: "+android.os.Process.getThreadPriority(android.os.Process.myTid()));
    Application.getInstance().writeLog("Url: "+request.url);
    // Only parameter names go to the log; parameterNames drops every value, so passwords, token
    // and uid do not appear in it.
    Application.getInstance().writeLog("Parameters: "+parameterNames(request.parameters));
    
    // A fresh mainListener replaces the one the caller attached. It reads the same fields as the
    // old one, so the swap does not change which listener or parser handles the response.
    if(!ownListener) {
      createMainListener();
      request.listener = mainListener;
    }
    Application.getInstance().writeLog("===========EXECUTING="+request.url+"============");
    // From HONEYCOMB on, AsyncTask.execute runs tasks one after another, so requests go to
    // THREAD_POOL_EXECUTOR and can run side by side, for example an error report next to the
    // request that follows it.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    else
      request.execute();
  }
  
  /**
   * Turning it off also disables hideProgress, so switching it off while the dialog is up leaves
   * that dialog showing.
   */
  public void setDisplayProgress(boolean display) {
    this.displayProgress = display;
  }
  
  /**
   * With display on, the cast throws ClassCastException if activity is a BaseActivity other than
   * MainActivity.
   */
  private void showProgress() {
    Application.getInstance().writeLog("showProgress");    
    if(displayProgress && activity!=null)
      ((MainActivity) activity).showProgressDialog();
  }
  
  private void hideProgress() {
    Application.getInstance().writeLog("hideProgress");
    if(displayProgress && activity!=null)
      ((MainActivity) activity).hideProgressDialog();
  }
  
  /**
   * Keeps the part of each pair before the first '=' and joins them with a comma and space:
   * "requestId=3&uid=abc&id=42" gives "requestId, uid, id". A pair with no '=' is kept whole, and
   * an empty string gives an empty result.
   */
  private String parameterNames(String parameters) {
    StringBuilder builder = new StringBuilder();
    for(String pair : parameters.split("&")) {
      int index = pair.indexOf('=');
      if(builder.length()>0)
        builder.append(", ");
      builder.append(index>=0 ? pair.substring(0, index) : pair);
    }
    return builder.toString();
  }
  
  /**
   * Form-style UTF-8 encoding: "a b&c" becomes "a+b%26c", so a value cannot break the & and =
   * structure of the parameters. An empty string is returned unchanged; str must not be null,
   * because isEmpty is called on it.
   */
  private String encodeString(String str) {
    if(!str.isEmpty()) {
      try {
        str = URLEncoder.encode(str, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return str;
  }
  
  /**
   * Maps the Data object of Initialize, Register and Login into one InitializeResponse. Every getX
   * call is a required key: a missing Token, ProductCategories, Ask, Provinces, Customer or count
   * throws JSONException, which onSuccess treats as a parse failure, so the caller gets no
   * callback. Only the two addresses and PhoneNumber may be left out.
   */
  private InitializeResponse createInitializeResponse(JSONObject data) throws Exception {
    InitializeResponse response = new InitializeResponse();
    response.setToken(data.getString("Token"));
    response.setShoppingCartCount(data.getInt("TotalCartRecord"));
    JSONArray categories = data.getJSONArray("ProductCategories");
    // Each category needs an int ID and Count and string Name and IconUrl; they are passed to
    // addProductCategory in array order.
    for(int i=0; i<categories.length(); i++) {
      JSONObject category = categories.getJSONObject(i);
      int id = category.getInt("ID");
      String name = category.getString("Name");
      String iconUrl = category.getString("IconUrl");
      int count = category.getInt("Count");
      response.addProductCategory(id, name, iconUrl, count);
    }
    JSONArray asks = data.getJSONArray("Ask");
    ArrayList<AskData> askDatas = new ArrayList<AskData>();
    // Each Ask entry needs an int Id and a string ClassName; the list keeps server order and may
    // be empty.
    for(int i=0; i<asks.length(); i++) {
      JSONObject ask = asks.getJSONObject(i);
      AskData askData = new AskData();
      askData.setId(ask.getInt("Id"));
      askData.setClassName(ask.getString("ClassName"));
      askDatas.add(askData);
    }
    response.setAsks(askDatas);

    // Customer address
    if(!data.isNull("BillingAddress"))
      response.setBillingAddress(readCustomerAddress(data.getJSONObject("BillingAddress")));
    // Either address is skipped when missing or JSON null. When present but malformed,
    // readCustomerAddress returns null and that null is stored.
    if(!data.isNull("ShippingAddress"))
      response.setShippingAddress(readCustomerAddress(data.getJSONObject("ShippingAddress")));
    // Province
    ArrayList<AddressData> provinceArray = new ArrayList<AddressData>();
    JSONArray provinces = data.getJSONArray("Provinces");
    // Provinces is required; each entry needs Id, Name and Code, the same shape loadProvince reads
    // from DataArray.
    for(int i=0; i<provinces.length(); i++) {
      AddressData address = new AddressData();
      JSONObject province = provinces.getJSONObject(i);
      address.setId(province.getInt("Id"));
      address.setName(province.getString("Name"));
      address.setCode(province.getString("Code"));
      provinceArray.add(address);
    }
    response.setProvince(provinceArray);
    
    // User Preference
    JSONObject customerData = data.getJSONObject("Customer");
    // The preference is filled from the Customer object. AgeRange, IncomeRange, FamilyMember,
    // Status and Gender must be ints and FacebookBind a boolean, otherwise the whole response
    // fails to parse.
    UserPreference userpref = new UserPreference();
    userpref.setFirstName(customerData.getString("FirstName"));
    userpref.setLastName(customerData.getString("LastName"));
    userpref.setAgeRange(customerData.getInt("AgeRange"));
    userpref.setIncomeRange(customerData.getInt("IncomeRange"));
    userpref.setFamilyMember(customerData.getInt("FamilyMember"));
    userpref.setStatus(customerData.getInt("Status"));
    userpref.setGender(customerData.getInt("Gender"));
    userpref.setEmail(customerData.getString("Email"));
    userpref.setPicture(customerData.getString("ProfilePicture"));
    userpref.setFacebookBind(customerData.getBoolean("FacebookBind"));
    
    Log.d("DevApp", "ProfilePicture" + customerData.getString("ProfilePicture"));
    // has() rather than isNull(): the key may be left out entirely, and only its presence is
    // tested here.
    if(customerData.has("PhoneNumber"))
      userpref.setPhone(customerData.getString("PhoneNumber"));
    
    // CustomerCategories is a required array of ints; an empty array gives an empty list, not
    // null.
    JSONArray customerCategoryArray = data.getJSONArray("CustomerCategories");
    ArrayList<Integer> categoryArray = new ArrayList<Integer>();
    for(int i=0; i<customerCategoryArray.length(); i++)
      categoryArray.add(customerCategoryArray.getInt(i));
    userpref.setCategories(categoryArray);
    
    response.setPreference(userpref);
    
    // The six counts and StartUpParameters are all required keys of Data, not of Customer.
    response.setMomBoyCount(data.getInt("MomBoyCount"));
    response.setMomGirlCount(data.getInt("MomGirlCount"));
    response.setAgeRange1Count(data.getInt("AgeRange1Count"));
    response.setAgeRange2Count(data.getInt("AgeRange2Count"));
    response.setAgeRange3Count(data.getInt("AgeRange3Count"));
    response.setAgeRange4Count(data.getInt("AgeRange4Count"));
    response.setStartUpParameters(data.getString("StartUpParameters"));
    
    // NewsLink is required here, and each entry needs Link, ExposeToken, PushId, Height and Width.
    JSONArray jsonArray = data.getJSONArray("NewsLink");
    ArrayList<SPMNewsData> newsDataArray = new ArrayList<SPMNewsData>();
    for(int i=0; i<jsonArray.length(); i++) {
      JSONObject jsonObject = jsonArray.getJSONObject(i);
      SPMNewsData newsData = new SPMNewsData();
      newsData.setLink(jsonObject.getString("Link"));
      newsData.setExposeToken(jsonObject.getBoolean("ExposeToken"));
      newsData.setPushId(jsonObject.getInt("PushId"));
      // Height and Width pass through BigDecimal.valueOf and toPlainString before
      // Float.parseFloat: a Height of 180.5 becomes "180.5" and then 180.5f, and 1.0E7 becomes
      // "10000000" before parsing.
      String height = BigDecimal.valueOf(jsonObject.getDouble("Height")).toPlainString();
      String width = BigDecimal.valueOf(jsonObject.getDouble("Width")).toPlainString();
      newsData.setHeight(Float.parseFloat(height));
      newsData.setWidth(Float.parseFloat(width));
      newsDataArray.add(newsData);
    }
    
    response.setNewsLink(newsDataArray);
    
    return response;
  }
  
  /**
   * Both a null argument and the text "null" are stored as an empty string, so UID is never null
   * after this call; updateUID relies on that to run its WiFi lookup once at most.
   */
  public void setUID(String UID) {
    if(UID==null||UID.equals("null"))
      UID = "";
    this.UID = UID;
  }
  
  public String getUID() {
    return UID;
  }
  
  /**
   * Fills UID from the WiFi connection's MAC address the first time a request is sent. A null or
   * "null" MAC becomes empty, and because setUID then stores a non-null value, the lookup is not
   * repeated even when it found nothing.
   */
  private void updateUID() {
    if(UID==null) {
      WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      String macAddress = wifiInfo.getMacAddress();
      if(macAddress==null || macAddress.equals("null"))
        macAddress = "";
      setUID(macAddress);
    }
  }
  
  /**
   * Sends os=2 with the given version and gcm values; Data is mapped by createInitializeResponse
   * into an InitializeResponse.
   */
  public void initialize(String version, String gcm, OnWebServiceResponse listener) {
    Application.getInstance().writeLog("Call Initialize");
    currentRequest = new HttpInterface();
    currentRequest.url = "Initialize.ashx";
    currentRequest.parameters = "os=2&version="+version+"&gcmId="+gcm;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return createInitializeResponse(data);
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Returns null instead of throwing when any required field is missing or of the wrong type, so
   * callers store a null address rather than failing the whole response. Building, Number, Moo,
   * Road and Soi are required strings; Province, District and SubDistrict are required ints.
   */
  private CustomerAddress readCustomerAddress(JSONObject data) {
    try {
      CustomerAddress address = new CustomerAddress();
      address.setBuilding(data.getString("Building"));
      address.setNumber(data.getString("Number"));
      address.setProvince(data.getInt("Province"));
      address.setDistrict(data.getInt("District"));
      address.setSubDistrict(data.getInt("SubDistrict"));
      address.setMoo(data.getString("Moo"));
      address.setRoad(data.getString("Road"));
      address.setSoi(data.getString("Soi"));

        if(!data.isNull("ReceiverName")) {
          address.setReceiverName(data.getString("ReceiverName"));
        }
        if(!data.isNull("PhoneNumber")) {
          address.setReceiverPhoneNumber(data.getString("PhoneNumber"));
        }
        // PostCode and the three text names default to an empty string on null, while ReceiverName
        // and PhoneNumber are simply not set, so those two keep whatever CustomerAddress starts
        // with.
        if(!data.isNull("PostCode"))
          address.setPostCode(data.getString("PostCode"));
        else
          address.setPostCode("");
        
        if(!data.isNull("ProvinceText"))
          address.setProvinceText(data.getString("ProvinceText"));
        else
          address.setProvinceText("");
        
        if(!data.isNull("DistrictText"))
          address.setDistrictText(data.getString("DistrictText"));
        else
          address.setDistrictText("");
        
        if(!data.isNull("SubDistrictText"))
          address.setSubDistrictText(data.getString("SubDistrictText"));
        else
          address.setSubDistrictText("");
        
      return address;
    } catch(Exception e) {
      
      Application.getInstance().writeLog("Exception: "+e.getClass().getName()+" while reading customer address");
    }
    return null;
  }
  /**
   * Register new <b>Customer</b> with your specific <i>email</i> and <i>password</i>.
   * @param email
   * @param password
   * @param firstName
   * @param lastName
   * @param dob
   * @param listener - Response Listener
   */
  public void register(String email, String password, String firstName, String lastName, 
      String dob, OnWebServiceResponse listener) {
    // Every free-text value is URL-encoded; dob is sent as given and its format is left to the
    // caller.
    currentRequest = new HttpInterface();
    currentRequest.url = "Register.ashx";
    currentRequest.parameters = "email="+encodeString(email)+"&password="+encodeString(password)+
        "&dob="+encodeString(dob)+"&firstName="+encodeString(firstName)+"&lastName="+encodeString(lastName);
    currentRequest.listener = mainListener;
    currentListener = listener;
    // The parser is the same as for Initialize and Login, so a successful registration must return
    // the full initialize Data shape or the caller gets no callback.
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return createInitializeResponse(data);
      }
    };
    execute(currentRequest);
  }
  
  /**
   * The parser ignores Data's content and returns an empty CompleteRegisterResponse; when Data is
   * null the listener receives null instead.
   */
  public void completeRegister(String registerCode, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "CompleteRegister.ashx";
    currentRequest.parameters = "RegCode="+registerCode;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) {
        return new CompleteRegisterResponse();
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Email and password are URL-encoded; the response is parsed like Initialize into an
   * InitializeResponse.
   */
  public void login(String email, String password, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "Login.ashx";
    currentRequest.parameters = "email="+encodeString(email)+"&password="+encodeString(password);
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return createInitializeResponse(data);
      }
    };
    execute(currentRequest);
  }

  /**
   * Sends no own parameters. Billing, shipping and invoice addresses are each optional, so any of
   * them may be left unset or null in the response.
   */
  public void loadCustomerAddress(OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadCustomerAddress.ashx";
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        CustomerAddressResponse response = new CustomerAddressResponse();
        if(!data.isNull("BillingAddress"))
          response.setBillingAddress(readCustomerAddress(data.getJSONObject("BillingAddress")));
        if(!data.isNull("ShippingAddress"))
          response.setShippingAddress(readCustomerAddress(data.getJSONObject("ShippingAddress")));
        if(!data.isNull("InvoiceAddress"))
          response.setInvoiceAddress(readCustomerAddress(data.getJSONObject("InvoiceAddress")));
        
        return response;
      }
    };
    execute(currentRequest);
  }

  /**
   * Sends only the product id. TotalCartItem and TotalSpecialItem are required ints; Discount is
   * read as a string into BigDecimal and becomes ZERO when null, so the response discount is never
   * null.
   */
  public void addCart(int productID, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "AddCart.ashx";
    currentRequest.parameters = "id="+productID;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        AddCartResponse response = new AddCartResponse();
        response.setShoppingCartCount(data.getInt("TotalCartItem"));
        response.setSpecialCartCount(data.getInt("TotalSpecialItem"));
        if(!data.isNull("Discount"))
          response.setDiscount(new BigDecimal(data.getString("Discount")));
        else
          response.setDiscount(BigDecimal.ZERO);
        
        return response;
      }
    };
    execute(currentRequest);
  }
  /**
   * Adds amount, subscription and promotion option and a fixed mode=1; the response is read the
   * same way as in the one-argument overload.
   */
  public void addCart(int productID, int amount, int subscription, 
      int promotionOption, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "AddCart.ashx";
    currentRequest.parameters = 
        "id="+productID+
        "&amount="+amount+
        "&subscription="+subscription+
        "&promotionOption="+promotionOption+
        "&mode=1";
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        AddCartResponse response = new AddCartResponse();
        response.setShoppingCartCount(data.getInt("TotalCartItem"));
        response.setSpecialCartCount(data.getInt("TotalSpecialItem"));
        if(!data.isNull("Discount"))
          response.setDiscount(new BigDecimal(data.getString("Discount")));
        else
          response.setDiscount(BigDecimal.ZERO);
        
        return response;
      }
    };
    execute(currentRequest);
  }
  /**
   * Returns null when PaymentPlan is missing or JSON null, since isNull is true for both;
   * otherwise Period, Percent, InterestType and Text are all required.
   */
  public SPMInstallmentPlan loadPaymenyPlan(JSONObject data) throws JSONException {
    if(data.isNull("PaymentPlan"))
      return null;
    JSONObject jsonObject = data.getJSONObject("PaymentPlan");
    SPMInstallmentPlan plan = new SPMInstallmentPlan();
    plan.setPeriod(jsonObject.getInt("Period"));
    plan.setPercent(jsonObject.getInt("Percent"));
    plan.setInterestType(jsonObject.getString("InterestType"));
    plan.setText(jsonObject.getString("Text"));
    return plan;
  }
  /**
   * Updates one cart line by its cart id. The response needs TotalCartItem; a null Discount
   * becomes ZERO, and no shipping fee or payment plan is read.
   */
  public void updateShoppingCart(int cartID, int amount, int subscription, 
      int promotionOption, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "UpdateShoppingCart.ashx";
    currentRequest.parameters ="cartId="+cartID+
        "&amount="+amount+
        "&subscription="+subscription+
        "&promotionOption="+promotionOption;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        AddCartResponse response = new AddCartResponse();
        response.setShoppingCartCount(data.getInt("TotalCartItem"));
        if(!data.isNull("Discount"))
          response.setDiscount(new BigDecimal(data.getString("Discount")));
        else
          response.setDiscount(BigDecimal.ZERO);
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Updates by product id and reads more than the cart-id overload: an optional ShippingFee, the
   * optional payment plan and a required Promotions array.
   */
  public void updateShoppingCart(int productID, int amount, final OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "UpdateShoppingCart.ashx";
    currentRequest.parameters ="productId="+productID+"&amount="+amount;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        AddCartResponse response = new AddCartResponse();
        response.setShoppingCartCount(data.getInt("TotalCartItem"));
        if(!data.isNull("Discount"))
          response.setDiscount(new BigDecimal(data.getString("Discount")));
        else
          response.setDiscount(BigDecimal.ZERO);
        if(!data.isNull("ShippingFee"))
          response.setShippingFee(new BigDecimal(data.getString("ShippingFee")));
        response.setPaymentPlan(loadPaymentPlan(data));
        JSONArray promotionArray = data.getJSONArray("Promotions");
        response.setPromotions(new HashMap<Integer, SPMCartPromotion>());
        for(int i=0; i<promotionArray.length(); i++) {
          JSONObject jsonObject = (JSONObject) promotionArray.get(i);
          SPMCartPromotion cartPromotion = new SPMCartPromotion();
          cartPromotion.setCartId(jsonObject.getInt("CartId"));
          cartPromotion.setProductId(jsonObject.getInt("ProductId"));
          cartPromotion.setDiscount(new BigDecimal(jsonObject.getString("Discount")));
          cartPromotion.setPromotionText(jsonObject.getString("PromotionText"));
          // Promotions are keyed by ProductId, so two entries for the same product keep only the
          // later one.
          response.getPromotions().put(cartPromotion.getProductId(), cartPromotion);
        }
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Removes a product by sending amount=0. Unlike the update calls, ShippingFee is required here
   * and must be a numeric string for BigDecimal.
   */
  public void deleteShoppingCart(int productID, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "DeleteShoppingCart.ashx";
    currentRequest.parameters ="productId="+productID+"&amount=0";
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        AddCartResponse response = new AddCartResponse();
        response.setShoppingCartCount(data.getInt("TotalCartItem"));
        response.setShippingFee(new BigDecimal(data.getString("ShippingFee")));
        if(!data.isNull("Discount"))
          response.setDiscount(new BigDecimal(data.getString("Discount")));
        else
          response.setDiscount(BigDecimal.ZERO);
        response.setPaymentPlan(loadPaymentPlan(data));
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Deletes by cart id. ShippingFee is required, and no payment plan is read in this variant.
   */
  public void deleteShoppingCartByCartId(int cartId, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "DeleteShoppingCart.ashx";
    currentRequest.parameters ="cartId="+cartId;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        AddCartResponse response = new AddCartResponse();
        response.setShoppingCartCount(data.getInt("TotalCartItem"));
        response.setShippingFee(new BigDecimal(data.getString("ShippingFee")));
        if(!data.isNull("Discount"))
          response.setDiscount(new BigDecimal(data.getString("Discount")));
        else
          response.setDiscount(BigDecimal.ZERO);
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * load product cart  
   * @throws JSONException 
   */
  public ShoppingCartItem readCartItem(JSONObject data) throws JSONException {
    // Reads one line of NormalCart or CustomProducts. Price and Discount are numeric strings for
    // BigDecimal, while ShippingCost is read as an int, so any fractional part of it is lost.
    // CartSubscription, PromotionOptions and Deal are optional; the rest are required.
    ShoppingCartItem cartItem = new ShoppingCartItem();
    cartItem.setProductId(data.getInt("ID"));
    cartItem.setProductName(data.getString("Name"));
    cartItem.setProductTitle(data.getString("Title"));
    cartItem.setProductDetail(data.getString("Detail"));
    cartItem.setBaseUnitText(data.getString("BaseUnitText"));
    cartItem.setProductPrice(new BigDecimal(data.getString("Price")));
    cartItem.setAmount(data.getInt("Amount"));
    if(!data.isNull("CartSubscription"))
      cartItem.setSubscription(data.getInt("CartSubscription"));
    cartItem.setProductDisplayPrice(data.getString("DisplayPrice"));
    cartItem.setShippingFee(new BigDecimal(data.getInt("ShippingCost")));
    cartItem.setShoppingCartId(data.getInt("CartID"));
    cartItem.setDiscount(new BigDecimal(data.getString("Discount")));
    cartItem.setDiscountText(data.getString("DiscountText"));
    JSONArray pictureArray = data.getJSONArray("Pictures");
    // Only the first picture is kept, and an empty Pictures array throws JSONException, failing
    // the whole cart parse.
    cartItem.setPictureUrl(pictureArray.getString(0));
    if(!data.isNull("PromotionOptions")) {
      JSONArray promotions = data.getJSONArray("PromotionOptions");
      // Only the first promotion option is read, even when the server sends several; an empty
      // array leaves the option unset.
      if(promotions.length()>0) {
        JSONObject promotion = promotions.getJSONObject(0);
        PromotionOption option = new PromotionOption();
        option.setId(promotion.getInt("Id"));
        option.setDiscount(promotion.getInt("Discount"));
        option.setDiscountType(promotion.getString("DiscountType"));
        option.setKey(promotion.getInt("Key"));
        option.setPriority(promotion.getInt("Priority"));
        if(!promotion.isNull("Amount"))
          option.setAmount(promotion.getInt("Amount"));
        if(!promotion.isNull("Subscription"))
          option.setSubscription(promotion.getInt("Subscription"));
        option.setText(promotion.getString("Text"));
        cartItem.setPromotionOption(option);
      }
    }
    // A deal line carries its Deal, which the checkout reads to tell a single deal item cart.
    if(!data.isNull("Deal"))
      cartItem.setDeal(readDeal(data.getJSONObject("Deal")));
    return cartItem;
  }

  /** The countdown and tier fields of a Deal object. */
  private DealOfTheWeek readDeal(JSONObject jsonDealDetail) throws JSONException {
    // All five fields are required ints; DealEnd is the seconds count stored as seconds until end.
    // The Picture field is read by loadProductData only.
    DealOfTheWeek dealOfTheWeek = new DealOfTheWeek();
    dealOfTheWeek.setSecondUntilEnd(jsonDealDetail.getInt("DealEnd"));
    dealOfTheWeek.setNextTierRequire(jsonDealDetail.getInt("NextTierRequire"));
    dealOfTheWeek.setDealPrice(jsonDealDetail.getInt("DealPrice"));
    dealOfTheWeek.setNextPrice(jsonDealDetail.getInt("NextPrice"));
    dealOfTheWeek.setTotalBuy(jsonDealDetail.getInt("TotalBuy"));
    return dealOfTheWeek;
  }
  
  /**
   * Sends cart=0 with mode, coupon, cart id and amount, and reads the full cart state back. The
   * coupon value goes into the parameters as given.
   */
  public void loadManageShoppingCart(final String mode, String coupon, int cartId, int amount, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "ManageShoppingCart.ashx";
    currentRequest.parameters = "cart=0"
        +"&mode="+mode
        +"&coupon="+coupon
        +"&cartid="+cartId
        +"&amount="+amount
        ;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        ShoppingCartResponse response = new ShoppingCartResponse();
        
        // NormalCart is required; CustomProducts, when present, is appended to the same list after
        // the normal lines, so callers see normal items first.
        JSONArray normalCart = data.getJSONArray("NormalCart");
        for(int i=0; i<normalCart.length(); i++) {
          JSONObject shoppingCartItem = normalCart.getJSONObject(i);
          ShoppingCartItem cartItem = readCartItem(shoppingCartItem);
          response.addShoppingCartItem(cartItem);
        }
        
        if(!data.isNull("CustomProducts")) {
          JSONArray customProducts = data.getJSONArray("CustomProducts");
          for(int i=0; i<customProducts.length(); i++) {
            JSONObject shoppingCartItem = customProducts.getJSONObject(i);
            ShoppingCartItem cartItem = readCartItem(shoppingCartItem);
            response.addShoppingCartItem(cartItem);
          }
        }
        
        // SpecialCart lines are built here rather than through readCartItem: subscription comes
        // from Subscription instead of CartSubscription, and cart id, discount and promotion are
        // not read. Deal is optional as in readCartItem.
        JSONArray cartArray = data.getJSONArray("SpecialCart");
        ArrayList<ShoppingCartItem> cartItems = new ArrayList<ShoppingCartItem>();
        response.setSpecialCartItems(cartItems);
        for(int i=0; i<cartArray.length(); i++) {
          JSONObject cartItem = cartArray.getJSONObject(i);
          ShoppingCartItem item = new ShoppingCartItem();
          item.setProductId(cartItem.getInt("ID"));
          item.setProductName(cartItem.getString("Name"));
          item.setProductTitle(cartItem.getString("Title"));
          item.setProductDetail(cartItem.getString("Detail"));
          item.setProductPrice(new BigDecimal(cartItem.getString("Price")));
          item.setAmount(cartItem.getInt("Amount"));
          if(!cartItem.isNull("Subscription"))
            item.setSubscription(cartItem.getInt("Subscription"));
          item.setProductDisplayPrice(cartItem.getString("DisplayPrice"));
          item.setBaseUnitText(cartItem.getString("BaseUnitText"));
          JSONArray pictureArray = cartItem.getJSONArray("Pictures");
          item.setPictureUrl(pictureArray.getString(0));
          item.setShippingFee(new BigDecimal(cartItem.getInt("ShippingCost")));
          if(!cartItem.isNull("Deal")) {
            JSONObject jsonDealDetail = cartItem.getJSONObject("Deal");
            if(jsonDealDetail!=null) {
              DealOfTheWeek dealOfTheWeek = readDeal(jsonDealDetail);
              item.setDeal(dealOfTheWeek);
            }
          }
          cartItems.add(item);
        }
        
        // Each total starts at ZERO and is overwritten only when the key is present, so these
        // getters never return null; the key InitalPrice is read exactly as spelled.
        response.setPrice(BigDecimal.ZERO);
        if(!data.isNull("InitalPrice"))
          response.setPrice(new BigDecimal(data.getString("InitalPrice")));
        response.setDiscount(BigDecimal.ZERO);
        if(!data.isNull("Discount"))
          response.setDiscount(new BigDecimal(data.getString("Discount")));
        response.setBillingDiscount(BigDecimal.ZERO);
        if(!data.isNull("BillingDiscount"))
          response.setBillingDiscount(new BigDecimal(data.getString("BillingDiscount")));
        if(!data.isNull("BillingDiscountText"))
          response.setBillingDiscountText(data.getString("BillingDiscountText"));
        response.setTotalPrice(BigDecimal.ZERO);
        if(!data.isNull("TotalPrice"))
          response.setTotalPrice(new BigDecimal(data.getString("TotalPrice")));
        response.setTotalDiscount(BigDecimal.ZERO);
        if(!data.isNull("TotalDiscount"))
          response.setTotalDiscount(new BigDecimal(data.getString("TotalDiscount")));
        // ShippingCost, its text and title, and the three amount counts have no default and stay
        // unset when null.
        if(!data.isNull("ShippingCost"))
          response.setShippingCost(new BigDecimal(data.getString("ShippingCost")));
        if(!data.isNull("ShippingCostText"))
          response.setShippingCostText(data.getString("ShippingCostText"));
        
        if(!data.isNull("ShippingCostTitle"))
          response.setShippingCostTitle(data.getString("ShippingCostTitle"));
        if(!data.isNull("NormalCartTotalAmount"))
          response.setNormalCartTotalAmount(data.getInt("NormalCartTotalAmount"));
        if(!data.isNull("CustomCartTotalAmount"))
          response.setCustomCartTotalAmount(data.getInt("CustomCartTotalAmount"));
        if(!data.isNull("TotalAmount"))
          response.setTotalAmount(data.getInt("TotalAmount"));
        
        // The coupon block is optional, but when present Code, Text and CanApplyCart are all
        // required.
        if(!data.isNull("Coupon")) {
          CouponData couponData = new CouponData();
          JSONObject jsonCouponData = data.getJSONObject("Coupon");
          couponData.setCode(jsonCouponData.getString("Code"));
          couponData.setText(jsonCouponData.getString("Text"));
          couponData.setCanApplyCart(jsonCouponData.getBoolean("CanApplyCart"));
          response.setCoupon(couponData);
        }
        
        response.setPaymentPlan(loadPaymentPlan(data));
        
        // CustomerPoint is required here, and only TotalPoint is read, unlike loadRedeem which
        // reads all five point fields.
        CustomerPointData customerPointData = new CustomerPointData();
        JSONObject jsonCustomerPointData = data.getJSONObject("CustomerPoint");
        customerPointData.setTotalPoint(jsonCustomerPointData.getInt("TotalPoint"));
        
        // Redeem history is required and wrapped with the point data into a RedeemResponse; redeem
        // items themselves are not read on this call.
        JSONArray jsonRedeemHistoryData = data.getJSONArray("Redeem");
        ArrayList<RedeemHistoryData> redeemHistoryDataList = new ArrayList<RedeemHistoryData>();
        for(int i=0; i<jsonRedeemHistoryData.length(); i++) {
          JSONObject eachJsonRedeemHistoryData = jsonRedeemHistoryData.getJSONObject(i);
          RedeemHistoryData redeemHistoryData = new RedeemHistoryData();
          redeemHistoryData.setId(eachJsonRedeemHistoryData.getInt("Id"));
          redeemHistoryData.setRedeemDate(eachJsonRedeemHistoryData.getString("RedeemDate"));
          redeemHistoryData.setName(eachJsonRedeemHistoryData.getString("Name"));
          redeemHistoryData.setPoint(eachJsonRedeemHistoryData.getInt("Point"));
          redeemHistoryData.setPicture(eachJsonRedeemHistoryData.getString("Picture"));
          redeemHistoryData.setAmount(eachJsonRedeemHistoryData.getInt("Amount"));
          redeemHistoryDataList.add(redeemHistoryData);
        }
        RedeemResponse redeemResponse = new RedeemResponse();
        redeemResponse.setCustomerPoint(customerPointData);
        redeemResponse.setHistory(redeemHistoryDataList);
        response.setRedeem(redeemResponse);
        
        // CouponList is optional and copied as strings in server order.
        if(!data.isNull("CouponList")) {
          JSONArray arr = data.getJSONArray("CouponList");
          String[] couponList = new String[arr.length()];
          for(int i=0; i<arr.length(); i++)
            couponList[i] = arr.getString(i);
          response.setCouponList(couponList);
        }
        
        return response;
      }
    };
    execute(currentRequest);
  }

  /**
   * Load redeem's data
   */
  public void loadRedeem(OnWebServiceResponse listener) {
    // Sends no own parameters. CustomerPoint, Redeems and History are all required; each point
    // field must be present, including TemporaryPoint.
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadRedeem.ashx";
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        RedeemResponse response = new RedeemResponse();
        
        CustomerPointData customerPointData = new CustomerPointData();
        JSONObject jsonCustomerPointData = data.getJSONObject("CustomerPoint");
        customerPointData.setTotalPoint(jsonCustomerPointData.getInt("TotalPoint"));
        customerPointData.setExpireMonthText(jsonCustomerPointData.getString("ExpireMonthText"));
        customerPointData.setExpireYear(jsonCustomerPointData.getInt("ExpireYear"));
        customerPointData.setExpirePoint(jsonCustomerPointData.getInt("ExpirePoint"));
        customerPointData.setTemporaryPoint(jsonCustomerPointData.getInt("TemporaryPoint"));
        
        // Each redeem item needs Id, Name, Point, Picture, Detail and ConditionText.
        JSONArray jsonRedeemData = data.getJSONArray("Redeems");
        ArrayList<RedeemData> redeemDataList = new ArrayList<RedeemData>();
        for(int i=0; i<jsonRedeemData.length(); i++) {
          JSONObject eachJsonRedeemData = jsonRedeemData.getJSONObject(i);
          RedeemData redeemData = new RedeemData();
          redeemData.setId(eachJsonRedeemData.getInt("Id"));
          redeemData.setName(eachJsonRedeemData.getString("Name"));
          redeemData.setPoint(eachJsonRedeemData.getInt("Point"));
          redeemData.setPicture(eachJsonRedeemData.getString("Picture"));
          redeemData.setDetail(eachJsonRedeemData.getString("Detail"));
          redeemData.setConditionText(eachJsonRedeemData.getString("ConditionText"));
          redeemDataList.add(redeemData);
        }
        
        // History entries share the shape read by loadManageShoppingCart and updateRedeemPoint.
        JSONArray jsonRedeemHistoryData = data.getJSONArray("History");
        ArrayList<RedeemHistoryData> redeemHistoryDataList = new ArrayList<RedeemHistoryData>();
        for(int i=0; i<jsonRedeemHistoryData.length(); i++) {
          JSONObject eachJsonRedeemHistoryData = jsonRedeemHistoryData.getJSONObject(i);
          RedeemHistoryData redeemHistoryData = new RedeemHistoryData();
          redeemHistoryData.setId(eachJsonRedeemHistoryData.getInt("Id"));
          redeemHistoryData.setRedeemDate(eachJsonRedeemHistoryData.getString("RedeemDate"));
          redeemHistoryData.setName(eachJsonRedeemHistoryData.getString("Name"));
          redeemHistoryData.setPoint(eachJsonRedeemHistoryData.getInt("Point"));
          redeemHistoryData.setPicture(eachJsonRedeemHistoryData.getString("Picture"));
          redeemHistoryData.setAmount(eachJsonRedeemHistoryData.getInt("Amount"));
          redeemHistoryDataList.add(redeemHistoryData);
        }
        
        response.setCustomerPoint(customerPointData);
        response.setRedeems(redeemDataList);
        response.setHistory(redeemHistoryDataList);
        
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Spends points on redeem item id for the given amount. The int RedeemStatus is passed through
   * unchanged, and the refreshed point balance and history come back in the same response.
   */
  public void updateRedeemPoint(int id, int amount, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "UseRedeemPoint.ashx";
    currentRequest.parameters = "id="+id+"&amount="+amount;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        UseRedeemResponse response = new UseRedeemResponse();
        CustomerPointData customerPointData = new CustomerPointData();
        
        int redeemStatus = data.getInt("RedeemStatus");
        JSONObject jsonCustomerPointData = data.getJSONObject("CustomerPoint");
        customerPointData.setTotalPoint(jsonCustomerPointData.getInt("TotalPoint"));
        customerPointData.setExpireMonthText(jsonCustomerPointData.getString("ExpireMonthText"));
        customerPointData.setExpireYear(jsonCustomerPointData.getInt("ExpireYear"));
        customerPointData.setExpirePoint(jsonCustomerPointData.getInt("ExpirePoint"));
        customerPointData.setTemporaryPoint(jsonCustomerPointData.getInt("TemporaryPoint"));
        
        JSONArray jsonRedeemHistoryData = data.getJSONArray("History");
        ArrayList<RedeemHistoryData> redeemHistoryDataList = new ArrayList<RedeemHistoryData>();
        for(int i=0; i<jsonRedeemHistoryData.length(); i++) {
          JSONObject eachJsonRedeemHistoryData = jsonRedeemHistoryData.getJSONObject(i);
          RedeemHistoryData redeemHistoryData = new RedeemHistoryData();
          redeemHistoryData.setId(eachJsonRedeemHistoryData.getInt("Id"));
          redeemHistoryData.setRedeemDate(eachJsonRedeemHistoryData.getString("RedeemDate"));
          redeemHistoryData.setName(eachJsonRedeemHistoryData.getString("Name"));
          redeemHistoryData.setPoint(eachJsonRedeemHistoryData.getInt("Point"));
          redeemHistoryData.setPicture(eachJsonRedeemHistoryData.getString("Picture"));
          redeemHistoryData.setAmount(eachJsonRedeemHistoryData.getInt("Amount"));
          redeemHistoryDataList.add(redeemHistoryData);
        }
        
        response.setHistory(redeemHistoryDataList);
        response.setCustomerPoint(customerPointData);
        
        // Redeem status code.
        response.setRedeemStatus(redeemStatus);
        
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * useCode
   */
  public void useCode(String code, OnWebServiceResponse listener) {
    // The code is URL-encoded. The response's Text is kept as the message along with the updated
    // point data; all point fields are required.
    currentRequest = new HttpInterface();
    currentRequest.url = "UseCode.ashx";
    currentRequest.parameters = "code="+encodeString(code);
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        UseCodeResponse response = new UseCodeResponse();
        String message = data.getString("Text");
        CustomerPointData customerPointData = new CustomerPointData();

        JSONObject jsonCustomerPointData = data.getJSONObject("CustomerPoint");
        customerPointData.setTotalPoint(jsonCustomerPointData.getInt("TotalPoint"));
        customerPointData.setExpireMonthText(jsonCustomerPointData.getString("ExpireMonthText"));
        customerPointData.setExpireYear(jsonCustomerPointData.getInt("ExpireYear"));
        customerPointData.setExpirePoint(jsonCustomerPointData.getInt("ExpirePoint"));
        customerPointData.setTemporaryPoint(jsonCustomerPointData.getInt("TemporaryPoint"));
        
        response.setMessage(message);
        response.setCustomerPoint(customerPointData);
        
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Reads a full product for the detail screen. DisplayPrice and Price are numeric strings for
   * BigDecimal, and the size, warranty, remark and weight fields are strings. Options and
   * Available are optional; AmountOptions, SubscriptionOptions, PromotionOptions and BaseUnitText
   * are required.
   */
  public Product readProduct(JSONObject data) throws Exception {
    Product product = new Product();
    product.setId(data.getInt("ID"));
    product.setName(data.getString("Name"));
    product.setTitle(data.getString("Title"));
    product.setDescription(data.getString("Detail"));
    product.setWish(data.getBoolean("Wish"));
    String displayPrice = data.getString("DisplayPrice");
    String price = data.getString("Price");
    JSONArray pictureArray = data.getJSONArray("Pictures");
    product.setDisplayPrice(new BigDecimal(displayPrice));
    product.setPrice(new BigDecimal(price));
    product.setDepth(data.getString("Depth"));
    product.setWidth(data.getString("Width"));
    product.setHeight(data.getString("Height"));
    product.setWarranty(data.getString("Warranty"));
    product.setRemark(data.getString("Remark"));
    product.setWeight(data.getString("Weight"));
    product.setUnitSize(data.getString("UnitSize"));
    String[] pictures = new String[pictureArray.length()];
    for(int j=0; j<pictures.length; j++) {
      pictures[j] = pictureArray.getString(j);
    }
    product.setPictures(pictures);
    
    // Options nest recursively through loadProductOption.
    if(!data.isNull("Options"))
      product.setOptions(loadProductOption(data.getJSONArray("Options")));
    
    // When Available is missing or null the product keeps its default availability.
    if(!data.isNull("Available"))
      product.setAvailable(data.getBoolean("Available"));

    // Both option arrays are required and copied in server order; an empty array gives a
    // zero-length int array.
    JSONArray amountOptions = data.getJSONArray("AmountOptions");
    JSONArray subscriptionOptions = data.getJSONArray("SubscriptionOptions");
    int[] amount = new int[amountOptions.length()];
    for(int j=0; j<amountOptions.length(); j++) {
      amount[j] = amountOptions.getInt(j);
    }
    int[] subscription = new int[subscriptionOptions.length()];
    for(int j=0; j<subscriptionOptions.length(); j++) {
      subscription[j] = subscriptionOptions.getInt(j);
    }
    
    product.setAmountOptions(amount);
    product.setSubscriptOptions(subscription);

    // Unlike readCartItem, every promotion option is kept. Amount and Subscription inside an
    // option are optional.
    JSONArray promotionOptions = data.getJSONArray("PromotionOptions");
    ArrayList<PromotionOption> options = new ArrayList<PromotionOption>();
    for(int j=0; j<promotionOptions.length(); j++) {
      JSONObject promotion = promotionOptions.getJSONObject(j);
      PromotionOption option = new PromotionOption();
      option.setId(promotion.getInt("Id"));
      option.setDiscount(promotion.getInt("Discount"));
      option.setDiscountType(promotion.getString("DiscountType"));
      option.setKey(promotion.getInt("Key"));
      option.setPriority(promotion.getInt("Priority"));
      if(!promotion.isNull("Amount"))
        option.setAmount(promotion.getInt("Amount"));
      if(!promotion.isNull("Subscription"))
        option.setSubscription(promotion.getInt("Subscription"));
      option.setText(promotion.getString("Text"));
      options.add(option);
    }
    product.setPromotionOptions(options);
    
    if(!data.isNull("SubscriptionUnitText"))
      product.setSubscriptionUnitText(data.getString("SubscriptionUnitText"));
    // The key SubsciptionUnit is read exactly as spelled; a missing key leaves the unit unset.
    if(!data.isNull("SubsciptionUnit"))
      product.setSubscriptionUnit(data.getInt("SubsciptionUnit"));
    product.setBaseUnitText(data.getString("BaseUnitText"));

    return product;
  }

  /**
   * Load product
   */
  public void loadProduct(int productId, OnWebServiceResponse listener) {
    // Data is the product object itself and is read by readProduct.
    currentRequest = new HttpInterface();
    currentRequest.url = "ProductDetail.ashx";
    currentRequest.parameters = "id="+productId;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        ProductResponse response = new ProductResponse();
        response.setProduct(readProduct(data));
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Builds a tree one level per call. For Options [{Text "Red", ProductID 5, Options [{Text "S",
   * ProductID 6}]}] it returns one option holding one child, and that child gets an empty list
   * rather than null, so callers can walk the tree without null checks.
   */
  private ArrayList<ProductOption> loadProductOption(JSONArray options) throws Exception {
    ArrayList<ProductOption> optionArray = new ArrayList<ProductOption>();
    for(int i=0; i<options.length(); i++) {
      JSONObject option = options.getJSONObject(i);
      ProductOption productOption = new ProductOption();
      productOption.setText(option.getString("Text"));
      productOption.setProductId(option.getInt("ProductID"));
      if(!option.isNull("Options")) {
        productOption.setOptions(loadProductOption(option.getJSONArray("Options")));
      } else {
        productOption.setOptions(new ArrayList<ProductOption>());
      }
      
      optionArray.add(productOption);
    }
    return optionArray;
  }
  
  /**
   * A categoryID of 0 leaves out the category parameter, while special is always sent. keyword
   * "red shoes", category 0, special 1 gives "keyword=red+shoes&special=1".
   */
  public void searchProducts(String keyword, int categoryID, int special, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "SearchProduct.ashx";
    currentRequest.parameters = "keyword="+encodeString(keyword);
    if(categoryID!=0)
      currentRequest.parameters +="&category="+categoryID;
    currentRequest.parameters += "&special="+special;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        SearchProductResponse response = new SearchProductResponse();
        JSONArray productsArray = data.getJSONArray("DataArray");
        ArrayList<Product> products = new ArrayList<Product>();
        for(int i=0; i<productsArray.length(); i++) {
          JSONObject productData = productsArray.getJSONObject(i);
          // Search results fill a smaller product than readProduct(). There are no sizes, options
          // or promotions, but BrandID, Status and Famous are read.
          Product product = new Product();
          product.setId(productData.getInt("ID"));
          product.setName(productData.getString("Name"));
          product.setDescription(productData.getString("Detail"));
          product.setDisplayPrice(new BigDecimal(productData.getString("DisplayPrice")));
          product.setPrice(new BigDecimal(productData.getString("Price")));
          product.setBrand(productData.getInt("BrandID"));
          product.setTitle(productData.getString("Title"));
          product.setStatus(productData.getInt("Status"));
          
          // Pictures
          JSONArray picturesObject = productData.getJSONArray("Pictures");
          String[] pictures = new String[picturesObject.length()];
          for(int j=0; j<pictures.length; j++) {
            pictures[j] = picturesObject.getString(j);
          }
          product.setPictures(pictures);
          
          // Deal is optional; when present it is read by readDeal.
          if(!productData.isNull("Deal")) {
            JSONObject jsonDealDetail = productData.getJSONObject("Deal");
            if(jsonDealDetail!=null) {
              DealOfTheWeek dealOfTheWeek = readDeal(jsonDealDetail);
              product.setDeal(dealOfTheWeek);
            }
          }
          
          // Famous, AmountOptions and SubscriptionOptions are required for every search result.
          product.setFamous(productData.getBoolean("Famous"));
          // read other fields
          JSONArray amountOptions = productData.getJSONArray("AmountOptions");
          JSONArray subscriptionOptions = productData.getJSONArray("SubscriptionOptions");
          int[] amount = new int[amountOptions.length()];
          for(int j=0; j<amountOptions.length(); j++) {
            amount[j] = amountOptions.getInt(j);
          }
          int[] subscription = new int[subscriptionOptions.length()];
          for(int j=0; j<subscriptionOptions.length(); j++) {
            subscription[j] = subscriptionOptions.getInt(j);
          }
          
          product.setAmountOptions(amount);
          product.setSubscriptOptions(subscription);
          products.add(product);
        }
        response.setProducts(products);
        return response;
      }
    };
    execute(currentRequest);
  }
  

  /**
   * update user preference
   */
  public void updateUserPreference(UserPreference userPreference, boolean notChooseCategory, OnWebServiceResponse listener) {
    // The parameters come from the preference object's toParameters; skipCategory=yes is appended
    // when notChooseCategory is true. The parser returns an empty UpdateUserPreferenceResponse.
    currentRequest = new HttpInterface();
    currentRequest.url = "UpdatePreference.ashx";
    currentRequest.parameters = userPreference.toParameters();
    if(notChooseCategory)
      currentRequest.parameters += "&skipCategory=yes";
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return new UpdateUserPreferenceResponse();
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Load home data
   */
  public void loadHomeData(OnWebServiceResponse listener) {
    // Reads everything the home screen shows in one response. Most keys are required, so one
    // missing list fails the whole parse and the caller gets no callback; DealBanners, each coupon
    // hint and a shelf item's Name are the optional parts.
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadHomeData.ashx";
    currentRequest.parameters = "";
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        HomeDataResponse response = new HomeDataResponse();
        response.setTotalCartItem(data.getInt("TotalCartItem"));
        response.setTotalCartRecord(data.getInt("TotalCartRecord"));
        
        // Read Shelf
        JSONArray shelfArray = data.getJSONArray("Shelves");
        // Each entry of Shelves is an object whose Shelf array becomes one list in the response,
        // so the response keeps the server's grouping of items into shelves.
        for(int i=0; i<shelfArray.length(); i++) {
          ArrayList<ShelfItem> shelfItemsArray = new ArrayList<ShelfItem>();
          JSONObject jsonShelf = shelfArray.getJSONObject(i);
          
          JSONArray itemArray = jsonShelf.getJSONArray("Shelf");
          for(int j=0; j<itemArray.length(); j++) {
            ShelfItem shelfItem = new ShelfItem();
            JSONObject jsonItem = itemArray.getJSONObject(j);
            shelfItem.setActionType(jsonItem.getInt("Action"));
            int id = jsonItem.getInt("ID");
            shelfItem.setId(id);
            
            String price = jsonItem.getString("Price");
            String displayPrice = jsonItem.getString("DisplayPrice");
            shelfItem.setPrice(new BigDecimal(price));
            shelfItem.setDisplayPrice(new BigDecimal(displayPrice));
            
            // Name is optional; Action, ID, Price, DisplayPrice and IconUrl are required for every
            // shelf item.
            if(!jsonItem.isNull("Name"))
              shelfItem.setName(jsonItem.getString("Name"));
            shelfItem.setIconUrl(jsonItem.getString("IconUrl"));
            shelfItemsArray.add(shelfItem);
          }
          
          // add shelf item
          response.addShelf(shelfItemsArray);
        }
        
        // Banners is a required object wrapping its items in a Shelf array; each banner carries
        // Parameters, which shelf items do not read.
        JSONObject jsonBanner = data.getJSONObject("Banners");
        JSONArray bannerArray = jsonBanner.getJSONArray("Shelf");
        for(int i=0; i<bannerArray.length(); i++) {
          JSONObject banner = bannerArray.getJSONObject(i);
          ShelfItem shelfItem = new ShelfItem();
          shelfItem.setId(banner.getInt("ID"));
          shelfItem.setActionType(banner.getInt("Action"));
          shelfItem.setIconUrl(banner.getString("IconUrl"));
          shelfItem.setParameters(banner.getString("Parameters"));
          response.addBanner(shelfItem);
          Application.getInstance().writeLog("add banner from web service: "+i);
        }
        
        // DealBanners is tested with has(); its items also carry SecondsUntilEnd, stored through
        // setEndDate.
        if(data.has("DealBanners")) {
          JSONObject jsonDealBanner = data.getJSONObject("DealBanners");
          JSONArray dealBannerArray = jsonDealBanner.getJSONArray("Shelf");
          for(int i=0; i<dealBannerArray.length(); i++) {
            JSONObject dealBanner = dealBannerArray.getJSONObject(i);
            ShelfItem shelfItem = new ShelfItem();
            shelfItem.setId(dealBanner.getInt("ID"));
            shelfItem.setActionType(dealBanner.getInt("Action"));
            shelfItem.setIconUrl(dealBanner.getString("IconUrl"));
            shelfItem.setParameters(dealBanner.getString("Parameters"));
            shelfItem.setEndDate(dealBanner.getInt("SecondsUntilEnd"));
            response.addDealBanner(shelfItem);
          }
          
        }

        // Load Deal Of The Week
        ArrayList<Product> productArray = response.getDeals();
        // loadProductData appends to the list returned by each getter, here and for the four
        // product lists below; every one of those arrays is required.
        JSONArray jsonDeals = data.getJSONArray("DealOfTheWeek");
        loadProductData(productArray, jsonDeals);
        
        // Load Always Famous
        productArray = response.getFamous();
        JSONArray jsonFamous = data.getJSONArray("AlwaysFamous");
        loadProductData(productArray, jsonFamous);
        
        // Load New Products
        productArray = response.getNews();
        JSONArray jsonNews = data.getJSONArray("NewProducts");
        loadProductData(productArray, jsonNews);
        
        // Load Product No Subscription
        productArray = response.getProductNoSub();
        JSONArray jsonProductsNoSub = data.getJSONArray("ProductNoSubscription");
        loadProductData(productArray, jsonProductsNoSub);
        
        // Load Product With Subscription
        productArray = response.getProductWithSub();
        JSONArray jsonProductWithSub = data.getJSONArray("ProductWithSubscription");
        loadProductData(productArray, jsonProductWithSub);
        
        // Each hint is null when its key is missing or JSON null.
        CouponHint dealCoupon = loadCouponHint(data, "DealCoupon");
        response.setDealCoupon(dealCoupon);
        
        CouponHint famousCoupon = loadCouponHint(data, "FamousCoupon");
        response.setFamousCoupon(famousCoupon);
        
        CouponHint newsCoupon = loadCouponHint(data, "NewCoupon");
        response.setNewsCoupon(newsCoupon);

        // These six counts are required ints.
        response.setDealBuyCount(data.getInt("TotalDealBuy"));
        response.setFamousBuyCount(data.getInt("TotalFamousBuy"));
        response.setNewsMaxDiscount(data.getInt("NewMaxDiscount"));
        response.setDealOfTheWeekCount(data.getInt("DealOfTheWeekCount"));
        response.setAlwaysFamousCount(data.getInt("AlwaysFamousCount"));
        response.setNewCount(data.getInt("NewProductCount"));
        
        // CustomerPoint is read without TemporaryPoint here, unlike loadRedeem.
        JSONObject jsonCustomerPointData = data.getJSONObject("CustomerPoint");
        CustomerPointData customerPointData = new CustomerPointData();
        customerPointData.setTotalPoint(jsonCustomerPointData.getInt("TotalPoint"));
        customerPointData.setExpireMonthText(jsonCustomerPointData.getString("ExpireMonthText"));
        customerPointData.setExpireYear(jsonCustomerPointData.getInt("ExpireYear"));
        customerPointData.setExpirePoint(jsonCustomerPointData.getInt("ExpirePoint"));
        response.setCustomerPoint(customerPointData);
        
        // ProductInCategory is an array of arrays; each inner array becomes one product list,
        // added in order.
        JSONArray jsonCates = data.getJSONArray("ProductInCategory");
        for(int i=0; i<jsonCates.length(); i++) {
          ArrayList<Product> cateProducts = new ArrayList<Product>();
          JSONArray jsonCate = jsonCates.getJSONArray(i);
          loadProductData(cateProducts, jsonCate);
          response.addCates(cateProducts);
        }
        
        // ProfilePicture, TraceabilityUrl and DeliveryUrl are required strings.
        response.setProfilePicture(data.getString("ProfilePicture"));
        response.setTraceabilityUrl(data.getString("TraceabilityUrl"));
        response.setDeliveryUrl(data.getString("DeliveryUrl"));
        
        // load Link
        JSONArray jsonArray = data.getJSONArray("NewsLink");
        // Same NewsLink reading as in createInitializeResponse, including the BigDecimal round
        // trip for Height and Width.
        ArrayList<SPMNewsData> newsDataArray = new ArrayList<SPMNewsData>();
        for(int i=0; i<jsonArray.length(); i++) {
          JSONObject jsonObject = jsonArray.getJSONObject(i);
          SPMNewsData newsData = new SPMNewsData();
          newsData.setLink(jsonObject.getString("Link"));
          newsData.setExposeToken(jsonObject.getBoolean("ExposeToken"));
          newsData.setPushId(jsonObject.getInt("PushId"));
          String height = BigDecimal.valueOf(jsonObject.getDouble("Height")).toPlainString();
          String width = BigDecimal.valueOf(jsonObject.getDouble("Width")).toPlainString();
          newsData.setHeight(Float.parseFloat(height));
          newsData.setWidth(Float.parseFloat(width));
          newsDataArray.add(newsData);
        }
        
        response.setNewsLinks(newsDataArray);
        
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Returns null when the named key is missing or JSON null; when present, CouponCode, Discount
   * and PriceCondition are all required.
   */
  private CouponHint loadCouponHint(JSONObject data, String name) throws JSONException {
    CouponHint coupon;
    if(data.isNull(name))
      coupon = null;
    else {
      JSONObject jsonCoupon = data.getJSONObject(name);
      coupon = new CouponHint();
      coupon.setCode(jsonCoupon.getString("CouponCode"));
      coupon.setDiscount(jsonCoupon.getInt("Discount"));
      coupon.setPriceCondition(jsonCoupon.getInt("PriceCondition"));
    }
    return coupon;
  }
  
  /**
   * Appends one Product per entry to productArray and returns nothing. ID, Pictures, Name, Title,
   * Detail, DisplayPrice, Price, Famous and BaseUnitText are required; the two option arrays and
   * Deal are optional.
   */
  private void loadProductData(ArrayList<Product> productArray, JSONArray jsonArray) throws Exception {
    for(int i=0; i<jsonArray.length(); i++) {
      JSONObject jsonProduct = jsonArray.getJSONObject(i);
      Product product = new Product();
      // The product is added before its fields are read, so a failing entry leaves a partly filled
      // product in the list; the exception still aborts the whole parse, and the caller gets no
      // callback.
      productArray.add(product);
      product.setId(jsonProduct.getInt("ID"));

      // Read Pictures
      JSONArray pictureArray = jsonProduct.getJSONArray("Pictures");
      String[] pictures = new String[pictureArray.length()];
      for(int j=0; j<pictures.length; j++) {
        pictures[j] = pictureArray.getString(j);
      }
      product.setPictures(pictures);
      product.setName(jsonProduct.getString("Name"));
      product.setTitle(jsonProduct.getString("Title"));
      product.setDescription(jsonProduct.getString("Detail"));
      String displayPrice = jsonProduct.getString("DisplayPrice");
      String price = jsonProduct.getString("Price");
      product.setFamous(jsonProduct.getBoolean("Famous"));
      product.setBaseUnitText(jsonProduct.getString("BaseUnitText"));
      product.setDisplayPrice(new BigDecimal(displayPrice));
      product.setPrice(new BigDecimal(price));
      
      // Missing or null option arrays leave the product's options unset instead of an empty array.
      if(!jsonProduct.isNull("AmountOptions")) {
        JSONArray amountOptions = jsonProduct.getJSONArray("AmountOptions");
        int[] amount = new int[amountOptions.length()];
        for(int j=0; j<amountOptions.length(); j++) {
          amount[j] = amountOptions.getInt(j);
        }
        product.setAmountOptions(amount);
      }
      if(!jsonProduct.isNull("SubscriptionOptions")) {
        JSONArray subscriptionOptions = jsonProduct.getJSONArray("SubscriptionOptions");
        int[] subscription = new int[subscriptionOptions.length()];
        for(int j=0; j<subscriptionOptions.length(); j++) {
          subscription[j] = subscriptionOptions.getInt(j);
        }
        product.setSubscriptOptions(subscription);
      }
      
      // Deal data here also needs a Picture, which readDeal itself does not read.
      if(!jsonProduct.isNull("Deal")) {
        JSONObject jsonDealDetail = jsonProduct.getJSONObject("Deal");
        if(jsonDealDetail!=null) {
          DealOfTheWeek dealOfTheWeek = readDeal(jsonDealDetail);
          dealOfTheWeek.setPicture(jsonDealDetail.getString("Picture"));
          product.setDeal(dealOfTheWeek);
        }
      }
    }
  }
  
  /**
   * load province data
   */
  public void loadProvince(OnWebServiceResponse listener) {
    // The listener receives a bare ArrayList of AddressData rather than a response wrapper; each
    // entry needs Id, Name and Code.
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadProvince.ashx";
    currentRequest.parameters = "";
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        ArrayList<AddressData> provinceArray = new ArrayList<AddressData>();
        JSONArray provinces = data.getJSONArray("DataArray");
        for(int i=0; i<provinces.length(); i++) {
          AddressData province = new AddressData();
          JSONObject provinceData = provinces.getJSONObject(i);
          province.setId(provinceData.getInt("Id"));
          province.setName(provinceData.getString("Name"));
          province.setCode(provinceData.getString("Code"));
          provinceArray.add(province);
        }
        return provinceArray;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Same shape as loadProvince, filtered by the province id.
   */
  public void loadDistrict(int provinceId, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadDistrict.ashx";
    currentRequest.parameters = "id="+provinceId;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        ArrayList<AddressData> districtArray = new ArrayList<AddressData>();
        JSONArray districts = data.getJSONArray("DataArray");
        for(int i=0; i<districts.length(); i++) {
          AddressData district = new AddressData();
          JSONObject districtData = districts.getJSONObject(i);
          district.setId(districtData.getInt("Id"));
          district.setName(districtData.getString("Name"));
          district.setCode(districtData.getString("Code"));
          districtArray.add(district);
        }
        return districtArray;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Entries are SubDistrictData objects inside an ArrayList of AddressData, so the caller casts to
   * read the post code.
   */
  public void loadSubDistrict(int districtId, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadSubdistrict.ashx";
    currentRequest.parameters = "id="+districtId;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        ArrayList<AddressData> subDistrictArray = new ArrayList<AddressData>();
        JSONArray subDistricts = data.getJSONArray("DataArray");
        for(int i=0; i<subDistricts.length(); i++) {
          SubDistrictData subDistrict = new SubDistrictData();
          JSONObject subDistrictData = subDistricts.getJSONObject(i);
          subDistrict.setId(subDistrictData.getInt("Id"));
          subDistrict.setName(subDistrictData.getString("Name"));
          subDistrict.setCode(subDistrictData.getString("Code"));
          // A null PostCode is stored as 0.
          if(!subDistrictData.isNull("PostCode"))
            subDistrict.setPostCode(subDistrictData.getInt("PostCode"));
          else
            subDistrict.setPostCode(0);
          subDistrictArray.add(subDistrict);
        }
        return subDistrictArray;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Posts the exception's text and stack trace to ClientException.ashx. The report is not stored
   * as currentRequest, so retry() still re-sends the failed request, and its own listener only
   * logs, so a report that fails is not reported again.
   */
  public void reportError(Exception e, OnWebServiceResponse listener) {
    // The exception's toString and full stack trace are both URL-encoded into the body. The
    // request goes through execute(), so it also carries requestId, uid, token, device-screen and
    // channel.
    HttpInterface request = new HttpInterface();
    request.url = Application.URL_REPORT_EXCEPTION;
    request.parameters = "exception="+encodeString(e.toString())+"&stack="+encodeString(Log.getStackTraceString(e));
    request.listener = new HttpListener() {
      @Override
      public void onError(Exception error) {
        Application.getInstance().writeLog("Error report failed: "+error.getClass().getName());
      }

      @Override
      public void onSuccess(String str) {
        Application.getInstance().writeLog("Error report sent: "+str);
      }
    };
    execute(request);
  }

  /**
   * The address fields come from customerAddress.toString(), followed by type and addtype. The
   * parser returns null, so the listener receives null as the object even when Data is present.
   */
  public void updateCustomerAddress(int type, int addressCate, CustomerAddress customerAddress, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "UpdateCustomerAddress.ashx";
    currentRequest.parameters = customerAddress.toString()+"&type="+type+"&addtype="+addressCate;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return null;
      }
    };
    execute(currentRequest);
  }
  public void shoppingCartConfirm(OnWebServiceResponse listener) {
  }

  /**
   * Sends the push id as push and the value as action; the parser returns null, so only the status
   * reaches the listener.
   */
  public void updatePushStatus(long pushId, int pushValue, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "UpdatePushStatus.ashx";
    currentRequest.parameters = "push="+pushId+"&action="+pushValue;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return null;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Sends only the product id, leaving the server to decide the new wish state; the parser returns
   * null.
   */
  public void updateWishListItem(int productID, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "UpdateWishList.ashx";
    currentRequest.parameters = "id="+productID;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return null;
      }
    };
    execute(currentRequest);
  }

  /**
   * Each wish item needs ID, Name, Title, Detail, Price and at least one picture; only the first
   * picture is kept.
   */
  public void loadWishList(OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadWishList.ashx";
    currentRequest.parameters = "";
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        WishListResponse response = new WishListResponse();
        JSONArray cartArray = data.getJSONArray("WishList");
        for(int i=0; i<cartArray.length(); i++) {
          JSONObject cartItem = cartArray.getJSONObject(i);
          ShoppingCartItem item = new ShoppingCartItem();
          item.setProductId(cartItem.getInt("ID"));
          item.setProductName(cartItem.getString("Name"));
          item.setProductTitle(cartItem.getString("Title"));
          item.setProductDetail(cartItem.getString("Detail"));
          item.setProductPrice(new BigDecimal(cartItem.getString("Price")));
          item.setPictureUrl(cartItem.getJSONArray("Pictures").getString(0));
          response.addShoppingCartItem(item);
        }
        return response;
      }
    };
    execute(currentRequest);
  }

  /**
   * Id is read as a long. ShippingAddress is required but goes through readCustomerAddress, so a
   * malformed address is stored as null instead of failing the list.
   */
  public void loadOrderList(OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadOrderList.ashx";
    currentRequest.parameters = "";
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        OrderHistoryResponse response = new OrderHistoryResponse();
        ArrayList<OrderData> orderArray = new ArrayList<OrderData>();
        JSONArray jsonOrders = data.getJSONArray("DataArray");
        for(int i=0; i<jsonOrders.length(); i++) {
          JSONObject jsonEachOrder = jsonOrders.getJSONObject(i);
          OrderData order = new OrderData();
          order.setId(jsonEachOrder.getLong("Id"));
          order.setSoCode(jsonEachOrder.getString("SOCode"));
          order.setOrderDate(jsonEachOrder.getString("OrderDate"));
          order.setAmount(jsonEachOrder.getInt("Amount"));
          order.setPrice(new BigDecimal(jsonEachOrder.getString("Price")));
          order.setShippingFee(new BigDecimal(jsonEachOrder.getString("ShippingFee")));
          order.setStatus(jsonEachOrder.getInt("Status"));
          order.setStatusText(jsonEachOrder.getString("StatusText"));
          order.setStatusColor(jsonEachOrder.getInt("StatusColor"));
          order.setAddress(readCustomerAddress(jsonEachOrder.getJSONObject("ShippingAddress")));
          orderArray.add(order);
        }
        response.setOrders(orderArray);
        return response;
      }
    };
    execute(currentRequest);
  }
  /**
   * Order fields are read like one entry of loadOrderList, with an Items array added.
   */
  public void loadOrderDetail(long orderId, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadOrder.ashx";
    currentRequest.parameters = "id="+orderId;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        OrderDetailResponse response = new OrderDetailResponse();
        OrderData order = new OrderData();
        order.setId(data.getLong("Id"));
        order.setSoCode(data.getString("SOCode"));
        order.setOrderDate(data.getString("OrderDate"));
        order.setAmount(data.getInt("Amount"));
        order.setPrice(new BigDecimal(data.getString("Price")));
        order.setStatus(data.getInt("Status"));
        order.setStatusText(data.getString("StatusText"));
        order.setStatusColor(data.getInt("StatusColor"));
        order.setShippingFee(new BigDecimal(data.getString("ShippingFee")));
        order.setAddress(readCustomerAddress(data.getJSONObject("ShippingAddress")));
        
        JSONArray items = data.getJSONArray("Items");
        ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
        for(int i=0; i<items.length(); i++) {
          JSONObject item = items.getJSONObject(i);
          JSONObject productItem = item.getJSONObject("Product");
          OrderItem orderItem = new OrderItem();
          orderItem.setId(productItem.getInt("ID"));
          orderItem.setName(productItem.getString("Name"));
          orderItem.setTitle(productItem.getString("Title"));
          orderItem.setDescription(productItem.getString("Detail"));
          String displayPrice = productItem.getString("DisplayPrice");
          // Price, Amount and Status come from the order item, while ID, texts, DisplayPrice and
          // Pictures come from the nested Product, so the item price can differ from the product's
          // display price.
          String price = item.getString("Price");
          JSONArray jsonPicture = productItem.getJSONArray("Pictures");
          orderItem.setDisplayPrice(new BigDecimal(displayPrice));
          orderItem.setPrice(new BigDecimal(price));
          orderItem.setAmount(item.getInt("Amount"));
          orderItem.setStatus(item.getInt("Status"));
          String[] pictures = new String[jsonPicture.length()];
          for(int j=0; j<pictures.length; j++) {
            pictures[j] = jsonPicture.getString(j);
          }
          orderItem.setPictures(pictures);
          orderItems.add(orderItem);
        }
        order.setItems(orderItems);
        response.setOrder(order);
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * confirmPrice uses toPlainString so the price is never sent in exponent form: new
   * BigDecimal("1.5E+3") is sent as 1500, not 1.5E+3. Coupon, agent channel and agent are
   * URL-encoded, and the push id comes from Application.
   */
  public void orderTransfer(BigDecimal totalPrice, String couponCode, int normalCart, String agentChannel, String agent, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "OrderTransfer.ashx";
    currentRequest.parameters = "confirmPrice="+totalPrice.toPlainString()+"&couponCode="+encodeString(couponCode)+"&specialProductId="+normalCart+"&push="+Application.getInstance().getPushId()+"&agentchannel="+encodeString(agentChannel)+"&agent="+encodeString(agent);
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        OrderResponse response = new OrderResponse();
        response.setOrderResults(new ArrayList<OrderResult>());
        // DataArray is tested with has(); without it the result list stays empty but still
        // non-null.
        if(data.has("DataArray")) {
          JSONArray orderResults = data.getJSONArray("DataArray");
          for(int i=0; i<orderResults.length(); i++) {
            JSONObject jsonOrderResult = orderResults.getJSONObject(i);
            OrderResult orderResult = new OrderResult();
            orderResult.setProductName(jsonOrderResult.getString("ProductName"));
            orderResult.setRemain(jsonOrderResult.getInt("Remain"));
            response.getOrderResults().add(orderResult);
          }
        }
        // PaymentUrl and SaveWord are required, so a response without them fails to parse.
        response.setOne23Url(data.getString("PaymentUrl"));
        response.setSaveWord(data.getString("SaveWord"));
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Order via COD
   */
  public void orderCOD(BigDecimal totalPrice, String couponCode, int normalCart, String one23, OnWebServiceResponse listener) {
    // Same order body as orderTransfer, with one23 in place of the agent fields; the response is
    // read the same way.
    currentRequest = new HttpInterface();
    currentRequest.url = "OrderCOD.ashx";
    currentRequest.parameters = "confirmPrice="+totalPrice.toPlainString()+"&couponCode="+encodeString(couponCode)+"&specialProductId="+normalCart+"&push="+Application.getInstance().getPushId()+"&one23="+one23;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        OrderResponse response = new OrderResponse();
        response.setOrderResults(new ArrayList<OrderResult>());
        if(data.has("DataArray")) {
          JSONArray orderResults = data.getJSONArray("DataArray");
          for(int i=0; i<orderResults.length(); i++) {
            JSONObject jsonOrderResult = orderResults.getJSONObject(i);
            OrderResult orderResult = new OrderResult();
            orderResult.setProductName(jsonOrderResult.getString("ProductName"));
            orderResult.setRemain(jsonOrderResult.getInt("Remain"));
            response.getOrderResults().add(orderResult);
          }
        }
        response.setOne23Url(data.getString("PaymentUrl"));
        response.setSaveWord(data.getString("SaveWord"));
        return response;
      }
    };
    execute(currentRequest);
  }
  
  
  /**
   * The transaction id is URL-encoded and the order id sent as a number. The parser returns null,
   * so the listener learns only the status.
   */
  public void confirmLINEPayment(String transactionId, long orderId, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "ConfirmLinePayment.ashx";
    currentRequest.parameters = "transactionId="+encodeString(transactionId)+"&OrderId="+orderId;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return null;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Pay to LINE
   */
  public void reserveLinePay(BigDecimal totalPrice, String couponCode, int normalCart, OnWebServiceResponse listener) {
    // Reads the optional DataArray like the other order calls. LineAppUri and OrderId are read
    // together and only when LineAppUri is present, so a response with neither leaves both unset.
    currentRequest = new HttpInterface();
    currentRequest.url = "ReserveLinePayment.ashx";
    currentRequest.parameters = "confirmPrice="+totalPrice.toPlainString()+"&couponCode="+encodeString(couponCode)+"&specialProductId="+normalCart+"&push="+Application.getInstance().getPushId();
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        OrderResponse response = new OrderResponse();
        response.setOrderResults(new ArrayList<OrderResult>());
        if(data.has("DataArray")) {
          JSONArray orderResults = data.getJSONArray("DataArray");
          for(int i=0; i<orderResults.length(); i++) {
            JSONObject jsonOrderResult = orderResults.getJSONObject(i);
            OrderResult orderResult = new OrderResult();
            orderResult.setProductName(jsonOrderResult.getString("ProductName"));
            orderResult.setRemain(jsonOrderResult.getInt("Remain"));
            response.getOrderResults().add(orderResult);
          }
        }
        
        if(data.has("LineAppUri")) {
          response.setLineAppUri(data.getString("LineAppUri"));
          response.setOrderId(data.getLong("OrderId"));
        }
        return response;
      }
    };
    execute(currentRequest);    
  }

  /**
   * Confirm 2C2P payment status
   */
  public void confirm2C2PPayment(long orderID, OnWebServiceResponse listener) {
    // parseListener is set to null, so the listener receives the status with null as its object.
    currentRequest = new HttpInterface();
    currentRequest.url = "Confirm2C2PPayment.ashx";
    currentRequest.parameters = "id="+orderID;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = null;
    execute(currentRequest);    
  }
  
  /**
   * The top-level OrderId is a long, while each payment's OrderId is read as a string. TotalPrice
   * is a double here, not a BigDecimal. Payments is optional; without it the reserve orders stay
   * unset.
   */
  public void reserveOrder(BigDecimal totalPrice, String couponCode, int normalCart, String ipp, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "ReserveOrder.ashx";
    currentRequest.parameters = "confirmPrice="+totalPrice.toPlainString()+"&couponCode="+encodeString(couponCode)+"&specialProductId="+normalCart+"&push="+Application.getInstance().getPushId()+"&ipp="+encodeString(ipp);
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        ReserveOrderResponse response = new ReserveOrderResponse();
        response.setOrderId(data.getLong("OrderId"));
        response.setOrderName(data.getString("OrderName"));
        response.setPaymentKey(data.getString("PaymentKey"));
        if(data.has("Payments")) {
          ArrayList<ReserveOrderData> orderArray = new ArrayList<ReserveOrderData>();
          JSONArray orders = data.getJSONArray("Payments");
          for(int i=0; i<orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            ReserveOrderData reserveOrder = new ReserveOrderData();
            reserveOrder.setOrderId(order.getString("OrderId"));
            reserveOrder.setPrice(order.getDouble("TotalPrice"));
            reserveOrder.setRecurringInterval(order.getInt("RecurringInterval"));
            reserveOrder.setRecurringCount(order.getInt("RecurringCount"));
            reserveOrder.setType(order.getInt("PaymentType"));
            reserveOrder.setChargeNextDate(order.getString("ChargeNextDate"));
            reserveOrder.setHashKey(order.getString("Hash"));
            // Each payment may carry its own payment plan, read by loadPaymentPlan from that
            // payment object.
            reserveOrder.setInstallmentPlan(loadPaymentPlan(order));
            orderArray.add(reserveOrder);
          }
          response.setReserveOrders(orderArray);
        }
        return response;
      }


    };
    execute(currentRequest);
  }
  
  /**
   * Returns null when PaymentPlan is missing or JSON null; otherwise all four fields are required.
   * The cart and order parsers in this class call this method.
   */
  public SPMInstallmentPlan loadPaymentPlan(JSONObject data) throws JSONException {
    SPMInstallmentPlan installmentPlan;
    if(!data.isNull("PaymentPlan")) {
      JSONObject jsonIPP = data.getJSONObject("PaymentPlan");
      installmentPlan = new SPMInstallmentPlan();
      installmentPlan.setPeriod(jsonIPP.getInt("Period"));
      installmentPlan.setPercent(jsonIPP.getInt("Percent"));
      installmentPlan.setInterestType(jsonIPP.getString("InterestType"));
      installmentPlan.setText(jsonIPP.getString("Text"));
    } else
      installmentPlan = null;
    return installmentPlan;
  }
  
  /**
   * The card token is URL-encoded like the coupon. Only DataArray is read, so no payment URL or
   * save word comes back from this call.
   */
  public void orderOmise(BigDecimal totalPrice, String couponCode, String omiseToken, int normalCart, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "OrderOmise.ashx";
    currentRequest.parameters = "confirmPrice="+totalPrice.toPlainString()+"&omiseToken="+encodeString(omiseToken)+"&couponCode="+encodeString(couponCode)+"&specialProductId="+normalCart+"&push="+Application.getInstance().getPushId();
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        OrderResponse response = new OrderResponse();
        response.setOrderResults(new ArrayList<OrderResult>());
        if(data.has("DataArray")) {
          JSONArray orderResults = data.getJSONArray("DataArray");
          for(int i=0; i<orderResults.length(); i++) {
            JSONObject jsonOrderResult = orderResults.getJSONObject(i);
            OrderResult orderResult = new OrderResult();
            orderResult.setProductName(jsonOrderResult.getString("ProductName"));
            orderResult.setRemain(jsonOrderResult.getInt("Remain"));
            response.getOrderResults().add(orderResult);
          }
        }
        return response;
      }
    };
    execute(currentRequest);
  }
  
  
  /**
   * load Coupon's data
   */
  public void loadCouponData(String couponCode, OnWebServiceResponse listener) {
    // IsCorrect, Text and Discount are all required; Discount must be a numeric string for
    // BigDecimal.
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadCouponData.ashx";
    currentRequest.parameters = "couponCode="+encodeString(couponCode);
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        CouponResponse response = new CouponResponse();
        response.setCorrect(data.getBoolean("IsCorrect"));
        response.setText(data.getString("Text"));
        response.setDiscount(new BigDecimal(data.getString("Discount")));
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * load Payment Options
   */
  public void loadPaymentOptions(int productId, OnWebServiceResponse listener) {
    // The six display flags are required ints and the six URLs required strings; the key
    // CreditCartUrl is read exactly as spelled.
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadPaymentOption.ashx";
    currentRequest.parameters = "productId="+productId;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        PaymentOptionResponse response = new PaymentOptionResponse();
        response.setCodDisplay(data.getInt("CODv2"));
        response.setCreditDisplay(data.getInt("CreditCardv2"));
        response.setDebitDisplay(data.getInt("Debit"));
        response.setGiftCardDisplay(data.getInt("GiftCard"));
        response.setLineDisplay(data.getInt("LinePay"));
        response.setTransferDisplay(data.getInt("BankTransfer"));
        response.setCreditUrl(data.getString("CreditCartUrl"));
        response.setCodUrl(data.getString("CODUrl"));
        response.setGiftUrl(data.getString("GiftCardUrl"));
        response.setDebitUrl(data.getString("DebitUrl"));
        response.setLineUrl(data.getString("LinePayUrl"));
        response.setTransferUrl(data.getString("BankTransferUrl"));
        
        // BankTransferUrlLevel2 is tested with has() and IPPInvalidText with isNull(), so the
        // second is skipped for an explicit null too.
        if(data.has("BankTransferUrlLevel2"))
        response.setTransferLevel2Url(data.getString("BankTransferUrlLevel2"));
        
        
        if(!data.isNull("IPPInvalidText"))
          response.setIppInvalidText(data.getString("IPPInvalidText"));
        
        // Each Agents entry holds a Channels object and an inner Agents array; every channel and
        // agent becomes a map with exactly the keys Key and Value.
        if(data.has("Agents")) {
          JSONArray jsonArray = data.getJSONArray("Agents");
          ArrayList<SPMAgentsData> agentsData = new ArrayList<SPMAgentsData>();
          for(int i=0; i<jsonArray.length(); i++) {
            SPMAgentsData spmAgentsData = new SPMAgentsData();
            JSONObject agentsChannel = jsonArray.getJSONObject(i);
            JSONObject channel = agentsChannel.getJSONObject("Channels");
            HashMap<String, String> agentChannel = new HashMap<String, String>();
            agentChannel.put("Key", channel.getString("Key"));
            agentChannel.put("Value", channel.getString("Value"));
            
            JSONArray agents = agentsChannel.getJSONArray("Agents");
            ArrayList<HashMap<String, String>> agentList = new ArrayList<HashMap<String,String>>();
            for(int j=0; j<agents.length(); j++) {
              JSONObject agent = agents.getJSONObject(j);
              HashMap<String, String> hashMap = new HashMap<String, String>();
              hashMap.put("Key", agent.getString("Key"));
              hashMap.put("Value", agent.getString("Value"));
              agentList.add(hashMap);
            }
            
            spmAgentsData.setChannel(agentChannel);
            spmAgentsData.setBanks(agentList);
            agentsData.add(spmAgentsData);
          }
          response.setAgentsData(agentsData);
        }

        return response;
      }
    };
    execute(currentRequest);
  }
  
  public void loadProfilePicture(OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadSubCategory.ashx";
    currentRequest.parameters = "";
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        // The listener receives Data's Text string as the object.
        return data.getString("Text");
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Products here carry the detail fields read by readProduct except option arrays, promotions and
   * base unit text; Wish and all size strings are required.
   */
  public void loadSubCategory(int categoryId, int gender, int ageRange, OnWebServiceResponse listener) {
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadSubCategory.ashx";
    currentRequest.parameters = "categoryId="+categoryId+"&ageRange="+ageRange+"&gender="+gender;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        ProductCategoryResponse response = new ProductCategoryResponse();
        JSONArray jsonArray = data.getJSONArray("Categories");
        ArrayList<ProductCategory> categories = new ArrayList<ProductCategory>();
        for(int i=0; i<jsonArray.length(); i++) {
          JSONObject category = jsonArray.getJSONObject(i);
          ProductCategory categoryData = new ProductCategory();
          categoryData.setId(category.getInt("ID"));
          categoryData.setName(category.getString("Name"));
          JSONArray products = category.getJSONArray("Products");
          ArrayList<Product> productList = new ArrayList<Product>();
          for(int j=0; j<products.length(); j++) {
            JSONObject product = products.getJSONObject(j);
            Product productData = new Product();
            productData.setId(product.getInt("ID"));
            productData.setName(product.getString("Name"));
            productData.setTitle(product.getString("Title"));
            productData.setDescription(product.getString("Detail"));
            productData.setWish(product.getBoolean("Wish"));

            String displayPrice = product.getString("DisplayPrice");
            String price = product.getString("Price");
            JSONArray pictureJSON = product.getJSONArray("Pictures");
            productData.setDisplayPrice(new BigDecimal(displayPrice));
            productData.setPrice(new BigDecimal(price));
            productData.setDepth(product.getString("Depth"));
            productData.setWidth(product.getString("Width"));
            productData.setHeight(product.getString("Height"));
            productData.setWarranty(product.getString("Warranty"));
            productData.setRemark(product.getString("Remark"));
            productData.setWeight(product.getString("Weight"));
            productData.setUnitSize(product.getString("UnitSize"));
            String[] pictures = new String[pictureJSON.length()];
            for(int k=0; k<pictures.length; k++) {
              pictures[k] = pictureJSON.getString(k);
            }
            productData.setPictures(pictures);
            
            if(!product.isNull("Options"))
              productData.setOptions(loadProductOption(product.getJSONArray("Options")));
            
            if(!product.isNull("Available"))
              productData.setAvailable(product.getBoolean("Available"));
            
            productList.add(productData);
          }
          categoryData.setProducts(productList);
          categories.add(categoryData);
        }
        response.setCategories(categories);
        return response;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * Uploads the file at the given path as a chunked binary stream.
   * @param path
   */
  public void postFile(final String path) {
    // Uploads outside the request pipeline: no requestId, uid, token or channel is added, no
    // progress is shown and no listener is told. The response body is only logged, and any
    // exception is logged by class name only.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          HttpClient client = new DefaultHttpClient();
          HttpPost post = new HttpPost(Application.getServerURL()+"Test.ashx");
          
          File file = new File(path);
          // A length of -1 with chunking on lets the file stream without its size being known
          // first.
          InputStreamEntity reqEntity = new InputStreamEntity(
              new FileInputStream(file), -1);
          reqEntity.setContentType("binary/octet-stream");
          reqEntity.setChunked(true);

          // Now we can set the entity
          post.setEntity(reqEntity);
          
          HttpResponse response = client.execute(post);
          InputStream is = response.getEntity().getContent();
          Scanner sc = new Scanner(is);
          StringBuilder builder = new StringBuilder();
          while(sc.hasNextLine())
            builder.append(sc.nextLine());
          is.close();
          Log.d("DevApp", builder.toString());
        } catch (Exception e) {
          Log.d("DevApp", e.getClass().getName());
        }
      }
    });
    t.start();
  }
  
  
  /**
   * Uploads the bitmap as a JPEG profile picture.
   */
  public void postFilev2(final Bitmap bitmap) {
    // Compresses the bitmap to JPEG at quality 100 in memory and posts it with the token from
    // Application in the query string. Like postFile, it runs on its own thread, bypasses
    // execute() and only logs the outcome.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Log.d("DevApp", "UpdateProfilePicture :o");
          HttpClient client = new DefaultHttpClient();
          HttpPost post = new HttpPost(Application.getServerURL()+"UpdateProfilePicture.ashx?token=" + Application.getInstance().getToken());

          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
          byte[] data = bos.toByteArray();
          ByteArrayInputStream bs = new ByteArrayInputStream(data);
          InputStreamEntity reqEntity = new InputStreamEntity(bs, -1);
          reqEntity.setContentType("binary/octet-stream");
          reqEntity.setChunked(true);
          
          post.setEntity(reqEntity);
          
          HttpResponse response = client.execute(post);
          InputStream is = response.getEntity().getContent();
          Scanner sc = new Scanner(is);
          StringBuilder builder = new StringBuilder();
          while(sc.hasNextLine())
            builder.append(sc.nextLine());
          is.close();
          Log.d("DevApp", builder.toString());
        } catch (Exception e) {
          Log.d("DevApp", ":3 " +e.getClass().getName());
          for(int i=0; i<e.getStackTrace().length; i++) {
            Log.d("DevApp", e.getStackTrace()[i].getMethodName()+"("+e.getStackTrace()[i].getLineNumber()+")");
          }
        }
      }
    });
    t.start();
  }

  
  /**
   * load article by id
   */
  public void loadArticle(int id, OnWebServiceResponse listener) {
    // Returns a bare ArrayList of ArticlesResponse; a missing or null DataArray gives an empty
    // list rather than null.
    currentRequest = new HttpInterface();
    currentRequest.url = "LoadArticle.ashx";
    currentRequest.parameters = "id="+id;
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        ArrayList<ArticlesResponse> articlesResponses = new ArrayList<ArticlesResponse>();
        if(!data.isNull("DataArray")) {
          JSONArray jsonArticles = data.getJSONArray("DataArray");
          for(int i=0; i<jsonArticles.length(); i++) {
            JSONObject jsonData = jsonArticles.getJSONObject(i);
            ArticlesResponse articlesResponse = new ArticlesResponse();
            articlesResponse.setArticleId(jsonData.getInt("Id"));
            articlesResponse.setLink(jsonData.getString("Link"));
            articlesResponse.setDetail(jsonData.getString("Detail"));
            articlesResponse.setTitle(jsonData.getString("Title"));
            articlesResponse.setPictureUrl(jsonData.getString("PictureUrl"));
            articlesResponses.add(articlesResponse);
          }
        }
        return articlesResponses;
      }
    };
    execute(currentRequest);
  }
  
  /**
   * loginWithFacebook<br>
   */
  public void loginWithFacebook(String accessToken, OnWebServiceResponse listener) {
    // The access token is URL-encoded like the other free-text values.
    currentRequest = new HttpInterface();
    currentRequest.url = "UpdateFacebook.ashx";
    currentRequest.parameters = "FacebookToken="+encodeString(accessToken);
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return new PaymentOptionResponse();
      }
    };
    execute(currentRequest);
  }
  
  /**
   * reset password<br>
   */
  public void resetPassword(String email, OnWebServiceResponse listener) {
    // The email is URL-encoded; the listener receives Data's Text string.
    currentRequest = new HttpInterface();
    currentRequest.url = "ResetPassword.ashx";
    currentRequest.parameters = "email="+encodeString(email);
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return data.getString("Text");
      }
    };
    execute(currentRequest);
  }
  
  
  /**
   * change password<br>
   */
  public void changePassword(String oldPassword, String newPassword, OnWebServiceResponse listener) {
    // Both passwords are URL-encoded; the listener receives Data's Text string.
    currentRequest = new HttpInterface();
    currentRequest.url = "ChangePassword.ashx";
    currentRequest.parameters = "oldPassword="+encodeString(oldPassword)+"&password="+encodeString(newPassword);
    currentRequest.listener = mainListener;
    currentListener = listener;
    parseListener = new OnParseData() {
      @Override
      public Object onParseData(JSONObject data) throws Exception {
        return data.getString("Text");
      }
    };
    execute(currentRequest);
  }
  
}
