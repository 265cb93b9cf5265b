/*
 * Full-span holder for a single line of text. Both factories inflate a layout into the given
 * parent without attaching it and look up the text view with id tv_Text; the shorter overload uses
 * the search-bar cell layout. A clickable holder sends root-view taps to the given listener with
 * click sounds on. A non-clickable one gets no listener and has click sounds turned off.
 */
package com.velsatia.app.adapters.view_holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsatia.app.R;

public class StaggeredGridFullSpanTextViewHolder extends StaggeredGridFullSpanDummyViewHolder {
    public static StaggeredGridFullSpanTextViewHolder create(Context context,ViewGroup viewGroup,View.OnClickListener listener,boolean clickable){
        return create(context,viewGroup,listener,clickable,R.layout.layout_frag_search_bar_cell) ;
    }
    public static StaggeredGridFullSpanTextViewHolder create(Context context,ViewGroup viewGroup,View.OnClickListener listener,boolean clickable,int layoutId){
        View searchBar = LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
        return new StaggeredGridFullSpanTextViewHolder(searchBar,listener,clickable);
    }

    public TextView textView;
    private StaggeredGridFullSpanTextViewHolder (View v,View.OnClickListener listener ,boolean clickable){
        super(v);
         // If a custom layout has no view with id tv_Text, textView is null.
         textView = (TextView)v.findViewById(R.id.tv_Text);
        if (clickable) {
           v.setSoundEffectsEnabled(true);
            v.setOnClickListener(listener);
        }
        else {
            v.setSoundEffectsEnabled(false);
        }
    }
}
