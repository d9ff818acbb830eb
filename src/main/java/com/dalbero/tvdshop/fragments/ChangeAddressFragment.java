/*
 * Edits one customer address, billing, shipping or invoice, depending on the edit mode held by
 * Application. onCreateView picks the stored address and title for that mode and hands off to
 * refreshData. refreshData fills the text fields, chains the province, district and sub-district
 * spinners through web service loads, and wires the apply button. Two flags are shared across the
 * callbacks. gotChangeActive records unsaved edits so onBackPressed can ask before leaving.
 * onUserInteraction separates user spinner picks from selections made in code. Apply checks the
 * location, sends the address to the web service, stores it back in Application only after the
 * reply, and then leaves the screen.
 */
package com.dalbero.tvdshop.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalbero.library.BaseFragment;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.OnPreLoadFragmentListener;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.AddressData;
import com.dalbero.tvdshop.data.CustomerAddress;
import com.dalbero.tvdshop.data.SubDistrictData;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;

import java.util.ArrayList;

public class ChangeAddressFragment extends TVDFragment {
    /**
     * Set true by any text edit or by a spinner pick the user made. While it is true,
     * onBackPressed asks for confirmation. It is cleared after a complete apply or when the user
     * confirms leaving.
     */
    private boolean gotChangeActive;
    /**
     * Set by the onUserInteraction hook and consumed by the next spinner selection. It is reset to
     * false before each setAdapter, so selections fired by adapter changes or setSelection do not
     * count as edits.
     */
    private boolean onUserInteraction;
    /**
     * Kept as a field so the cancel choice in onBackPressed can trigger apply through
     * performClick.
     */
    private View applyButton;
    private CheckBox useBillingAddress;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_address, container, false);
        CustomerAddress data = null;

        // Both flags are reset each time the view is built, so a new edit session starts with no
        // changes recorded.
        gotChangeActive = false;
        onUserInteraction = false;

        // Address type text
        TextView title = rootView.findViewById(R.id.input_address_title);

        // When checked, the edit panel is hidden and apply saves the billing address object
        // instead of the form fields.
        useBillingAddress = rootView.findViewById(R.id.input_address_same_address);

        // Set title and default address data
        if (Application.getInstance().getEditAddressMode() == Application.ADDRESS_MODE_BILLING) {
            data = Application.getInstance().getBillingAddress();
            title.setText("ที่อยู่ผู้ซื้อ");

            // No need same address as
            useBillingAddress.setVisibility(View.GONE);
        } else {
            // Get address reference to edit
            if (Application.getInstance().getEditAddressMode() == Application.ADDRESS_MODE_SHIPPING) {
                title.setText("ที่อยู่ในการจัดส่งสินค้า");
                data = Application.getInstance().getShippingAddress();
            }
            // The two checks are separate ifs. If the mode matches neither, data stays null and
            // the title keeps its layout text.
            if (Application.getInstance().getEditAddressMode() == Application.ADDRESS_MODE_INVOICE) {
                title.setText("ที่อยู่ใบเสร็จรับเงิน");
                data = Application.getInstance().getInvoiceAddress();
            }

            // Toggling only shows or hides the panel and clears onUserInteraction. It does not set
            // gotChangeActive.
            useBillingAddress.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    View editPanel = rootView.findViewById(R.id.edit_address_panel);

                    onUserInteraction = false;
                    if(isChecked) {
                        editPanel.setVisibility(View.GONE);
                    }else {
                        editPanel.setVisibility(View.VISIBLE);
                    }
                }
            });

            // && binds tighter than ||, so a null data alone checks the box. Otherwise the box is
            // checked when the stored address equals billing by value. The listener is registered
            // first, so checking here hides the panel at once.
            if(data == null || Application.getInstance().getBillingAddress()!=null && data.isEqualValue(Application.getInstance().getBillingAddress()))
                useBillingAddress.setChecked(true);
        }

        refreshData(rootView, data);

        return rootView;
    }

    /**
     * Fills and wires the form for the given address, which may be null. The spinner listeners and
     * the apply button capture data, so they compare and restore against the address as it was
     * when the screen opened.
     */
    private void refreshData(View rootView, final CustomerAddress data) {
        // Set text changed event
        TextWatcher textListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The flag is set before any change is applied. The watchers are attached only
                // after the initial setText calls, so filling the form does not count as an edit.
                gotChangeActive = true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        // Receiver information
        final TextView receiverName = rootView.findViewById(R.id.input_receiver_name);
        final TextView receiverPhoneNumber = rootView.findViewById(R.id.input_receiver_phone_number);
        final TextView building = rootView.findViewById(R.id.input_address_building);
        final TextView homeNumber = rootView.findViewById(R.id.input_address_home_number);
        final TextView moo = rootView.findViewById(R.id.input_address_moo);
        final TextView soi = rootView.findViewById(R.id.input_address_soi);
        final TextView road = rootView.findViewById(R.id.input_address_road);

        // Billing mode hides the receiver fields. On apply their values are replaced by the
        // current billing receiver details.
        if (Application.getInstance().getEditAddressMode() == Application.ADDRESS_MODE_BILLING) {
            receiverName.setVisibility(View.GONE);
            receiverPhoneNumber.setVisibility(View.GONE);
        }

        if (data != null) {
            receiverName.setText(data.getReceiverName());
            receiverPhoneNumber.setText(data.getReceiverPhoneNumber());
            building.setText(data.getBuilding());
            homeNumber.setText(data.getNumber());
            moo.setText(data.getMoo());
            soi.setText(data.getSoi());
            road.setText(data.getRoad());
        } else {
            // With no stored address, the fields are cleared explicitly, so any text left in the
            // reused widgets is removed.
            receiverName.setText("");
            receiverPhoneNumber.setText("");
            building.setText("");
            homeNumber.setText("");
            moo.setText("");
            soi.setText("");
            road.setText("");
        }

        receiverName.addTextChangedListener(textListener);
        receiverPhoneNumber.addTextChangedListener(textListener);
        building.addTextChangedListener(textListener);
        homeNumber.addTextChangedListener(textListener);
        moo.addTextChangedListener(textListener);
        soi.addTextChangedListener(textListener);
        road.addTextChangedListener(textListener);

        // The adapter wraps Application's province list itself, so a spinner position is also an
        // index into getProvinces(), and the listener relies on that.
        ArrayAdapter dataAdapter = new ArrayAdapter<AddressData>(getActivity(), R.layout.spinner_bigger_text, Application.getInstance().getProvinces());

        final Spinner province = rootView.findViewById(R.id.input_address_province);
        final Spinner district = rootView.findViewById(R.id.input_address_district);
        final Spinner subDistrict = rootView.findViewById(R.id.input_sub_district);
        final TextView postcode = rootView.findViewById(R.id.input_address_postcode);


        // Cleared so the selection caused by setAdapter and the restoring setSelection below is
        // not treated as a user edit.
        onUserInteraction = false;
        province.setAdapter(dataAdapter);
        province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Application.getInstance().writeLog("Province selected: " + position);
                final AddressData selectedData = Application.getInstance().getProvinces().get(position);

                // Only the first selection after a user interaction marks a change, and it
                // consumes the flag.
                if (onUserInteraction) {
                    gotChangeActive = true;
                    onUserInteraction = false;
                }

                // An id of -1 means no province is selected
                if (selectedData.getId() == -1) {
                    // Choosing the empty province resets both lower levels to empty lists and
                    // clears the postcode, so stale districts cannot stay selectable.
                    Application.getInstance().setDistricts(new ArrayList<AddressData>());
                    ArrayAdapter dataAdapter = new ArrayAdapter<AddressData>(getActivity(), R.layout.spinner_bigger_text, Application.getInstance().getDistricts());
                    district.setAdapter(dataAdapter);
                    district.setSelection(0);

                    Application.getInstance().setSubDistrict(new ArrayList<SubDistrictData>());
                    dataAdapter = new ArrayAdapter<SubDistrictData>(getActivity(), R.layout.spinner_bigger_text, Application.getInstance().getSubDistrict());
                    subDistrict.setAdapter(dataAdapter);
                    subDistrict.setSelection(0);
                    postcode.setText("");
                } else {
                    // The district list loads asynchronously. Its adapter and listener are
                    // attached only in the reply, so district positions index the list stored by
                    // setDistricts.
                    Application.getInstance().getWebService().loadDistrict(selectedData.getId(), new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse source, Object response) {
                            Application.getInstance().writeLog("District loaded");
                            Application.getInstance().setDistricts((ArrayList<AddressData>) response);
                            ArrayAdapter dataAdapter = new ArrayAdapter<AddressData>(getActivity(), R.layout.spinner_bigger_text, Application.getInstance().getDistricts());

                            // Reset before setAdapter so the automatic first district selection is
                            // not counted as a user edit.
                            onUserInteraction = false;
                            district.setAdapter(dataAdapter);
                            // A new district listener is attached on every province load and
                            // replaces the previous one.
                            district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                    Application.getInstance().writeLog("District selected: " + position);
                                    final AddressData selectedData = Application.getInstance().getDistricts().get(position);

                                    if (onUserInteraction) {
                                        gotChangeActive = true;
                                        onUserInteraction = false;
                                    }

                                    // An id of -1 means no district is selected
                                    if (selectedData.getId() == -1) {
                                        Application.getInstance().setSubDistrict(new ArrayList<SubDistrictData>());
                                        ArrayAdapter dataAdapter = new ArrayAdapter<SubDistrictData>(getActivity(), R.layout.spinner_bigger_text, Application.getInstance().getSubDistrict());
                                        subDistrict.setAdapter(dataAdapter);
                                        subDistrict.setSelection(0);
                                        postcode.setText("");
                                    } else {
                                        // Same pattern one level down. Sub-districts load for the
                                        // chosen district, and their listener is attached when the
                                        // reply arrives.
                                        Application.getInstance().getWebService().loadSubDistrict(selectedData.getId(), new OnWebServiceResponse() {
                                            @Override
                                            public void onResponse(WebServiceResponse source, Object response) {
                                                Application.getInstance().writeLog("SubDistrict loaded: ");
                                                Application.getInstance().setSubDistrict((ArrayList<SubDistrictData>) response);
                                                ArrayAdapter dataAdapter = new ArrayAdapter<SubDistrictData>(getActivity(), R.layout.spinner_bigger_text, Application.getInstance().getSubDistrict());

                                                onUserInteraction = false;
                                                subDistrict.setAdapter(dataAdapter);
                                                subDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                                        Application.getInstance().writeLog("SubDistrict selected: " + position);
                                                        final SubDistrictData selectedData = Application.getInstance().getSubDistrict().get(position);

                                                        if (onUserInteraction) {
                                                            gotChangeActive = true;
                                                            onUserInteraction = false;
                                                        }

                                                        // An id of -1 means no sub district is selected
                                                        if (selectedData.getId() != -1) {
                                                            // The postcode is filled only for a real
                                                            // sub-district. An empty choice leaves whatever text
                                                            // is already there.
                                                            postcode.setText("" + selectedData.getPostCode());
                                                        }
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> parentView) {
                                                    }

                                                });
                                                // Restoring the saved sub-district happens only
                                                // after its list has arrived. That completes the
                                                // chain: restore province, load districts, restore
                                                // district, load sub-districts, restore
                                                // sub-district.
                                                if (data != null)
                                                    subDistrict.setSelection(Application.getInstance().getSubDistrictPosition(data.getSubDistrict()));
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parentView) {
                                }

                            });
                            // The saved district is restored only after this load, because earlier
                            // the list would not contain it.
                            if (data != null)
                                district.setSelection(Application.getInstance().getDistrictPosition(data.getDistrict()));
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        if (data != null) {
            Application.getInstance().writeLog("provinceID: " + data.getProvince());
            Application.getInstance().writeLog("Index: " + Application.getInstance().getProvincePosition(data.getProvince()));
            // Selecting the saved province starts the restore chain above. With no saved data the
            // spinner keeps its default position.
            province.setSelection(Application.getInstance().getProvincePosition(data.getProvince()));
        }

        applyButton = rootView.findViewById(R.id.input_address_apply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerAddress address = null;

                // Same-as-billing saves the billing object itself. If none exists, address stays
                // null and the screen just closes.
                if (useBillingAddress.isChecked()) {
                    address = Application.getInstance().getBillingAddress();
                } else {
                    // Built from the form fields. Any location level still set to -1 stops the
                    // save further down.
                    address = new CustomerAddress();

                    address.setSoi(soi.getText().toString());
                    address.setRoad(road.getText().toString());
                    address.setSoi(soi.getText().toString());
                    address.setMoo(moo.getText().toString());
                    address.setBuilding(building.getText().toString());
                    address.setNumber(homeNumber.getText().toString());
                    address.setReceiverName(receiverName.getText().toString());
                    address.setReceiverPhoneNumber(receiverPhoneNumber.getText().toString());

                    int provinceId = -1;
                    int districtId = -1;
                    int subDistrictId = -1;

                    // A lower level is read only when the level above is chosen and its list has
                    // arrived. Any -1 therefore leaves the rest at -1 and the alert fires.
                    provinceId = ((AddressData) province.getSelectedItem()).getId();
                    // getSelectedItem returns null while a lower list is empty or has not loaded
                    // yet, so the id stays -1.
                    if (provinceId != -1 && district.getSelectedItem() != null)
                        districtId = ((AddressData) district.getSelectedItem()).getId();
                    if (districtId != -1 && subDistrict.getSelectedItem() != null)
                        subDistrictId = ((AddressData) subDistrict.getSelectedItem()).getId();

                    // Alert if any location is not selected
                    if (provinceId == -1 || districtId == -1 || subDistrictId == -1) {
                        // Returning here keeps gotChangeActive as it was, so leaving afterwards
                        // still prompts.
                        Application.getInstance().alert("alert_address_incomplete", "alert_button_ok");
                        return;
                    }
                    address.setProvince(provinceId);
                    address.setDistrict(districtId);
                    address.setSubDistrict(subDistrictId);
                }
                // Cleared once the address is complete, so the onBackPressed calls made after
                // saving go straight back without the change prompt.
                gotChangeActive = false;

                // When editing the billing address, keep the billing receiver details
                // and update shipping/invoice addresses that matched the old one
                int addtype = 0;
                if (Application.getInstance().getEditAddressMode() == Application.ADDRESS_MODE_BILLING && Application.getInstance().getBillingAddress() != null) {
                    // Copied because the receiver fields are hidden in billing mode and their text
                    // is never meant to be saved.
                    address.setReceiverName(Application.getInstance().getBillingAddress().getReceiverName());
                    address.setReceiverPhoneNumber(Application.getInstance().getBillingAddress().getReceiverPhoneNumber());

                    // Missing shipping or invoice addresses take the new address first, so the
                    // comparisons below run on non-null objects.
                    if (Application.getInstance().getShippingAddress() == null)
                        Application.getInstance().setShippingAddress(address);

                    if (Application.getInstance().getInvoiceAddress() == null)
                        Application.getInstance().setInvoiceAddress(address);

                    CustomerAddress shippingAddress = Application.getInstance().getShippingAddress();
                    CustomerAddress invoiceAddress = Application.getInstance().getInvoiceAddress();

                    // Each address is compared with the billing address captured when the screen
                    // opened. A match means it was a copy of the old billing address, so it takes
                    // the new one.
                    if (shippingAddress.isEqualValue(data)) {
                        addtype = 1;
                        Application.getInstance().setShippingAddress(address);
                    }
                    if (invoiceAddress.isEqualValue(data)) {
                        addtype = 2;
                        Application.getInstance().setInvoiceAddress(address);
                    }
                    if (shippingAddress.isEqualValue(data) && invoiceAddress.isEqualValue(data)) {
                        addtype = 3;
                    }
                }

                // Save change if data is created
                if(address == null) {
                    // address is null only when the same-as-billing box is checked and no billing
                    // address exists. gotChangeActive is already false, so this leaves without a
                    // prompt.
                    onBackPressed();
                }
                else {
                    // An effectively final copy so the anonymous response handler can capture it.
                    final CustomerAddress finalAddress = address;
                    // Write to webservice
                    Application.getInstance().getWebService().updateCustomerAddress(Application.getInstance().getEditAddressMode(), addtype, address, new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse source, Object response) {
                            // Update address information
                            if (Application.getInstance().getEditAddressMode() == Application.ADDRESS_MODE_INVOICE)
                                Application.getInstance().setInvoiceAddress(finalAddress);
                            else if (Application.getInstance().getEditAddressMode() == Application.ADDRESS_MODE_SHIPPING)
                                Application.getInstance().setShippingAddress(finalAddress);
                            else if (Application.getInstance().getEditAddressMode() == Application.ADDRESS_MODE_BILLING)
                                Application.getInstance().setBillingAddress(finalAddress);

                            // When the previous screen was the cart, the cart is reopened, and its
                            // pre-load callback pops two back-stack entries first.
                            if(BaseFragment.getPreviousFragment() instanceof ShoppingCartFragment) {
                                gotoShoppingCart(true, true, new OnPreLoadFragmentListener() {
                                    @Override
                                    public void onPreLoadFragment() {
                                        FragmentManager fm = getFragmentManager();
                                        fm.popBackStack();
                                        fm.popBackStack();
                                    }
                                });
                            }
                            else
                                onBackPressed();
                        }
                    });
                }
            }

        });

    }

    private void saveData() {

    }

    /**
     * Any user touch arms the flag for the next spinner selection.
     */
    @Override
    public void onUserInteraction() {
        onUserInteraction = true;
    }

    @Override
    public void onBackPressed() {
        Log.v("onBackPressed", "touch");
        // With unsaved changes, Back shows an alert. OK clears the flag and calls onBackPressed
        // again, which now leaves. Cancel runs apply, which either saves and leaves or shows the
        // incomplete-address alert and stays.
        if (gotChangeActive) {
            Application.getInstance().alert("alert_address_got_change", "alert_button_ok", "alert_button_cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) { // ok
                        Log.v("onBackPressed", "touch 1");
                        gotChangeActive = false;
                        // The recursive call sees gotChangeActive false and takes the super
                        // branch, so the dialog does not reopen.
                        onBackPressed();
                    }

                    if (button == DialogInterface.BUTTON_NEGATIVE) { // cancel
                        Log.v("onBackPressed", "touch 2");
                        applyButton.performClick();
                    }
                }
            });
        } else
            super.onBackPressed();
    }
}
