/*
 * Shows the user's chat threads in a list fed by a CursorLoader over ChatListModel rows. Row taps
 * are routed by index: two negative codes open the privacy page or the invite share, and other
 * indices open the chat screen. A rate-us dialog is created when the view is bound and is shown
 * after a background thread count reaches 10 or more. While the fragment is resumed, a local
 * broadcast receiver refreshes the list when contacts finish syncing, and the subheader shows the
 * conversation count.
 */
package com.velsatia.app.chat.archive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.content.ContentProvider;
import com.crashlytics.android.Crashlytics;
import com.github.fernandodev.easyratingdialog.library.EasyRatingDialog;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.AboutActivity;
import com.velsatia.app.activities.DiscussActivity;
import com.velsatia.app.models.ChatListModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.FragmentMotherShipPod;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.InvitationHelper;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.ViewHolderClickListener;
import com.velsatia.app.widgets.recyclerview.ItemDecorationEmptyHeaderPadding;
import com.velsatia.app.xmpp.SWXmppDB;

public class FragmentChatArchive extends FragmentMotherShipPod {
	LinearLayoutManager layoutManager = null;
	private RecyclerView recyclerView;
	private ChatArchiveRecyclerAdapter adapter;
	/**
	 * Cached thread count where 0 means not yet counted, so the database is queried again on each
	 * check until it returns a positive size.
	 */
	private Integer threadCount = 0;
	private EasyRatingDialog rateUsDialog;

	BroadcastReceiver broadcastReceiver;

	LocalBroadcastManager broadcastManager = null;

	private void showRateUsDialogIfNeeded() {
		final TimeLogger timeLogger = new TimeLogger(
				"FragmentChatArchive::showRateUsDialogIfNeeded");
		// Counts threads off the main thread, then on the main thread shows the dialog when the
		// cached count is 10 or more; for example 12 threads shows it and 9 do not. Errors from
		// the dialog are swallowed.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				timeLogger.logElapsed("Background Start Time");
				Boolean threadCount = threadCountBelowLimit();
				timeLogger.logElapsed("Background End Time");
				return threadCount;
			}

			@Override
			protected void onPostExecute(Boolean threadBelowLimit) {
				timeLogger.logElapsed("PostExecute Start Time");
				super.onPostExecute(threadBelowLimit);
				if (threadCount >= 10) {
					try {
						rateUsDialog.showIfNeeded();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				timeLogger.logElapsed("PostExecute End Time");
			}
		}.execute();
	}

	/**
	 * Besides returning the comparison, this fills the threadCount field, which onPostExecute
	 * reads.
	 */
	public Boolean threadCountBelowLimit() {
		if (threadCount <= 0)
			threadCount = SWXmppDB.getAllThreads().size();
		return (threadCount < 10) ? true : false;
	}

	private void createRateUsDialog() {
		rateUsDialog = new EasyRatingDialog(getActivity());
	}

	@Override
	public int getLogSrc() {
		return 13;
	}

	@Override
	public void onResume() {
		super.onResume();
		((ActivityMotherShip) getActivity()).setPageType(ActivityMotherShip.PAGE.ARCH_CHAT);
		((ActivityMotherShip) getActivity()).setHeaderTitle("My Conversations", 0);

		// If the adapter is still null, updateSubHeader throws; catching it here lets resume go on
		// to register the receiver.
		try {
			updateSubHeader();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Registered here and unregistered in onPause, so list refreshes arrive only while the
		// fragment is resumed.
		registerContactsReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister the contact reciever.
		getBroadcastManager().unregisterReceiver(broadcastReceiver);
	}

	private LocalBroadcastManager getBroadcastManager() {
		if (broadcastManager == null) {
			// Uses the application instance, so the manager does not depend on the fragment's
			// current activity.
			broadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getInstance());
		}

		return broadcastManager;
	}

