/*
 * Gives the button a sans-serif typeface whose style comes from the android textStyle attribute in
 * its XML, or normal style when it is built in code; setTextStyle can change the style later.
 */
package com.velsatia.app.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Extended button class to support styled button family.
 * 
 */
public class CustomButton extends Button
{
    
    /**
     * Default Constructor.
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CustomButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }
    
    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(attrs);
    }
    
    public CustomButton(Context context)
    {
        super(context);
        applyAttributes(null);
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
        // A style of -1 means TextView adds no synthetic bold or skew and uses the created
        // typeface as it is.
        setTypeface(Typeface.create("sans-serif", attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android","textStyle",Typeface.NORMAL)),-1);
    }
    
    public void setTextStyle(int style)
    {
        // Keeps the current typeface; for a positive style, TextView fakes any bold or italic that
        // the typeface lacks.
        setTypeface(getTypeface(), style);
    }
    
}
