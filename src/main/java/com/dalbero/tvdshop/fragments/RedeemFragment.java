/*
 * Shows the redeem screen for a RedeemResponse passed in through arguments. A header shows the
 * customer's point balances, name and profile picture, and a four-tab menu swaps the content
 * panel, which RedeemUICreator rebuilds on each change. The fragment must come from newInstance,
 * because onCreateView calls loadArguments first and that throws when there are no arguments.
 * menuActive and updateTotalPoint are public and use view fields assigned in onCreateView, so they
 * only work once the view exists.
 */
package com.dalbero.tvdshop.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbero.library.network.ImageLoader;
import com.dalbero.library.network.ImageLoaderListener;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.RedeemUICreator;
import com.dalbero.tvdshop.RoundedImageView;
import com.dalbero.tvdshop.data.CustomerPointData;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.webservice.data.RedeemResponse;

public class RedeemFragment extends TVDFragment{
	/**
	 * Bundle key shared by newInstance and loadArguments; both must use the same field for the
	 * response to round-trip.
	 */
	private static String KEY_RESPONSE = "";
	
    /**
     * The three arrays are parallel and indexed by tab position: an entry at index i in each
     * belongs to the same tab. menuActive maps 0 to the item list, 1 to code use, 2 to history and
     * 3 to the agreement, so reordering one array means reordering all three and those branches.
     */
    private int[] menuId = new int[]{R.id.item_list,R.id.code_use,R.id.history_list,R.id.agreement};
    private int[] menuLogoActive = new int[]{R.drawable.icon_redeem,R.drawable.icon_use_code,R.drawable.icon_redeem_history,R.drawable.icon_agreement};
    private int[] menuLogoInActive = new int[]{R.drawable.icon_redeem_gray,R.drawable.icon_use_code_gray,R.drawable.icon_redeem_history_gray,R.drawable.icon_agreement_gray};
    private LinearLayout[] btnMenu;
    private ViewGroup mainPanel;
    /**
     * Builds each tab's content view; it is created in onCreateView before menuActive(0) runs,
     * which needs it.
     */
    private RedeemUICreator redeemCreator;
    private ViewGroup rootLayout;
    /**
     * Read back from the arguments Bundle; its customer point data fills the header.
     */
    private RedeemResponse redeemResponse;
    private TextView totalPoint;
    private TextView expireTime;
    private TextView expirePoint;
    private LinearLayout expirePanel;
    private TextView temporaryPoint;
    private CustomerPointData customerPointData;

	public static RedeemFragment newInstance(RedeemResponse redeemResponse) {
		RedeemFragment fragment = new RedeemFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable(KEY_RESPONSE, redeemResponse);
		fragment.setArguments(arguments);
		return fragment;
	}