	private void registerContactsReceiver() {

		// The receiver is built once and reused, so onPause unregisters the same instance that
		// each resume registers.
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Guards against a broadcast arriving while no adapter exists.
					if (adapter != null) {
						// Refresh the list once the contacts are synced.
						adapter.notifyDataSetChanged();
					}
				}
			};
		}

		getBroadcastManager()
				.registerReceiver(broadcastReceiver,
						new IntentFilter(
								"com.velsatia.app.address_book.ACTION.CONTACTS_SYNCED"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.layout_arch_chats, container, false);
		bindView(rootView);
		return rootView;
	}

	@Override
	public void bindView(View mainView) {
		super.bindView(mainView);
		// The dialog must exist before onStart calls rateUsDialog.onStart; bindView runs from
		// onCreateView, which the fragment lifecycle calls before onStart.
		createRateUsDialog();
		showRateUsDialogIfNeeded();
	}

	@Override
	public void findViews(View rootView) {
		super.findViews(rootView);
		try {
			recyclerView = (RecyclerView) rootView
					.findViewById(R.id.archiveChatListView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setListeners(View rootView) {
		super.setListeners(rootView);
	}

	@Override
	public void setUpFrag(View rootView) {
		super.setUpFrag(rootView);
		setupRecyclerView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void updateSubHeader() {
		// Counts below 2 show the generic title; for example 1 gives "My Conversations" and 5
		// gives "5 conversations".
		String messageLabel = (adapter.getCountCursor() < 2) ? "My Conversations"
				: (adapter.getCountCursor() + " conversations");
		if (getActivityMotherShip() != null) {
			getActivityMotherShip().getCvRlSubHeader()
					.setCenetredBlackTextViewText(messageLabel);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		recyclerView.clearOnScrollListeners();

		// Detach the LayoutManager from the RecyclerView.
		if (recyclerView.getLayoutManager() != null) {
			// The layoutManager field outlives the view and is reused by setupRecyclerView. A
			// LinearLayoutManager can belong to only one RecyclerView at a time, so it is detached
			// before a new view is built.
			recyclerView.setLayoutManager(null);
		}
	}

	private void setupRecyclerView() {
		// The adapter and layout manager are kept across view recreation; only the new
		// RecyclerView gets them attached, along with a fresh header-padding decoration.
		if (adapter == null) {
			adapter = new ChatArchiveRecyclerAdapter(this, getActivity(), null,
					new ViewHolderClickListener() {
						@Override
						public void onItemClick(int index) {
							// Negative codes -101 and -100 mark the privacy and invite rows; other
							// indices pass on only from 0 through itemCount - 2, e.g. 0 to 3
							// with 5 items.
							if (index == -101) {
								onPrivacyClicked();
							} else if (index == -100) {
								FragmentChatArchive.onInviteClicked(getActivity());
							} else if (index >= 0 && index <= adapter.getItemCount() - 2) {
								onChatClicked(index);
							}
						}
					});
		}
		// layout manager
		if (layoutManager == null) {
			layoutManager = new LinearLayoutManager(getActivity());
		}

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		recyclerView.addItemDecoration(new ItemDecorationEmptyHeaderPadding(getActivity(), 1));
		
		// loader for chats
		getActivity().getSupportLoaderManager().initLoader(
				2,
				null,
				new LoaderManager.LoaderCallbacks<Cursor>() {
					// initLoader on the activity's loader manager reuses an existing loader with
					// id 2, so this runs only when none exists yet.
					@Override
					public Loader<Cursor> onCreateLoader(int id,
							Bundle args) {
						// The selection keeps rows not flagged deleted that have a non-empty
						// lastProduct or lastMessage, and sorts them by newest timestamp first.
						return new CursorLoader(getActivity(),
								ContentProvider.createUri(ChatListModel.class,
										null), null, "isDeleted is not 1 and ((lastProduct is not null and lastProduct is not '') "
										+ "or (lastMessage is not null and lastMessage is not ''))", null, "timestamp DESC");
					}

					@Override
					public void onLoadFinished(
							Loader<Cursor> loader,
							Cursor data) {
						// The cursor is swapped in before the subheader is updated so the count
						// reflects the loaded rows; the activity callback is skipped once the
						// fragment is detached.
						adapter.swapCursor(data);
						updateSubHeader();
						if (getActivity() != null) {
							getActivityMotherShip().onBottomBarReady();
						}
					}

					@Override
					public void onLoaderReset(
							Loader<Cursor> loader) {
						// Hands the adapter no cursor so it stops using the one being reset, then
						// resets the header from the empty adapter.
						adapter.swapCursor(null);
						updateSubHeader();
						if (getActivity() != null) {
							getActivityMotherShip().onBottomBarReady();
						}
					}
				});
	}

	/**
	 * Static so other screens can start the invite share with their own activity. A null activity
	 * does nothing, and a failure while sending the analytics event is caught after the share has
	 * already started.
	 */
	public static void onInviteClicked(Activity activity) {
		if (activity != null) {
			InvitationHelper.shareText(activity);
			try {
				GACustomVariables customVariables = new GACustomVariables();
				Utils.fillAnalyticsVariables(customVariables, "");
				GATracker.sendInviteFunnel(
						"INVITE_FRIENDS_CLICKED",
						"", 1L, customVariables);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		rateUsDialog.onStart();
		((ActivityMotherShip) getActivity()).trackScreen("Chat Archive Page");
	}

	/**
	 * Sends the privacy analytics event before launching the about page, which receives its page
	 * address in the url extra.
	 */
	public void onPrivacyClicked() {
		Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
		aboutIntent.putExtra("url",
				"http://www.shopapp.example/about_mobileapp");
		GACustomVariables customVariables = new GACustomVariables();
		Utils.fillAnalyticsVariables(customVariables, null);
		GATracker.sendJoinFunnel(
				"PRIVACY_CLICKED", "",
				1L, customVariables);
		startActivity(aboutIntent);
	}

	public void onChatClicked(int index) {
		HomerLogger.log("click", "click received" + adapter.getItemCount());
		try {
			ChatListModel chatData = adapter.getChatItem(index);
			// Rows with no chat item or no thread open nothing, and any failure is logged to
			// Crashlytics instead of crashing the tap.
			if (null == chatData || ChatArchiveDataProvider.hasNoThread(chatData)) {
				return;
			}
			startActivity(DiscussActivity.createChatIntent(getActivity(), chatData));
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	public void scrollToTop() {
		// Guards against calls made before the view exists, before an adapter is set, or when the
		// list is empty.
		if (recyclerView != null && recyclerView.getAdapter() != null
				&& recyclerView.getAdapter().getItemCount() > 0) {
			recyclerView.smoothScrollToPosition(0);
		}
	}
}
