/*
 * Lists countries and returns the one the user taps. It loads the shared country list on demand
 * and scrolls to the entry whose code came in the "selectedCountryCode" extra. A tap sends that
 * Country back under the "selectedCountry" extra with RESULT_OK and closes the screen.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.common.Country;
import com.garrovo.my2c2psdk.common.CommonUtils;

import java.util.ArrayList;

/**
 * Simple country selection
 */
public class CountryActivity extends ListActivity {

	private ArrayList<Country> countries;
	private CountryAdapter adapter;
	private Country selectedCountry;
    String selectedCountryCode;
    int pos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Starts as "" so the matching loop below never compares against null; with no match, pos
	    // stays 0 and the first entry is selected.
	    selectedCountryCode = "";
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.list_my2c2p_country);
	    
	    countries = Country.getCountries();
	    
	    // If no list is loaded yet, loadCountries is called and the list is read again.
	    if(countries == null) {
	    	Country.loadCountries();
	    	countries = Country.getCountries();
	    }
	    
	    adapter = new CountryAdapter(this, CountryActivity.this, countries);
	    setListAdapter(adapter);
	    
	    getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        final Bundle bundle = getIntent().getExtras();

        if(null != bundle) {
            String selectedCode = bundle.getString("selectedCountryCode");

            if(CommonUtils.isNotEmpty(selectedCode)) {
            	selectedCountryCode = selectedCode;            	
            }

        }
	    
        for(int i = 0; i < countries.size(); i++) {
        	if(selectedCountryCode.equals(countries.get(i).getCode())) {
        		pos = i;
        		break;
        	}
        }
        
        
        ListView lv = getListView();
        // The 50 ms delay sets the selection after onCreate has returned and the list has had time
        // to lay out.
        lv.postDelayed(new Runnable() {
			@Override
			public void run() {
					getListView().setSelection(pos);
			}
		}, 50);  
        
	}
	
	
	
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {		
    	selectedCountry = countries.get(position);
    	selectedCountryCode = selectedCountry.getCode();
    	pos = position;
		
        Intent resultData = new Intent();
	    resultData.putExtra("selectedCountry", selectedCountry);

	    setResult(Activity.RESULT_OK, resultData);
		
        finish();
		
	}
}
