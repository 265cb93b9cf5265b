/*
 * Text view that always uses the sans-serif family, with the weight and slant taken from the
 * android:textStyle attribute. It also loads the four compound drawables from its own styleable
 * attributes. Before API 21 those drawables are resolved by resource id through
 * AppCompatResources. setTextStyle lets callers change the style later in the same family.
 */
package com.velsatia.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.velsatia.app.R;

public class TextViewTypeFaced extends AppCompatTextView{

    public TextViewTypeFaced(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(attrs);
        applyCompoundDrawables(context, attrs);
    }

    public TextViewTypeFaced(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(attrs);
        applyCompoundDrawables(context, attrs);
    }

    public TextViewTypeFaced(Context context) {
        // With no attributes there is nothing to read, so the typeface falls back to normal
        // sans-serif and no compound drawables are applied.
        super(context);
        applyTypeface(null);
    }

    public void applyTypeface(AttributeSet attrs) {
        if (attrs != null) {
            // Reads the raw android:textStyle flags (0 normal, 1 bold, 2 italic, 3 both). If the
            // attribute is absent it defaults to 0.
            int typeFace = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", 0);
            Typeface tf = Typeface.create("sans-serif", typeFace);
            // The style passed to TextView is not above zero, so no synthetic bold or italic is
            // added. The style comes only from the Typeface created above.
            setTypeface(tf, -1);
        } else {
            Typeface tf = Typeface.create("sans-serif", Typeface.NORMAL);
            setTypeface(tf, -1);
        }
    }

    void applyCompoundDrawables(Context c, AttributeSet attrs) {
        if (attrs != null) {
            Drawable left, right, top, bottom;
            left = right = top = bottom = null;
            // Indices 1 to 4 of this styleable are read as left, right, top and bottom.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.TextViewTypeFaced);
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                left = a.getDrawable(1);
                right = a.getDrawable(2);
                bottom = a.getDrawable(4);
                top = a.getDrawable(3);
            }else {//below 21
                // Below API 21, each drawable is loaded by resource id through AppCompatResources,
                // which can also inflate vector drawables there. An id of -1 marks a missing
                // attribute and leaves that side null.
                int leftId = a.getResourceId(1, -1);
                int rightId = a.getResourceId(2, -1);
                int bottomId = a.getResourceId(4, -1);
                int topId = a.getResourceId(3, -1);
                if (leftId != -1)
                    left = AppCompatResources.getDrawable(c, leftId);
                if (rightId != -1)
                    right = AppCompatResources.getDrawable(c, rightId);
                if (bottomId != -1)
                    bottom = AppCompatResources.getDrawable(c, bottomId);
                if (topId != -1)
                    top = AppCompatResources.getDrawable(c, topId);
            }
            // Left and right go into the start and end slots, so they swap sides in right-to-left
            // layouts. Null sides get no drawable.
            setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
            a.recycle();
        }
    }

    public void setTextStyle(int fontStyle){
        // Replaces the style in the sans-serif family, using the same flag values as
        // android:textStyle.
        Typeface typeface = Typeface.create("sans-serif", fontStyle);
        setTypeface(typeface, -1);
    }
}
