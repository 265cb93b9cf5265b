/*
 * Inflates a sub-header bar with left and right anchor texts, a value text beside each anchor, and
 * centered text and subtext. It reports taps on the clickable texts to one
 * OnSubHeaderClickListener, as an action string plus the tapped view. Callers fill the texts
 * through the setters and read the views through the getters. The setters make the centered texts
 * visible when they are given text.
 */
package com.velsatia.app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velsatia.app.R;

public class RelativeLayoutSubHeader extends RelativeLayout implements View.OnClickListener{

    private TextViewTypeFaced mTvLeftAnchor, mTvLeftAnchorValue, mTvRightAnchorValue, mTvCenetredTextView, mTvCenetredSubView, mTvRightAnchor;
    private LinearLayout mLlRootViewChild, mLlEmptyCenterViewWrapper;
    private View mVBottomDivider;
    /**
     * The default is a no-op listener, so taps before any listener is set are silently dropped
     * rather than failing.
     */
    private OnSubHeaderClickListener<View> mOnSubHeaderClickListener = new OnSubHeaderClickListener<View>() {
        @Override
        public void onSubHeaderClick(String strAction, View v) {

        }
    };

    /**
     * V is the type of the tapped view passed back with the action string.
     */
    public static interface OnSubHeaderClickListener<V>{
        void onSubHeaderClick(String strAction, V v);
    }

    public TextViewTypeFaced getmTvRightAnchor() {
        return mTvRightAnchor;
    }

    public TextViewTypeFaced getmTvLeftAnchor() {
        return mTvLeftAnchor;
    }

    public TextViewTypeFaced getmTvLeftAnchorValue() {
        return mTvLeftAnchorValue;
    }

    public TextViewTypeFaced getmTvRightAnchorValue() {
        return mTvRightAnchorValue;
    }

    public RelativeLayoutSubHeader(Context context) {
        super(context);
        initView(context);
    }

