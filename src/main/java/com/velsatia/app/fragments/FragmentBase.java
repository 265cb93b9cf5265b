/*
 * Base fragment that sets up its view in a fixed order. initView finds views, then sets listeners,
 * then stores the root. It then either notifies the UI-loaded listener directly, when an inflater
 * is passed, or runs setUpFrag, whose default also notifies that listener. Subclasses override
 * these hooks and call bindView from onCreateView. A static helper loads two shared counts from
 * SWXmppDB off the main thread and reports back through BuysAndPicsCountListener.
 */
package com.velsatia.app.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.velsatia.app.xmpp.SWXmppDB;

public class FragmentBase extends Fragment implements View.OnClickListener {

	private FragmentActivity activity;

	public static final Object lock = new Object();

	/**
	 * Shared by every instance. They stay 0 until loadBuysAndPicsCount finishes, and each call
	 * overwrites them from the background thread.
	 */
	private static int buysCount = 0;
	private static int picksCount = 0;

	protected View rootView;
	private OnFragmentClickListener clickListener = null;
	/**
	 * A no-op default gives notifyUiLoaded something to call before any listener is set.
	 */
	private OnFragmentUiLoadedListener uiLoadedListener = new OnFragmentUiLoadedListener() {
		@Override
		public void onUiLoaded(FragmentBase f) {
		}
	};

	public static int getBuysCount() {
		return buysCount;
	}

	public static int getPicksCount() {
		return picksCount;
	}

	/**
	 * The queries run in doInBackground. onPostExecute runs on the main thread after both counts
	 * are stored, so the listener sees fresh values; listener must be non-null.
	 */
	public static void loadBuysAndPicsCount(
			final BuysAndPicsCountListener listener) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				picksCount = SWXmppDB.getActivePicksCount();
				buysCount = SWXmppDB.getActiveBuysCount();
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				super.onPostExecute(v);
				listener.onCountsLoaded();
			}
		};

		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
		// the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public OnFragmentUiLoadedListener getmFragmentUiLoadedListener() {
		return uiLoadedListener;
	}

	public void setmFragmentUiLoadedListener(OnFragmentUiLoadedListener uiLoadedListener) {
		this.uiLoadedListener = uiLoadedListener;
	}

	public OnFragmentClickListener getmInterfaceOnClickListeners() {
		return clickListener;
	}

	public void setmInterfaceOnClickListeners(OnFragmentClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void onVisible() {

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Passing a null inflater makes initView take the setUpFrag path.
	 */
	public void bindView(View v) {
		initView(v, null);
	}

	/**
	 * findViews must come before setListeners, because subclass setListeners uses the fields that
	 * findViews assigns.
	 */
	public void initView(View v, LayoutInflater inflater) {
		findViews(v);
		setListeners(v);
		rootView = v;
		// With an inflater, setUpFrag is skipped entirely and only the listener is notified.
		if (inflater != null) {
			notifyUiLoaded(v, inflater);
		} else {
			setUpFrag(v);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void findViews(View v) {

	}

	public void setListeners(View v) {

	}

	/**
	 * Subclasses that call super.setUpFrag first fire onUiLoaded before doing their own setup.
	 */
	public void setUpFrag(View v) {
		notifyUiLoaded(v, null);
	}

	public void notifyUiLoaded(View v, LayoutInflater inflater) {
		getmFragmentUiLoadedListener().onUiLoaded(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws for an activity that is not a FragmentActivity; that becomes an
		// IllegalArgumentException, so attaching fails.
		try {
			this.activity = (FragmentActivity) activity;
		} catch (final Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException(
					"The Activity Should be  a Fragment Activity");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the reference keeps a detached fragment from holding on to its activity.
		activity = null;
	}

	public interface OnFragmentClickListener {
		public void onFragmentClick(Fragment f, View v);
	}

	public interface OnFragmentUiLoadedListener {
		public void onUiLoaded(FragmentBase f);
	}

	public interface BuysAndPicsCountListener {
		public void onCountsLoaded();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
