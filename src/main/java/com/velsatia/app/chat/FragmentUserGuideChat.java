/*
 * Shows a chat guide overlay whose hand pointer and text alignment depend on a Mode. The mode
 * travels in the fragment arguments and the saved state under one key, and onCreate reads it back
 * before any view exists. findViews, setListeners and setUpFrag override FragmentBase hooks: they
 * look up the views, attach click handling, then apply the mode and tell the hosting
 * DiscussActivity that the guide was shown. A tap on the root layout or on the bottom wrapper
 * closes the guide through the activity's back press.
 */
package com.velsatia.app.chat;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.activities.DiscussActivity;
import com.velsatia.app.fragments.FragmentBase;

public class FragmentUserGuideChat extends FragmentBase {

	private ImageView handMsgView ;
	private ImageView handMsg2View ;
	private TextView userGuideMsgView ;
	private RelativeLayout rootLayout;
	private RelativeLayout bottomClickWrapper;
	
	public enum Mode {
		SENT, RECIEVED
	}
	
	private Mode mode = Mode.SENT;
	
	/**
	 * A null mode adds no arguments, so the fragment keeps its default SENT.
	 */
	public static FragmentUserGuideChat newInstance(Mode mode) {
		final FragmentUserGuideChat f = new FragmentUserGuideChat();
		
		if (mode != null) {
			final Bundle args = new Bundle();
			args.putString(KEY_MODE, mode.name());
			f.setArguments(args);
		}
		
		return f;
	}	

	/**
	 * The same key is used in the creation arguments and in the saved state, so restoreMode can
	 * read either bundle.
	 */
	private static final String KEY_MODE = "mStrKeyArgsMode";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation the mode comes from the arguments. On re-creation it comes from the
		// bundle filled by onSaveInstanceState.
		if (savedInstanceState == null) {
			restoreMode(getArguments());
		} else {
			restoreMode(savedInstanceState);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_MODE, mode.name());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout is inflated without a parent, so its root layout params are not taken from
		// the container.
		View rootView = inflater.inflate(R.layout.layout_user_guide, null) ;
		bindView(rootView) ;
		return rootView ;
	}
	
	/**
	 * A null bundle or a missing key leaves the current mode unchanged. Mode.valueOf throws
	 * IllegalArgumentException for a name that is not a constant of Mode.
	 */
	public void restoreMode(Bundle arguments) {
		if (arguments != null && arguments.containsKey(KEY_MODE)) {
			this.mode = Mode.valueOf(arguments.getString(KEY_MODE));
		}
	}
	
	
	@Override
	public void findViews(View rootView) {
		super.findViews(rootView);
		handMsgView = (ImageView) rootView.findViewById(R.id.lug_iv_HandMsg);
		handMsg2View = (ImageView) rootView.findViewById(R.id.lug_iv_HandMsg2);
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.lug_rl_rootLayout);
		bottomClickWrapper = (RelativeLayout) rootView.findViewById(R.id.lug_rl_bottomEditClickStealWrapper);
		userGuideMsgView = (TextView) rootView.findViewById(R.id.lug_tv_UserGuideMsg);
	}

	@Override
	public void setListeners(View rootView) {
		super.setListeners(rootView);
		rootLayout.setOnClickListener(this);
		bottomClickWrapper.setOnClickListener(this);
	}

	/**
	 * Returns true only when an activity is attached and the fragment is visible and not being
	 * removed. The activity is cast to DiscussActivity, so the host must be that class.
	 */
	public boolean handleBackPressed() {
		if (getActivity() != null && isVisible() && !isRemoving()) {
			((DiscussActivity) getActivity()).onBackPressed();
			return true;
		} else {
			return false;
		}
	}	
	
	@Override
	public void setUpFrag(View v) {
		super.setUpFrag(v);
		// The activity records the guide as shown on every call, including each call that comes
		// through setMode.
		updateLayoutForMode();
		((DiscussActivity) getActivity()).markUserGuideShown();
	}
	
	/**
	 * RECIEVED shows the second hand and right-aligns the text. SENT shows the first hand and
	 * left-aligns it. The other hand is INVISIBLE, so it still takes up its space in the layout.
	 */
	private void updateLayoutForMode() { 
	    switch (mode) {
        case RECIEVED:
        	 handMsg2View.setVisibility(View.VISIBLE);
             handMsgView.setVisibility(View.INVISIBLE);
             userGuideMsgView.setGravity(Gravity.RIGHT);
            break;
        case SENT:
        	handMsg2View.setVisibility(View.INVISIBLE);
            handMsgView.setVisibility(View.VISIBLE);
            userGuideMsgView.setGravity(Gravity.LEFT);
            break;
        default:
            break;
        }
	}
	
	 /**
	  * Re-runs setUpFrag on the inherited rootView. The views must already be bound, because
	  * updateLayoutForMode uses them directly.
	  */
	 public void setMode(Mode mode) {
	        this.mode = mode;
	        setUpFrag(rootView);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (getActivity() != null) {
			// Both tap targets dismiss the guide the same way.
			if (v == bottomClickWrapper || v == rootLayout) {
				getActivity().onBackPressed();
			}
		}
	}
	
}