    public RelativeLayoutSubHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RelativeLayoutSubHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RelativeLayoutSubHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context ctx) {
        // The layout's children are attached to this view. findViews then looks up the ids, and
        // setClickListeners needs those views to exist.
        LayoutInflater.from(ctx).inflate(R.layout.subheader_fl, this);
        findViews();
        setClickListeners();
        setupExtras();
    }

    private void findViews(){
        mTvLeftAnchor = (TextViewTypeFaced) findViewById(R.id.shfl_tv_leftAnchor);
        mTvLeftAnchorValue = (TextViewTypeFaced) findViewById(R.id.shfl_tv_leftAnchorValue);
        mTvRightAnchorValue = (TextViewTypeFaced) findViewById(R.id.shfl_tv_rightAnchorValue);
        mTvCenetredTextView = (TextViewTypeFaced) findViewById(R.id.shfl_tv_centeredtext);
        mTvCenetredSubView = (TextViewTypeFaced) findViewById(R.id.shfl_tv_centeredsubtext);
        mTvRightAnchor = (TextViewTypeFaced) findViewById(R.id.shfl_tv_rightAnchor);
        mLlRootViewChild = (LinearLayout) findViewById(R.id.shfl_ll_rootViewChild);
        mLlEmptyCenterViewWrapper = (LinearLayout) findViewById(R.id.shfl_ll_empty_centered_view_wrapper);
        mVBottomDivider = findViewById(R.id.shfl_v_bottom_divider);
    }

    /**
     * The centered subtext gets no click listener, so taps on it are never reported.
     */
    private void setClickListeners(){
        mTvLeftAnchor.setOnClickListener(this);
        mTvLeftAnchorValue.setOnClickListener(this);
        mTvRightAnchorValue.setOnClickListener(this);
        mTvRightAnchor.setOnClickListener(this);
        mTvCenetredTextView.setOnClickListener(this);
    }

    private void setupExtras(){

    }

    /************************************************************************/
    /* On Click Listener
    /************************************************************************/
    @Override
    public void onClick(View v) {
        // The nested if/else chain binds to the inner if, so nothing is reported when the listener
        // is null. Each clickable text maps to its own fixed action string, and the tapped view is
        // passed back with it.
        if(mOnSubHeaderClickListener!=null)
            if(v ==mTvLeftAnchor)mOnSubHeaderClickListener.onSubHeaderClick("mStrValueSubHeaderClickedLeftAnchor", mTvLeftAnchor);
        else if(v== mTvLeftAnchorValue)mOnSubHeaderClickListener.onSubHeaderClick("mStrValueSubHeaderClickedLeftAnchorValue", mTvLeftAnchorValue);
        else if(v == mTvRightAnchor) mOnSubHeaderClickListener.onSubHeaderClick("mStrValueSubHeaderClickedRightAnchor", mTvRightAnchor);
        else if(v== mTvRightAnchorValue) mOnSubHeaderClickListener.onSubHeaderClick("mStrValueSubHeaderClickedRightAnchorValue", mTvRightAnchorValue);
        else if(v==mTvCenetredTextView) mOnSubHeaderClickListener.onSubHeaderClick("mStrValueSubHeaderClickedCenterBlackTextAnchorValue", mTvCenetredTextView);

    }

    /************************************************************************/
    /* OnSubHeaderClickListener
    /************************************************************************/
    public void setmOnSubHeaderClickListener(OnSubHeaderClickListener l){
        // Null is accepted here, and onClick then ignores every tap.
        this.mOnSubHeaderClickListener = l;
    }

    public OnSubHeaderClickListener getmOnSubHeaderClickListener(){
        return this.mOnSubHeaderClickListener;
    }

    /************************************************************************/
    /* Setter && Getter
    /************************************************************************/
    public void setLeftAnchorText(String strText)
    {
        // Each setter skips the update when its view was not found in the inflated layout.
        if(mTvLeftAnchor!=null)
            mTvLeftAnchor.setText(strText);
    }

    public void setLeftAnchorValueText(String strText)
    {
        if(mTvLeftAnchorValue!=null)
            mTvLeftAnchorValue.setText(strText);
    }

    public void setRightAnchorText(String strText)
    {
        if(mTvRightAnchor!=null)
            mTvRightAnchor.setText(strText);
    }

    public void setRightAnchorValueText(String strText)
    {
        if(mTvRightAnchorValue!=null)
            mTvRightAnchorValue.setText(strText);
    }

    public void setCenetredBlackTextViewText(String strText){
        // Setting text also makes the view visible, even when the text is empty.
        if(mTvCenetredTextView!=null) {
            mTvCenetredTextView.setVisibility(View.VISIBLE);
            mTvCenetredTextView.setText(strText);
        }
    }

    public void setCenetredBlackSubTextViewText(String strText)
    {
        if(mTvCenetredSubView!=null){
            mTvCenetredSubView.setVisibility(View.VISIBLE);
            mTvCenetredSubView.setText(strText);
        }
    }

    /**
     * Unlike the setters, these three call the views directly, so they rely on the inflated layout
     * containing those ids.
     */
    public void showCenteredText(){
        mTvCenetredTextView.setVisibility(View.VISIBLE);
    }

    public void hideCenteredSubText(){
        mTvCenetredSubView.setVisibility(View.GONE);
    }

    public void hideBottomDivider(){
        mVBottomDivider.setVisibility(View.GONE);
    }

    public void hideView(){
        // Hides the whole header with GONE, so it also gives up its layout space.
        this.setVisibility(GONE);
    }
    /************************************************************************/
    /* Helpers
    /************************************************************************/
    public void clearContent(){
        // Empties the center wrapper of any views added to it and blanks the centered text. The
        // visibility of both is left as it is.
        if(mLlEmptyCenterViewWrapper!=null)
            mLlEmptyCenterViewWrapper.removeAllViews();
        mTvCenetredTextView.setText("");
    }
}