	private void loadArguments() {
		Bundle arguments = getArguments();
		if(arguments == null)
		{
			// Reached when the fragment was constructed directly instead of through newInstance.
			throw new RuntimeException(getClass().getName() + " arguments is null");
		}
		redeemResponse = (RedeemResponse)arguments.getSerializable(KEY_RESPONSE);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		loadArguments();
		View rootView = inflater.inflate(R.layout.fragment_redeem, container,
				false);
		
		mainPanel = rootView.findViewById(R.id.redeem_main_panel);
		// The creator receives this fragment, the response and the image loader, and later
		// produces every tab body.
		redeemCreator = RedeemUICreator.newInstance(this,redeemResponse,getImageLoader());
		
		rootLayout  = rootView.findViewById(R.id.root_layout);

    	customerPointData = redeemResponse.getCustomerPoint();
    	totalPoint = rootView.findViewById(R.id.response_code);
    	totalPoint.setText(Application.toMoneyText(customerPointData.getTotalPoint()));
    	
    	expireTime = rootView.findViewById(R.id.expire_time);
    	// Joins the month text and year with spaces, including a leading space.
    	expireTime.setText(" " + customerPointData.getExpireMonthText() + " " + customerPointData.getExpireYear());
    	
    	expirePoint = rootView.findViewById(R.id.expire_point);
    	expirePoint.setText(Application.toMoneyText(customerPointData.getExpirePoint()));
    	
    	expirePanel = rootView.findViewById(R.id.time_expire_panel);
    	// An expire year of 0 hides the expiry row. updateTotalPoint applies the same rule and
    	// must stay in step with this one.
    	if(customerPointData.getExpireYear() == 0)
    	{
    		expirePanel.setVisibility(View.GONE);
    	}
    	else
    	{
    		expirePanel.setVisibility(View.VISIBLE);
    	}
    	
    	temporaryPoint = rootView.findViewById(R.id.temprary_point);
    	temporaryPoint.setText(Application.toMoneyText(customerPointData.getTemporaryPoint()));
    	
    	TextView profileName = rootView.findViewById(R.id.profile_name);
    	// The name label is left at its layout text when no user preference is loaded.
    	if (Application.getInstance().getPreference() != null)
    		profileName.setText(Application.getInstance().getPreference().getFirstName() + " " + Application.getInstance().getPreference().getLastName());

    	RelativeLayout profilePanel = rootView.findViewById(R.id.main_panel);
		ImageView profilePicture = rootView.findViewById(R.id.profile_picture);

		UserPreference preference = Application.getInstance().getPreference();
		if (preference != null) {
			String picture = preference.getPicture();

			// A RoundedImageView is created in code and added to profilePanel with the layout
			// params of the profile_picture view, so it takes that view's size and placement; the
			// original ImageView stays in the layout.
			RoundedImageView profileImageView = new RoundedImageView(
					getActivity());
			ImageLoader imageLoader = new ImageLoader(getActivity());
			profileImageView.setAdjustViewBounds(true);
			// A null or empty picture URL falls back to the pic_profile drawable; otherwise the
			// image is loaded asynchronously with a listener that does nothing.
			if (picture != null && picture.length() > 0) {
				imageLoader.loadImage(getActivity(), picture, profileImageView,
						0,new ImageLoaderListener() {
							
							@Override
							public void onImageChanged(ImageView currentImageView) {
							}
						});
			}
			else
			{
				profileImageView.setImageResource(R.drawable.pic_profile);
			}
			profileImageView.setLayoutParams(profilePicture.getLayoutParams());
			profilePanel.addView(profileImageView);
		}
    	
    	// Buttons are looked up by menuId order, so btnMenu[i] matches the icon entries at the
    	// same index.
    	btnMenu = new LinearLayout[menuId.length];
        for(int i=0 ; i < btnMenu.length ; i++)
        {
            btnMenu[i] = rootView.findViewById(menuId[i]);
        }
        
        for(int i=0 ; i < btnMenu.length ; i++)
        {
        	// The loop index is copied to a final local so each anonymous listener keeps its own
        	// tab number.
        	final int index = i;
        	btnMenu[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					menuActive(index);
				}
			});
        }
        
        // Selecting tab 0 at start both sets the icon colours and fills mainPanel with the item
        // list.
        menuActive(0);
		
		return rootView;
	}
	
	/**
	 * Recolours every tab (active icon and theme colour for the chosen one, grey icon and disabled
	 * colour for the rest), then clears mainPanel and adds the chosen tab's view. An index outside
	 * 0-3 greys all tabs and leaves the panel empty.
	 */
	public void menuActive(int active)
	{
	        // highlight the selected menu, grey out the others
	        for(int i=0 ; i < btnMenu.length ; i++)
	        {
	            ImageView logo = btnMenu[i].findViewById(R.id.logo);
	            TextView text = btnMenu[i].findViewById(R.id.text);
	            if(i == active)
	            {
	                logo.setImageResource(menuLogoActive[i]);
	                text.setTextColor(getResources().getColor(R.color.tvd_theme));
	
	            }
	            else
	            {
	                logo.setImageResource(menuLogoInActive[i]);
	                text.setTextColor(getResources().getColor(R.color.common_signin_btn_light_text_disabled));
	            }
	        }

	        Context context = getActivity();
	        // Clearing first keeps exactly one tab body in the panel; without it each click would
	        // stack another view.
	        mainPanel.removeAllViewsInLayout();
	        if(active == 0)
	        {
	        	mainPanel.addView(redeemCreator.createItemList(context,rootLayout));
	        }
	        if(active == 1)
	        {
	        	mainPanel.addView(redeemCreator.createCodeUse(context));
	        }
	        if(active == 2)
	        {
	        	mainPanel.addView(redeemCreator.createHistory(context));
	        }
	        if(active == 3)
	        {
	        	// The agreement tab is given a relative page path.
	        	mainPanel.addView(redeemCreator.createAgreement(context, "Web/RedeemTerm.aspx"));
	        }
	
	}

	/**
	 * Refreshes the header with the same formatting and expiry-row rule as onCreateView, using the
	 * passed data; the customerPointData field is not reassigned here.
	 */
	public void updateTotalPoint(CustomerPointData customerPointData) {
		totalPoint.setText(Application.toMoneyText(customerPointData.getTotalPoint()));
    	expireTime.setText(" " + customerPointData.getExpireMonthText() + " " + customerPointData.getExpireYear());
    	expirePoint.setText(Application.toMoneyText(customerPointData.getExpirePoint()));
    	if(customerPointData.getExpireYear() == 0)
    	{
    		expirePanel.setVisibility(View.GONE);
    	}
    	else
    	{
    		expirePanel.setVisibility(View.VISIBLE);
    	}
    	temporaryPoint.setText(Application.toMoneyText(customerPointData.getTemporaryPoint()));
	}
}
