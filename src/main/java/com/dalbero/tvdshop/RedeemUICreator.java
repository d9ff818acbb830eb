/*
 * Builds the view trees for a redeem screen's four sections from the RedeemResponse captured by
 * newInstance: a grid of reward cards with quantity steppers and a confirm popup, a code entry
 * form, a redemption history grid, and an agreement web page. newInstance must run first, because
 * every create method reads the fragment, lists or image loader stored there. The card and code
 * sections send requests through the application web service. Their replies go back to the owning
 * RedeemFragment as new point totals, and the fragment also handles navigation after a redemption.
 * Each create method also stores the view it returns in a field.
 */
package com.dalbero.tvdshop;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbero.library.network.ImageLoader;
import com.dalbero.tvdshop.data.RedeemData;
import com.dalbero.tvdshop.data.RedeemHistoryData;
import com.dalbero.tvdshop.fragments.CartFragment;
import com.dalbero.tvdshop.fragments.RedeemDetailFragment;
import com.dalbero.tvdshop.fragments.RedeemFragment;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.RedeemResponse;
import com.dalbero.tvdshop.webservice.data.UseCodeResponse;
import com.dalbero.tvdshop.webservice.data.UseRedeemResponse;

import java.util.ArrayList;

public class RedeemUICreator {

    /**
     * Last view returned by each create method. Only viewAgreement is read back, as a cache in
     * createAgreement.
     */
    private ViewGroup viewItemList;
    private ViewGroup viewCodeUse;
    private ViewGroup viewHistory;
    private ViewGroup viewAgreement;
    private ImageLoader imageLoader;

    //DATA
    private RedeemResponse redeemResponse;
    /**
     * One card is built per entry. Positions in this list match positions in currentPoint.
     */
    private ArrayList<RedeemData> redeems;
    private ArrayList<RedeemHistoryData> histories;
    /**
     * Points each card would spend (item point × chosen amount). It is reallocated and zeroed
     * every time createItemList runs, so it always has the same length as redeems.
     */
    private int [] currentPoint;
    /**
     * Supplies resources, receives point totals and chooses where to navigate after a redemption.
     */
    private RedeemFragment redeemFragment;

    /**
     * The redeem and history lists are read from the response once, here. After that, histories
     * changes only when a redemption is confirmed.
     */
    public static RedeemUICreator newInstance(RedeemFragment redeemFragment,RedeemResponse redeemResponse , ImageLoader imageLoader){
        RedeemUICreator redeemUICreator = new RedeemUICreator();
        redeemUICreator.redeemFragment = redeemFragment;
        redeemUICreator.redeemResponse = redeemResponse ;
        redeemUICreator.redeems = redeemResponse.getRedeems();
        redeemUICreator.histories = redeemResponse.getHistory();
        redeemUICreator.imageLoader =imageLoader;
        return redeemUICreator;
    }

