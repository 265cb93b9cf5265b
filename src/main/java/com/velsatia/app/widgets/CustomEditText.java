package com.velsatia.app.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.Utils;

/**
 * Extended edit text class.
 * •Extended for getting keyboard status.
 * 
 *         <Br>
 *         o calls listener if soft inputs shown or not.
 *         
 *         <Br>
 *         o calls listener if soft inputs height.
 */
public class CustomEditText extends EditText
{

    // variables for view.
    private OnSizeChangedlistener sizeChangedListener = new OnSizeChangedlistener()
    {
        @Override
        public void onViewSizeChanged(int w, int h, int oldw, int oldh)
        {
            // dummy.
        }
    };
    
    public interface OnSizeChangedlistener
    {
        public void onViewSizeChanged(int w, int h, int oldw, int oldh);
    }
    
    // variables for Keyboard.
    private Rect visibleFrame = new Rect();
    /**
     * Recomputed by updateKeyboardState on every focus change and on layout while focused.
     */
    private int keyboardHeight = 0;
    
    // Re-measures once the window has been resized, for example after the keyboard opens.
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            if (keyboardVisibilityState == 0)
            {
                updateKeyboardState();
            }
        }
    };
    /**
     * 0 means focused with the keyboard requested, and 1 means unfocused. It starts at 1.
     */
    private int keyboardVisibilityState =1;
    
    /**
     * Same no-op default as the size listener, and a null passed to the setter would fail on the
     * next focus change.
     */
    private KeyboardVisibilityChangedListener keyboardVisibilityListener = new KeyboardVisibilityChangedListener()
    {
        @Override
        public void onVisibilityChanged(Boolean visible)
        {
            // dummy.
        }
    };

    /**
     * Constructor of the Edit Text.
     * 
     * @param context
     *            Context
     */
    public CustomEditText(Context context)
    {
        super(context);
        applyAttributes(null);
    }
    
    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(attrs);
    }
    
    public CustomEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }
    
    /**
     * @return the mIntKeyboardVisibilityState
     */
    public int getmIntKeyboardVisibilityState()
    {
        return keyboardVisibilityState;
    }
    
    /**
     * @param mIntKeyboardVisibilityState
     *            the mIntKeyboardVisibilityState to set
     */
    public void setmIntKeyboardVisibilityState(int mIntKeyboardVisibilityState)
    {
        this.keyboardVisibilityState = mIntKeyboardVisibilityState;
    }
    
    /**
     * @param mkeyboardVisibilityChangedListener
     *            the keyboardVisibilityChangedListener to set
     */
    public void setmKeyboardVisibilityChangedListener(
            KeyboardVisibilityChangedListener mkeyboardVisibilityChangedListener)
    {
        this.keyboardVisibilityListener = mkeyboardVisibilityChangedListener;
    }
    
    /**
     * @return the keyboard Height
     */
    public int getmIntkeyBoardHeight()
    {
        // Returns the height from the last measurement, not a fresh one.
        HomerLogger.b("keyBoardHeight == " + keyboardHeight);
        return keyboardHeight;
    }
    
    /**
     * @param keyBoardHeight
     *            the keyBoard Height to set
     */
    public void setmIntkeyBoardHeight(int keyBoardHeight)
    {
        this.keyboardHeight = keyBoardHeight;
        HomerLogger.b("keyBoardHeight == " + keyBoardHeight);
    }
    
    /**
     * @return the visibleFrame
     */
    public Rect getmRectVisibleFrame()
    {
        return visibleFrame;
    }
    
    /**
     * @param visibleFrame
     *            the visibleFrame to set
     */
    public void setmRectVisibleFrame(Rect visibleFrame)
    {
        // Replaces the stored Rect, so a Rect obtained earlier keeps its old values.
        this.visibleFrame = visibleFrame;
    }
    
    /**
     * @return the mOnSizeChangedlistener
     */
    public OnSizeChangedlistener getmOnSizeChangedlistener()
    {
        return sizeChangedListener;
    }
    
    /**
     * @param mOnSizeChangedlistener
     *            the mOnSizeChangedlistener to set
     */
    public void setmOnSizeChangedlistener(OnSizeChangedlistener mOnSizeChangedlistener)
    {
        this.sizeChangedListener = mOnSizeChangedlistener;
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused)
        {
            // The listener is told true before showKeyboard runs. The height is measured again on
            // each layout while focused, so it follows the window once the keyboard resizes it.
            keyboardVisibilityState = 0;
            keyboardVisibilityListener.onVisibilityChanged(true);
            Utils.showKeyboard(getContext(), this);
            HomerLogger.b("keyboard showing ");
            updateKeyboardState();
        }
        else
        {
            // No hide call is made here. Only the state, the listener and the measurement change.
            keyboardVisibilityState = 1;
            keyboardVisibilityListener.onVisibilityChanged(false);
            HomerLogger.b("keyboard hidden ");
            updateKeyboardState();
        }
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onDetachedFromWindow()
    {
        getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forwarded after super so the view already has its new size.
        sizeChangedListener.onViewSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        
        // Handled before the IME, so releasing BACK drops focus and fires onFocusChanged(false).
        // The event still reaches super and is not consumed here.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_UP))
        {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
    
    /**
     * function to apply text styles.
     * 
     * @param attrs
     */
    public void applyAttributes(AttributeSet attrs)
    {
        if (attrs == null)
        {
            setTypeface(Typeface.create("sans-serif", Typeface.NORMAL), -1);
            return;
        }
        // Same typeface rule as CustomButton: style -1 turns off synthetic bold or italic.
        setTypeface(Typeface.create("sans-serif", attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android","textStyle",Typeface.NORMAL)),
                -1);
    }
    
    /**
     * function to apply text styles.
     * 
     * @param style
     */
    public void setTextStyle(int style)
    {
        // A style above 0 fakes bold or italic on the current typeface, and 0 clears it.
        setTypeface(getTypeface(), style);
    }
    
    /**
     * Interface - Keyboard Visibility Changed Listener.
     * <br>
     * Interface fot handling of soft inputs show or not.
     * Call when focus come or going from Edit text.
     */
    
    public interface KeyboardVisibilityChangedListener
    {
        public  void onVisibilityChanged(Boolean mBtnShowing);
    }
    
    // Keyboard update - Functionality.
    
    /**
     * This function updates visible area on user keyboard enter.
     * - for keyboard height.
     * - for keyboard status.
     * - for keyboard view visibility.
     */
    public void updateKeyboardState()
    {
        View activityRootView = getRootView();
        //r will be populated with the coordinates of your view that area still visible.
        Rect r = new Rect();         
        activityRootView.getWindowVisibleDisplayFrame(r);
        setmRectVisibleFrame(r);
        
        // Any part of the root outside the visible frame counts as keyboard. With a root 1920 tall
        // and a frame from 72 to 1100, the height is 1920 - 1028 = 892. A status bar alone gives a
        // nonzero value.
        int keyboardHeight = activityRootView.getHeight() - (r.bottom - r.top);
        setmIntkeyBoardHeight(keyboardHeight);
        HomerLogger.b("keyboard height from CustomeditText  == " + keyboardHeight);
        HomerLogger.b("keyboard previewAreaRectangle.bottom  from CustomeditText  == " + r.bottom);
        HomerLogger.b("keyboard previewAreaRectangle.top  from CustomeditText  == " + r.top);
        
    }
    
}
