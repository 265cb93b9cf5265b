/*
 * One page of an onboarding pager, configured entirely from its arguments. A normal page shows
 * text and an image and stores its position as a tag, so tapping it asks IntroPagerActivity for
 * the next page. A button page shows a get-started control instead. Tapping it sends an analytics
 * event, stores the intro-done flag, finishes the activity and may open registration.
 */
package com.velsatia.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.activities.IntroPagerActivity;
import com.velsatia.app.register_and_verify.RegistrationActivity;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.Utils;

public class IntroPageFragment extends FragmentBase {

	private RelativeLayout rootLayout, getStartedLayout;
	private LinearLayout getStartedContainer;
	private ImageView introImage;
	private TextView sliderText;
	private TextView sliderText2;
	private TextView getStartedText;

	/**
	 * -1 means no value was supplied.
	 */
	private int imageResId = -1, position = -1;
	private String text = "";
	/**
	 * Boxed, but never null here: it defaults to false and is only replaced from the Bundle.
	 */
	private Boolean showButton = false;

	/**
	 * The position is required and must be non-negative, or this throws. The image id is stored
	 * only when positive, and null values are left out so the defaults apply.
	 */
	public static IntroPageFragment newInstance(Integer position, String text,
			Integer imageResId, Boolean showButton) {

		IntroPageFragment introPageFragment = new IntroPageFragment();

		Bundle args = new Bundle();

		if (position == null || position < 0) {
			throw new IllegalArgumentException(
					"We require Fragment Position For intro Fragment to work ; please make sure you provide the position of the fragment in the view pager");
		}
		args.putInt("mStrKeyExtraInfoIntPos", position);

		if (text != null) {
			args.putString("mStrKeyExtraInfoStrText", text);
		}
		if (imageResId != null && imageResId > 0) {
			args.putInt("mStrKeyExtraInfoImageResId", imageResId);
		}

		if (showButton != null) {
			args.putBoolean("mStrKeyExtraInfoBoolShowButton", showButton);
		}

		introPageFragment.setArguments(args);

		return introPageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Requires non-null arguments, because readArguments calls containsKey directly; instances
		// built by newInstance always have them.
		readArguments(getArguments());

		View introView = inflater.inflate(R.layout.intro_pager_img, null);
		// bindView runs findViews, setListeners and then setUpFrag, after the arguments are read.
		bindView(introView);

		return introView;
	}

	@Override
	public void findViews(View v) {
		super.findViews(v);

		sliderText = (TextView) v.findViewById(R.id.txt_image_slider);
		rootLayout = (RelativeLayout) v.findViewById(R.id.intro_fl_rl_rootView);
		sliderText2 = (TextView) v.findViewById(R.id.txt_image_slider2);
		introImage = (ImageView) v.findViewById(R.id.intro_pager_image);
		getStartedLayout = (RelativeLayout) v.findViewById(R.id.getStarted);
		getStartedText = (TextView) v.findViewById(R.id.btnGetStarted);
		getStartedContainer = (LinearLayout) v.findViewById(R.id.btnGetStartedCont);
	}

	@Override
	public void setListeners(View v) {
		super.setListeners(v);

		rootLayout.setOnClickListener(this);
		// Relies on showButton being read before bindView; the button only responds on a button
		// page.
		if (showButton) {
			getStartedContainer.setOnClickListener(this);
		}

	}

	@Override
	public void setUpFrag(View v) {

		super.setUpFrag(v);

		setupContent();
	}

	/**
	 * onClick reads this tag back as the current page index.
	 */
	private void applyPositionTag() {
		rootLayout.setTag(position);

	}

	private void loadImageResource() {
		try {
			// Both checks must pass. An unknown id makes getResourceName throw, which
			// isValidResource turns into false.
			if (imageResId > 0 && isValidResource(getActivity(), imageResId)) {
				introImage.setImageResource(imageResId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyText() {
		sliderText2.setText(text);
	}

	private void setupContent() {
		// A button page skips text, image and tag, so the root tag stays unset. A root tap then
		// passes null to goToNextPage, whose unboxing throws and is caught in onClick.
		if (showButton) {
			getStartedLayout.setVisibility(View.VISIBLE);
		} else {
			applyText();
			loadImageResource();
			applyPositionTag();
		}
	}

	private void readArguments(Bundle arguments) {
		if (arguments.containsKey("mStrKeyExtraInfoIntPos")) {
			position = arguments.getInt("mStrKeyExtraInfoIntPos");
		}

		if (arguments.containsKey("mStrKeyExtraInfoStrText")) {
			text = arguments.getString("mStrKeyExtraInfoStrText");
		}

		if (arguments.containsKey("mStrKeyExtraInfoImageResId")) {
			imageResId = arguments.getInt("mStrKeyExtraInfoImageResId");
		}
		if (arguments.containsKey("mStrKeyExtraInfoBoolShowButton")) {
			showButton = arguments.getBoolean("mStrKeyExtraInfoBoolShowButton");
		}
	}

	/**
	 * Returns false for a null context or an id the resources cannot name.
	 */
	public Boolean isValidResource(Context context, int resId) {
		if (context == null)
			return false;
		String val = null;
		try {
			val = context.getResources().getResourceName(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return val != null;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == getStartedContainer) {

			try {
				GACustomVariables vars = new GACustomVariables();
				Utils.fillAnalyticsVariables(vars, "");
				GATracker.sendBrowseFunnel("COMPLETED_ONBOARDING", "", 1L,
						vars);
				finishOnboarding();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (v == rootLayout) {
			try {
				goToNextPage((Integer) v.getTag());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The flag is stored first, then the activity is finished. Registration opens when
	 * isFirstTimeLaunch is true or absent, since the default is true.
	 */
	private void finishOnboarding() {

		CustomSaltEncryptedPreferenceHelper.putBoolean("intro_done", true);
		getActivity().finish();

		// Check if this is user's very first visit
		if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean(
				"isFirstTimeLaunch", true)) {

			Intent i = new Intent(getActivity(), RegistrationActivity.class);
			startActivity(i);
		}
	}

	/**
	 * The first check returns when tag + 1 is negative: tags below -1, or Integer.MAX_VALUE, which
	 * wraps. With 3 pages, tag 2 stops and tag 1 moves to page 2. A host that is not
	 * IntroPagerActivity throws on the cast, which onClick catches.
	 */
	private void goToNextPage(Integer currentTag) {

		if (currentTag + 1 < 0)
			return;
		if (currentTag >= ((IntroPagerActivity) getActivity())
				.getNumberOfPages() - 1)
			return;

		((IntroPagerActivity) getActivity()).setPage(currentTag + 1);
	}
}