    /**
     * rootLayout is not filled here; it is the parent that the confirm popup is added to as an
     * overlay when a transfer is tapped.
     */
    public ViewGroup createItemList(final Context context , final ViewGroup rootLayout){
        Point point = Application.getInstance().getScreenSize();
        int column = 1;
        // A screen_level above SCREEN_LEVEL_LARGE gives two columns. Width comes from the screen
        // size, not the parent, so a 1080 px wide screen gives 540 px cards, or 1080 px cards in
        // one column.
        int level = redeemFragment.getResources().getInteger(R.integer.screen_level);
        if (level > Application.SCREEN_LEVEL_LARGE){
            column  = 2;
        }else{
            column = 1;
        }
        LinearLayout.LayoutParams layoutRedeem = new LinearLayout.LayoutParams((int)((float) point.x / column),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout lnList = new LinearLayout(context);
        lnList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lnList.setOrientation(LinearLayout.VERTICAL);
        LinearLayout lnItem = null;
        currentPoint = new int[redeems.size()];
        for (int i = 0; i < redeems.size(); i++) {
            currentPoint[i] = 0;
            final int index = i;
            final RedeemData redeem = redeems.get(i);
            // Inflated with no parent, so the root's own layout params are dropped and replaced by
            // layoutRedeem below.
            ViewGroup layoutItem = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_redeem, null);
            ImageView redeemImage = layoutItem.findViewById(R.id.redeem_image);

            imageLoader.loadImage(context,redeem.getPicture() , redeemImage);

            // A new horizontal row starts whenever i is a multiple of column. With two columns,
            // items 0 and 1 share a row, 2 and 3 the next, and an odd count leaves one card in the
            // last row. Because i = 0 always starts a row, lnItem is set before its first use.
            if(i %column == 0){
                lnItem = new LinearLayout(context);
                lnItem.setOrientation(LinearLayout.HORIZONTAL);
                lnList.addView(lnItem);
            }
            layoutItem.setLayoutParams(layoutRedeem);
            lnItem.addView(layoutItem);
            //NAME
            TextView redeemname = layoutItem.findViewById(R.id.redeem_name);
            redeemname.setText(redeem.getName());
            //POINT
            TextView pointItem = layoutItem.findViewById(R.id.point_item);
            pointItem.setText(Application.getInstance().toMoneyText(redeem.getPoint()));
            //AMOUNT
            final TextView amountItem = layoutItem.findViewById(R.id.amount_item);
            // The chosen amount lives only in this TextView's text; the stepper and confirm
            // handlers parse it back each time. Transfer stays disabled until the amount is above
            // zero.
            amountItem.setText("0");
            //BUTTON
            ImageView btnIncrease = layoutItem.findViewById(R.id.increase_amount);
            ImageView btnDecrease = layoutItem.findViewById(R.id.decrease_amount);
            final Button btnTransfer = layoutItem.findViewById(R.id.btn_transfer);
            btnTransfer.setEnabled(false);
            //EVENT INCREASE AMOUNT
            btnIncrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentPoint is recomputed from the new amount rather than added to. For
                    // example, at 150 points per item, going from 2 to 3 sets it to 450.
                    int amount = Integer.parseInt((String) amountItem.getText());
                    amount = amount + 1;
                    amountItem.setText("" + amount);
                    currentPoint[index] = redeem.getPoint() * amount;
                    btnTransfer.setEnabled(true);
                    btnTransfer.setBackgroundResource(R.drawable.bg_gradient_pink_02);
                }

            });
            //EVENT DECREASE AMOUNT
            btnDecrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int amount = Integer.parseInt((String) amountItem.getText());
                    amount = amount - 1;
                    // Taps below zero are ignored. Reaching exactly zero disables transfer and
                    // restores the gray background.
                    if (amount >= 0) {
                        amountItem.setText("" + amount);
                        currentPoint[index] = redeem.getPoint() * amount;
                        if(amount == 0){
                            btnTransfer.setEnabled(false);
                            btnTransfer.setBackgroundResource(R.drawable.bg_gradient_gray);
                        }
                    }
                }
            });
            //GOTO DETAIL
            redeemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail replaces home_container and is put on the back stack, so Back
                    // returns to this list.
                    RedeemDetailFragment redeemDetail = RedeemDetailFragment.newInstance(redeem.getDetail());
                    Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.home_container, redeemDetail).addToBackStack("MainActivity").commit();
                }
            });
            //TRANSFER
            btnTransfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap inflates and adds a fresh popup on top of rootLayout's other
                    // children. The close and confirm handlers remove only this instance.
                    final ViewGroup confirmPopup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_redeem_comfirm_popup, null);
                    rootLayout.addView(confirmPopup);

                    TextView totalUsePoint = confirmPopup.findViewById(R.id.total_use_point);
                    TextView nameAndAmount = confirmPopup.findViewById(R.id.name_and_amount);
                    TextView conditionText = confirmPopup.findViewById(R.id.conditionText);

                    // The texts use currentPoint[index] and the amount text as they are at the
                    // moment of the tap.
                    totalUsePoint.setText("ใช้ " + Application.getInstance().toMoneyText(currentPoint[index]) + " คะแนน");
                    nameAndAmount.setText("แลก " + redeem.getName() + " " + amountItem.getText() + " จำนวน");
                    // The Java literal "\\n" is the two characters backslash and n, so escaped
                    // line breaks in the condition text become real ones.
                    String textCondition = redeem.getConditionText().replace("\\n","\n");
                    Log.i("condition",textCondition);
                    conditionText.setText(textCondition);

                    Button btnClose = confirmPopup.findViewById(R.id.btn_close);
                    Button btnConfirm = confirmPopup.findViewById(R.id.btn_confirm);

                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rootLayout.removeView(confirmPopup);
                        }
                    });
                    // The request sends the parsed amount text, not currentPoint; the server
                    // computes the charge.
                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // One request per popup; closing it and transferring again makes a
                            // new one.
                            v.setOnClickListener(null);
                            //USE POINT
                            Application.getInstance().getWebService().updateRedeemPoint(redeem.getId(), Integer.parseInt((String) amountItem.getText()),
                                    new OnWebServiceResponse() {
                                        @Override
                                        public void onResponse(WebServiceResponse source, Object data) {
                                            // The reply replaces histories, so a later
                                            // createHistory call shows the server's list, and
                                            // pushes the new customer total to the fragment.
                                            UseRedeemResponse useResponse = (UseRedeemResponse) data;
                                            histories  = useResponse.getHistory();
                                            redeemFragment.updateTotalPoint(useResponse.getCustomerPoint());
                                            // If this screen was opened from the cart, it goes
                                            // back to the cart. Otherwise menuActive(2) switches
                                            // the fragment's menu instead.
                                            if(redeemFragment.getPreviousFragment() instanceof CartFragment) {
                                                redeemFragment.gotoShoppingCart(true, false , new OnPreLoadFragmentListener() {
                                                    @Override
                                                    public void onPreLoadFragment() {
                                                        // The two most recent back stack entries are popped
                                                        // before the cart fragment loads.
                                                        FragmentManager fragmentManager = redeemFragment.getFragmentManager();
                                                        fragmentManager.popBackStack();
                                                        fragmentManager.popBackStack();
                                                    }
                                                });
                                            }else{
                                                redeemFragment.menuActive(2);
                                            }
                                            // The popup is removed only after the reply arrives,
                                            // so it stays on screen while the request is pending.
                                            rootLayout.removeView(confirmPopup);
                                        }
                                    });
                        }
                    });
                }
            });
        }
        viewItemList = lnList;
        return viewItemList;
    }

    public ViewGroup createCodeUse(final Context context){
        LinearLayout lnList = new LinearLayout(context);
        lnList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lnList.setOrientation(LinearLayout.VERTICAL);
        // inflate with a root attaches the layout and returns the root itself, so layoutCodeUse is
        // lnList and the lookups below search the whole section.
        ViewGroup layoutCodeUse = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_redeem_code_use, lnList);
        final EditText code = layoutCodeUse.findViewById(R.id.code_text);
        final Button btnSendCode = layoutCodeUse.findViewById(R.id.btn_send_code);
        btnSendCode.setEnabled(false);
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Application.getInstance().writeLog(" TEXT CHANGE : "+s+" "+start+"  "+before+" "+count);
                // Sending is enabled only for more than four characters. Typing a fifth character
                // enables it, and deleting back to four disables it and turns it gray.
                if(s.length() > 4){
                    btnSendCode.setEnabled(true);
                    btnSendCode.setBackgroundResource(R.drawable.bg_gradient_pink_02);
                }else{
                    btnSendCode.setEnabled(false);
                    btnSendCode.setBackgroundResource(R.drawable.bg_gradient_gray);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final TextView responseCode = layoutCodeUse.findViewById(R.id.response_code);
        // The reply text stays hidden until the first response arrives.
        responseCode.setVisibility(View.GONE);
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.getInstance().getWebService().useCode(code.getText().toString(), new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse source, Object data) {
                        UseCodeResponse useCodeResponse = (UseCodeResponse) data;
                        responseCode.setText(useCodeResponse.getMessage());
                        // Each reply resets alpha to zero and fades the message in over 500 ms,
                        // even if it was already visible.
                        responseCode.setAlpha(0.0f);
                        responseCode.setVisibility(View.VISIBLE);
                        responseCode.animate().alpha(1.0f).setDuration(500);
                        // A used code can change the customer's total, so the fragment's point
                        // display is refreshed from the reply.
                        redeemFragment.updateTotalPoint(useCodeResponse.getCustomerPoint());
                    }
                });
            }
        });

        viewCodeUse = lnList;
        return viewCodeUse;
    }

    /**
     * Uses the same column rule and grid building as createItemList, but reads histories as they
     * are at call time.
     */
    public ViewGroup createHistory(final Context context){
        Point point = Application.getInstance().getScreenSize();
        LinearLayout lnList = new LinearLayout(context);
        lnList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lnList.setOrientation(LinearLayout.VERTICAL);
        int column = 1;
        int level = redeemFragment.getResources().getInteger(R.integer.screen_level);
        if (level > Application.SCREEN_LEVEL_LARGE){
            column  = 2;
        }else{
            column = 1;
        }
        LinearLayout.LayoutParams layoutRedeem = new LinearLayout.LayoutParams((int)((float) point.x / column),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout lnItem = null;
        // An empty history list returns an empty vertical layout.
        for(int i =0;i<histories.size();i++){
            ViewGroup layoutItem = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_redeem_history, null);
            RedeemHistoryData history = histories.get(i);
            if(i %column == 0){
                lnItem = new LinearLayout(context);
                lnItem.setOrientation(LinearLayout.HORIZONTAL);
                lnList.addView(lnItem);
            }
            layoutItem.setLayoutParams(layoutRedeem);
            lnItem.addView(layoutItem);

            ImageView historyImage = layoutItem.findViewById(R.id.history_image);
            TextView historyName = layoutItem.findViewById(R.id.history_item_name);
            TextView historyPoint = layoutItem.findViewById(R.id.history_item_point);
            TextView historyAmount = layoutItem.findViewById(R.id.history_item_amount);
            TextView historyDate = layoutItem.findViewById(R.id.history_item_date);

            imageLoader.loadImage(context ,  history.getPicture() , historyImage);
            historyName.setText(history.getName());
            historyPoint.setText(Application.getInstance().toMoneyText(history.getPoint()));
            historyAmount.setText(""+history.getAmount());
            historyDate.setText(history.getRedeemDate());
        }
        viewHistory = lnList;
        return  viewHistory;
    }

    /**
     * The first call builds and caches the WebView. Later calls return that same view and ignore
     * their context and webUrl.
     */
    public ViewGroup createAgreement(final Context context,String webUrl){
        if(viewAgreement != null){
            return viewAgreement;
        }else {
            WebView webView = new WebView(context);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The address is https, then Application.ServerAddress, a slash, then webUrl.
            webView.loadUrl("https://" + Application.ServerAddress + "/" + webUrl);
            viewAgreement = webView;
            return viewAgreement;
        }
    }
}
