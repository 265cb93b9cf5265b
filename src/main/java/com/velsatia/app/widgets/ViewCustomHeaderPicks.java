/*
 * Header with one tab showing a text and an optional subtext, and a cart area made of an icon and
 * a buy-count badge. A Mode value controls whether the cart icon is shown. Taps on the tab wrapper
 * or the cart pieces are reported through RelativeLayoutSubHeader's listener interface as an
 * action string plus a view. The text setters ignore null input and missing views.
 */
package com.velsatia.app.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ViewCustomHeaderPicks extends RelativeLayout implements View.OnClickListener{

    public ImageView cartIcon;
    public TextViewTypeFaced buyCount;
    public LinearLayout cartWrapper;
    private TextViewTypeFaced tab1Text;
    private TextViewTypeFaced tab1SubText;
    private LinearLayout tab1Wrapper;
    /**
     * Only onClick reads this listener. When it is null, taps are ignored.
     */
    private RelativeLayoutSubHeader.OnSubHeaderClickListener<View> subHeaderClickListener;


    /************************************************************************/
    /* Mode
    /************************************************************************/
    public enum Mode{
                     HISTORY, BUYNOW_LIST;
    }

    public ViewCustomHeaderPicks.Mode mode;

 /************************************************************************/
 /* getter n setter
 /************************************************************************/
    public ViewCustomHeaderPicks.Mode getmMode() {
        return mode;
    }

    public void setmMode(ViewCustomHeaderPicks.Mode mode) {
        this.mode = mode;
        // Setting the mode applies it immediately through applyMode.
        applyMode();
    }

    public TextViewTypeFaced getmTvTabs1Txt() {
        return tab1Text;
    }

    public TextViewTypeFaced getmTvTab1SubText() {
        return tab1SubText;
    }

    public void setTextTab1(CharSequence txtTab1){
        boolean validTxt = txtTab1!=null;
        boolean preValid = tab1Text!=null;
        // Both checks must pass. A null text leaves the current text unchanged rather than
        // clearing it.
        if(validTxt & preValid){
            tab1Text.setText(txtTab1);
        }
    }

    public void setTextTab1SubText(String txtSubTab1){
        boolean validTxt = txtSubTab1!=null;
        boolean preValid = tab1SubText!=null;
        if(validTxt & preValid){
            tab1SubText.setText(txtSubTab1);
            // An empty subtext hides the view with GONE so the tab gives up its space. Non-empty
            // text shows it again.
            if(txtSubTab1.isEmpty())
                tab1SubText.setVisibility(GONE);
            else
                tab1SubText.setVisibility(VISIBLE);
        }
    }

    public void setTextBuyCount(String txtBuyCount){
        boolean validTxt = txtBuyCount!=null;
        boolean preValid = buyCount!=null;
        if(validTxt & preValid){
            // An empty count hides the badge with INVISIBLE, which keeps its space, and leaves the
            // old text in place.
            if(txtBuyCount.isEmpty())
                buyCount.setVisibility(INVISIBLE);
            else {
                buyCount.setVisibility(VISIBLE);
                buyCount.setText(txtBuyCount);
            }
        }
    }

    public ImageView getmIvCart() {
        return cartIcon;
    }

    public LinearLayout getmLlCartWrapper() {
        return cartWrapper;
    }

    public TextViewTypeFaced getmTvBuyCount() {
        return buyCount;
    }

    public LinearLayout getmLlTab1Wrapper() {
        return tab1Wrapper;
    }
    /************************************************************************/
    /* constructor
    /************************************************************************/

    protected ViewCustomHeaderPicks() {
        super(null);
    }

    private void applyMode(){
        // Only BUYNOW_LIST hides the cart icon. HISTORY changes nothing, so switching back to
        // HISTORY does not show the icon again.
        switch (this.mode){
            case BUYNOW_LIST:

                cartIcon.setVisibility(GONE);
                break;
        }
    }

    /************************************************************************/
    /* On Click Listener
    /************************************************************************/
    @Override
    public void onClick(View v) {
        // Any of the three cart views reports the same cart action and always passes cartWrapper
        // as the view. The tab wrapper reports its own action.
        if(subHeaderClickListener!=null)
            if(v==tab1Wrapper)subHeaderClickListener.onSubHeaderClick("mStrValueSubHeaderClickedTab1Wrapper", tab1Wrapper);
         else if(v==cartWrapper || v==cartIcon || v==buyCount) subHeaderClickListener.onSubHeaderClick("mStrValueSubHeaderClickedCartWrapper", cartWrapper);
    }

    /************************************************************************/
    /* OnSubHeaderClickListener
    /************************************************************************/
    public void setmOnSubHeaderClickListener(RelativeLayoutSubHeader.OnSubHeaderClickListener<View> l){
        this.subHeaderClickListener = l;
    }

    public RelativeLayoutSubHeader.OnSubHeaderClickListener<View> getmOnSubHeaderClickListener(){
        return subHeaderClickListener;
    }

}
