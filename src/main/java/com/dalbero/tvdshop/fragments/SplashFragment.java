/*
 * Shows the launch screen, sizes the logo to the display and loads the app's start-up data before
 * moving on to the first real screen. onCreateView locks the navigation drawer closed. If Google
 * services are available, it waits for a cloud-messaging registration ID before calling
 * syncInitializeData; otherwise it calls it at once with an empty ID. syncInitializeData sends the
 * app version and ID to the web service's initialize call and applies the response to the
 * Application singleton. After whatever remains of the minimum display time, it sets up the drawer
 * and opens either the home screen or the ask screen.
 */
package com.dalbero.tvdshop.fragments;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalbero.library.BaseFragment;
import com.dalbero.library.googleservice.CloudMessage;
import com.dalbero.library.googleservice.CloudMessageListener;
import com.dalbero.library.googleservice.GoogleServiceUtility;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.MainActivity;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.fragments.ask.AskGenderFragmentV2;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.InitializeResponse;

public class SplashFragment extends BaseFragment {
    /**
     * Minimum time in milliseconds the splash stays on screen, counted from when the initialize
     * request is sent. setDuration only takes effect if it is called before the value is handed to
     * syncInitializeData.
     */
    private int duration = 2000;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getResources();
        // The drawer stays locked here; setupNavigationDrawer runs only after initialization
        // succeeds.
        Application.getInstance().setNavigationLock(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ViewGroup splash = (ViewGroup)inflater.inflate(R.layout.fragment_splash, container, false);

        // make adjust pic
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ImageView logo = splash.findViewById(R.id.pic_tvd_logo);
        // The logo width is 35% of the screen width, and the height keeps the 293:535 proportion.
        // For example, a 1080 px screen gives logoWidth = 378, ratio ≈ 1.290 and logoHeight = 690.
        int logoWidth =(int)( size.x * 0.35f );
        float ratio =   logoWidth/ 293f ;
        int logoHeight = (int) (535* ratio);
        logo.getLayoutParams().width = logoWidth;
        logo.getLayoutParams().height = logoHeight;

        // check google service for cloud message
        final MainActivity activity = (MainActivity)getActivity();
        boolean servicesAvailable = GoogleServiceUtility.isServiceAvailable(Application.getInstance().getActivity(), true);
        String appVersion = activity.getAppVersion();
        if (servicesAvailable) {
            final CloudMessage message = new CloudMessage(activity, activity.getSenderID(), activity.getVersionCode());
            message.loadRegisterID(new CloudMessageListener() {
                @Override
                public void onRegisterIdLoaded(String gcmRegisterId) {
                    // The activity and version are fetched again from the Application singleton
                    // when the callback fires, rather than taken from the enclosing method.
                    MainActivity activity = Application.getInstance().getActivity();
                    String appVersion = activity.getAppVersion();
                    syncInitializeData(SplashFragment.this, appVersion, gcmRegisterId, duration);
                }
            });
        } else {
            // Without Google services, initialization starts right away with an empty registration
            // ID.
            syncInitializeData(this, appVersion, "", duration);
        }

        return splash;
    }

    /**
     * Static, so the target fragment is passed in explicitly and used later to replace itself or
     * load home.
     */
    private static void syncInitializeData (final BaseFragment fragment, final String appVersion, final String gcmRegisterId, final int duration) {
        final long startTime = System.currentTimeMillis();
        Application.getInstance().getWebService().setDisplayProgress(true);
        Application.getInstance().getWebService().initialize(appVersion, gcmRegisterId, new OnWebServiceResponse() {
            @Override
            public void onResponse(WebServiceResponse response, Object data) {
                // Only a non-null response that reports failure shows the error alert, whose
                // button finishes the activity. A null response falls into the success branch and
                // casts data to InitializeResponse.
                if (response != null && response.isSuccess() == false){
                    Application.getInstance().alert("alert_error_data", "alert_button_ok" , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Application.getInstance().getActivity().finish();
                        }
                    });
                } else {

                    final InitializeResponse initializeResponse = (InitializeResponse) data;
                    Application.getInstance().applyInitialize(initializeResponse);
                    long elapse = System.currentTimeMillis() - startTime;
                    // For example, with duration 2000 and a response after 700 ms, the screen
                    // waits another 1300 ms. A response after 2500 ms gives -500, which is clamped
                    // to 0 so navigation is posted immediately.
                    long remainDuration = duration - elapse;
                    if (remainDuration < 0)
                        remainDuration = 0L;

                    Log.i("StartUpParameter", initializeResponse.getStartUpParameters());
                    // Server start-up parameters become the URL scheme only when the current
                    // scheme has no "channel" key and the parameters are non-empty, so an existing
                    // channel takes precedence.
                    if (!Application.getInstance().getUrlScheme().containsKey("channel") && initializeResponse.getStartUpParameters().length() != 0) {
                        Application.getInstance().setUrlScheme(Application.getInstance().onQuerySchemeUrl(initializeResponse.getStartUpParameters()));
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // runOnUiThread makes the drawer setup and fragment change run on the
                            // main thread.
                            Application.getInstance().getActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Application.getInstance().getActivity().setupNavigationDrawer();
                                        // Checked in order: a "channel" key opens home; otherwise
                                        // pending asks open AskGenderFragmentV2 with the server
                                        // preference and five weights of 20, without a back-stack
                                        // entry; otherwise home.
                                        if (Application.getInstance().getUrlScheme().containsKey("channel")) {
                                            Application.getInstance().loadHomeFragment(fragment);}
                                            else if(Application.getInstance().getAsks().size()>0){
                                                Application.getInstance().getWebService().setDisplayProgress(true);
                                                AskGenderFragmentV2 askFragment = AskGenderFragmentV2.newInstance(initializeResponse.getPreference(),new int[]{20,20,20,20,20});
                                                fragment.replaceFragment(askFragment,R.id.home_container,false);
                                            }
                                            else
                                            Application.getInstance().loadHomeFragment(fragment);

                                        }
                                    }
                            );
                        }
                    }, remainDuration);
                }
            }
        });
    }
}
