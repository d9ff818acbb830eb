/*
 * Contract for giving an adapter the listener that receives product taps.
 */
package com.dalbero.tvdshop.adapters;

import android.widget.AdapterView;

public interface ProductClickListener {

    void setOnProductClickListener(AdapterView.OnItemClickListener listener);
}
