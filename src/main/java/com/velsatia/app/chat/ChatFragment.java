/*
 * A chat screen for one conversation thread with one contact. It loads the thread's stored
 * messages, shows them in a recycler list with sticky product-image headers, and sends text
 * messages, product messages and chat states through the XMPP manager. Incoming events arrive as
 * local broadcasts, and one static receiver dispatches them to handler methods that update the
 * list, per-message flags and the status line under the contact name. Four structures move
 * together: messages, productMessages, messageIndexById (id to position) and
 * productMessagePositions; each append bumps messageCounter, and each removal rebuilds the index
 * from scratch. onCreateView must run restoreArguments before anything reads threadId or jid, and
 * only then registers receivers, inflates the layout and wires the views.
 */
package com.velsatia.app.chat;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.util.Log;
import com.cocosw.bottomsheet.BottomSheet;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.ActivityBrowsable;
import com.velsatia.app.activities.DiscussActivity;
import com.velsatia.app.adapters.ChatImageListAdapter;
import com.velsatia.app.adapters.ChatListAdapter;
import com.velsatia.app.countersuggest.ActivityCounterSuggest;
import com.velsatia.app.countersuggest.FragmentCounterSuggest;
import com.velsatia.app.fragments.FragmentBase;
import com.velsatia.app.models.ChatListModel;
import com.velsatia.app.models.ChatMessage;
import com.velsatia.app.models.MessageDetailModel;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.utilities.AndroidBug5497Workaround;
import com.velsatia.app.utilities.AnimationProvider;
import com.velsatia.app.utilities.AsyncTaskUpdateProduct;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.InvitationHelper;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SoundEffects;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.CustomButton;
import com.velsatia.app.widgets.CustomEditText;
import com.velsatia.app.widgets.sticky_scroll.CustomRecyclerView;
import com.velsatia.app.widgets.sticky_scroll.DrawOrder;
import com.velsatia.app.widgets.sticky_scroll.HeaderStore;
import com.velsatia.app.widgets.sticky_scroll.Section;
import com.velsatia.app.widgets.sticky_scroll.SectionsProvider;
import com.velsatia.app.widgets.sticky_scroll.StickyHeadersBuilder;
import com.velsatia.app.widgets.sticky_scroll.StickyHeadersItemDecoration;
import com.velsatia.app.xmpp.SWMessageListener;
import com.velsatia.app.xmpp.SWNotificationService;
import com.velsatia.app.xmpp.SWXmppDB;
import com.velsatia.app.xmpp.SWXmppService;
import com.velsatia.app.xmpp.SWbroadcaster;
import com.velsatia.app.xmpp.XMPPManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smackx.chatstates.ChatState;

import uk.co.senab.photoview.PhotoView;

/**
 * Implements the layout, keyboard-visibility and edit-text size callbacks so that each of these
 * events can move the input footer and adjust the list's bottom margin to match.
 */
public class ChatFragment extends FragmentBase implements AndroidBug5497Workaround.OnLayoutListenerForFullScreenPage, CustomEditText.KeyboardVisibilityChangedListener, CustomEditText.OnSizeChangedlistener {
	///////////Instance Variables///////////
	private ScrollView productScroll;
	/**
	 * The product preview panel views; closeProductPreview resets their listeners and visibility,
	 * and this class does nothing else with them.
	 */
	private PhotoView productImage;
	private TextView productBuyButton;

	/**
	 * Both counterWrapper and the counter image route to the same suggest-menu branch of
	 * ChatClickListener.
	 */
	private RelativeLayout counterWrapper;
	/**
	 * Clicking it asks InvitationHelper to dial the contact's jid.
	 */
	private TextView notJoinedButton;

	private TextView recipientText;
	/**
	 * Status line under the contact name; the broadcast handlers set it to "online", "is
	 * typing...", "connecting..." and similar texts.
	 */
	private TextView stateText;
	private ImageView backImage;
	private RelativeLayout footer;
	private CustomEditText messageEditText;
	private ImageView counterImage;
	private CustomButton sendButton;
	/**
	 * Public because the bounce animations and onCreateView scroll through it after the adapter is
	 * attached.
	 */
	public LinearLayoutManager layoutManager;
	/**
	 * Its bottom margin is set to footerHeight so the last message is not hidden behind the
	 * footer.
	 */
	private CustomRecyclerView messageList;
	/**
	 * Shown only while the list is scrolled to the very top; clicking it opens the chat user
	 * guide.
	 */
	private TextView helpText;

	/**
	 * Broadcast Receiver for receiving broadcasts from XMPP connection
	 */
	private static BroadcastReceiver receiver;

	/**
	 * BroadCastManager for receiver
	 */
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Set once a composing state has been sent. sendPaused, sendAvailable and cancelTyping clear
	 * it, so only one composing state goes out per burst of typing.
	 */
	private boolean isTyping = false;
	/**
	 * Shared by the suggesting and buying states, and cleared by sendPaused, sendAvailable or
	 * resetSuggesting. While it is true, neither sendIsSuggesting nor sendBuyingStatus sends
	 * anything, so a buying state also blocks a later suggesting state until the flag is cleared.
	 */
	private boolean isSuggesting = false;

	/**
	 * Generic click listener for detecting view clicks
	 */
	private ChatClickListener clickListener2 = new ChatClickListener();

	/**
	 * Custom textwatcher for detecting typing statuses
	 */
	private ChatTextWatcher textWatcher = new ChatTextWatcher();

	/**
	 * Array list of messages held in this Windows (text and product messages)
	 */
	private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();


	/**
	 * List to hold only the Product Messages in the chat.
	 */
	private ArrayList<ChatMessage> productMessages = new ArrayList<ChatMessage>();
	/**
	 * Maps ids to message indices. Used for quick id lookups
	 */
	private HashMap<String, Integer> messageIndexById = new HashMap<String, Integer>();
	/**
	 * Next index to assign in messageIndexById
	 */
	private int messageCounter = 0;
	/**
	 * Positions of the product messages within 'messages'
	 */
	private ArrayList<Integer> productMessagePositions = new ArrayList<Integer>();

	/**
	 * Either taken from the arguments or saved state, or generated as the current epoch
	 * milliseconds in text form for a brand-new chat.
	 */
	private String threadId;
	private static String productKey = "product";
	/**
	 * Also written into the saved state for new chats, so that a recreated fragment loads the same
	 * thread instead of generating a new id.
	 */
	private static String threadIdKey = "mStrKeyThreadId";
	private static String numberKey = "number";
	/**
	 * When present and true in a bundle without a thread id, restoreArguments creates a fresh
	 * time-based thread id.
	 */
	private static String generateThreadIdKey = "generate_Threadid";
	/**
	 * Built from the number argument; every broadcast handler compares the sender against it with
	 * an exact string match.
	 */
	private String jid;
	/**
	 * This thread's row in the chat list. onCreateView loads or creates it, updateLastMessage
	 * updates and saves it, and onPause saves it again.
	 */
	private ChatListModel chatListModel;
	private String displayName;
	/**
	 * Set when the contact turns out not to have joined; onDelivered then ignores delivery
	 * receipts.
	 */
	private Boolean suppressReceipts = false;
	/**
	 * Bottom margin given to the message list. repositionFooter sets it to the footer's measured
	 * height, and onViewSizeChanged sets it to the edit text's new height.
	 */
	int footerHeight = 0;

	ChatListAdapter chatAdapter;

	/**
	 * Its header cache is cleared whenever a message is removed, so headers are redrawn for the
	 * shifted positions.
	 */
	StickyHeadersItemDecoration stickyHeaders;

	/**
	 * Given productMessages and messages. The height it reports for the last image drives the
	 * bounce animations.
	 */
	ChatImageListAdapter imageAdapter;

	private View rootView2;

	/**
	 * Product handed to newInstance. It is sent as the opening message only on the fragment's
	 * first creation.
	 */
	ProductDetailModel pendingProduct=null;

	/**
	 * Created with the looper of the thread that constructs the fragment; it runs typingTimeout.
	 */
	Handler handler = new Handler();
	/**
	 * Fires three seconds after a composing state was sent. If the user is still flagged as
	 * typing, it goes back to available. Clearing the pending flag lets the next keystroke
	 * schedule a new timeout.
	 */
	private Runnable typingTimeout = new Runnable() {
		public void run() {
			if (isTyping)
				sendAvailable();
			typingTimeoutPending = false;
		}
	};

	/**
	 * Guards against posting typingTimeout twice; sendIsTyping posts only when this is false, and
	 * restartTypingTimer reposts only when it is true.
	 */
	private boolean typingTimeoutPending = false;

	private Integer incomingCount = 0;

	/**
	 * Whether the "user has not joined" message was already handled for a thread
	 */
	public static Boolean notJoinedHandled = false;

	/**
	 * True only when restoreArguments loaded a stored thread; sendInviteSms sends its analytics
	 * event only in that case.
	 */
	private boolean threadLoaded;

	/**
	 * Kept so onPause can dismiss the sheet if it is still open.
	 */
	private BottomSheet suggestSheet;

	/**
	 * factory method
	 *
	 * @param number  number of the other user
	 */
	public static ChatFragment newInstance(String number, ProductDetailModel pending) {
		// Builds a fragment for a new chat: it has no thread id, the generate flag is true so
		// restoreArguments assigns a time-based id, and the pending product rides along as a
		// parcelable.
		ChatFragment chatFragment = new ChatFragment();
		Bundle args = new Bundle();
		args.putString(numberKey, number);
		args.putParcelable(productKey, pending);
		args.putBoolean(generateThreadIdKey, true);
		chatFragment.setArguments(args);
		return chatFragment;
	}

	/**
	 * factory method
	 *
	 * @param number  number of the other user
	 */
	public static ChatFragment newThreadInstance(String threadId, String number) {
		// Builds a fragment for an existing thread. It has no product and no generate flag, so
		// restoreArguments loads the stored messages for threadId.
		ChatFragment chatFragment = new ChatFragment();
		Bundle args = new Bundle();
		args.putString(threadIdKey, threadId);
		args.putString(numberKey, number);
		chatFragment.setArguments(args);
		return chatFragment;
	}

	/**
	 * Accepts either the saved-instance bundle or the arguments. A stored thread id takes
	 * precedence over the generate flag. A generated id goes straight into the field and loads
	 * nothing; a stored id loads every message of that thread from the database. Any exception is
	 * printed and leaves whatever fields had already been set.
	 */
	public void restoreArguments(Bundle args) {
		if (args != null) {
			try {

				String mStrThreadId = null;
				if (args.containsKey(threadIdKey))
					mStrThreadId = args.getString(threadIdKey);
				else if (args.containsKey(generateThreadIdKey) && args.getBoolean(generateThreadIdKey))
					threadId = System.currentTimeMillis() + "";

				// A null or empty thread id skips loading entirely, so a new chat starts with
				// empty lists.
				if (mStrThreadId != null && !mStrThreadId.isEmpty()) {
					HomerLogger.debug("mStrThreadId ==" + mStrThreadId);
					for (MessageDetailModel msg : SWXmppDB.getMessagesForThread(mStrThreadId)) {
						messages.add(ChatMessage.fromDetailModel(msg));
						if (msg.getProduct() != null) {
							//only product related messages here
							productMessages.add(ChatMessage.fromDetailModel(msg));
							// Runs right after messages.add, so it records this message's index in
							// messages.
							recordProductPosition();
						}
						// The counter starts at 0 and rises once per appended message, so the
						// mapped index equals the message's position only when loading starts from
						// empty lists.
						messageIndexById.put(msg.getMessageId(), messageCounter++);
					}
					this.threadId = mStrThreadId;
					// Static field on the host activity, telling it which thread is on screen.
					DiscussActivity.currentThreadId = mStrThreadId;
					threadLoaded = true;
					// A newly loaded thread resets the static not-joined flag, so the invite flow
					// can run again for this thread.
					notJoinedHandled = false;
				}

				String number = null;
				if (args.containsKey(numberKey))
					number = args.getString(numberKey);
				// With a missing or empty number, jid stays null, and every "from" comparison in
				// the handlers then fails.
				if (number != null && !number.isEmpty())
					jid = Utils.toJid(number);
				if (args.containsKey(productKey))
					pendingProduct = args.getParcelable(productKey);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * For a new chat, the arguments have no thread id, so the generated one is written into
	 * outState. On recreation, restoreArguments then finds threadIdKey and reloads the thread
	 * instead of generating a new id. The arguments are copied afterwards; because the generated
	 * id is written only when the arguments lack that key, putAll never overwrites it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle args = getArguments();
		if (args != null && !args.containsKey(threadIdKey))
			outState.putString(threadIdKey, threadId);
		// save the passed in args, so that they can be restored.
		outState.putAll(getArguments());
	}

	/**
	 * Must be called immediately after a product message is appended to messages. For example, if
	 * messages has 4 entries after the add, position 3 is recorded.
	 */
	private void recordProductPosition() {
		int i = messages.size() - 1;
		productMessagePositions.add(i);
	}

	/**
	 * Builds the receiver only when the static field is null. registerReceivers nulls the field
	 * first, so each registration gets a new anonymous receiver bound to the current fragment.
	 * Each known action maps to one handler, and unmatched actions are ignored.
	 */
	public void initReceiver() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					Bundle data = intent.getExtras();
					// The sent action goes to onReadReceipt, which sets the message's sent flag.
					if (action.equals(SWbroadcaster.ACTION_MSG_RECEIVED))
						onMessageReceived(data);
					else if (action.equals(SWbroadcaster.ACTION_MSG_DELIVERED))
						onDelivered(data);
					else if (action.equals(SWbroadcaster.ACTION_MSG_SENT))
						onReadReceipt(data);
					else if (action.equals(SWbroadcaster.ACTION_XMPP_CONNECTED))
						onReconnected();
					else if (action.equals(SWbroadcaster.ACTION_XMPP_DISCONNECTED))
						onDisconnected(data);
					else if (action.equals(SWbroadcaster.ACTION_PRES_RECEIVED))
						onPresenceReceived(data);
					else if (action.equals(SWbroadcaster.ACTION_COMPOSING))
						onTypingReceived(data);
					else if (action.equals(SWbroadcaster.ACTION_PAUSED))
						onOnlineReceived(data);
					else if (action.equals(SWbroadcaster.ACTION_SUGGESTING))
						onSuggestingReceived(data);
					else if (action.equals(SWbroadcaster.ACTION_BUYING))
						onBuyingReceived(data);
					else if (action.equals(SWbroadcaster.ACTION_SEARCHING))
						onSearchingReceived(data);
					else if (action.equals(SWbroadcaster.ACTION_MSG_FAILED))
						onMessageFailed(data);
					else if (action.equals(SWbroadcaster.ACTION_LAST_SEEN_RECEIVED))
						onIdleTimeReceived(data);
					else if (action.equals(SWbroadcaster.ACTION_USER_NOT_FOUND)) {
						onUserNotJoined(data);
					} else if (action.equals(SWbroadcaster.ACTION_AUTH_SUCCESS))
						onReconnected();
				}
			};
		}
	}

	/**
	 * Reconnects when the connection is missing or disconnected, and then announces online
	 * presence in either case.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (SWXmppService.getmXmppManager().getConnection() != null && !SWXmppService.getmXmppManager().getConnection().isConnected()) {
			SWXmppService.reconnectIfRunning();
		} else if (SWXmppService.getmXmppManager().getConnection() == null) {
			SWXmppService.reconnectIfRunning();
		}
		SWXmppService.getmXmppManager().goOnline();
		onStartHook();
	}

	@Override
	public void onResume() {

		// The footer stays invisible until the delayed repositionFooter below places it and makes
		// it visible 500 ms later.
		footer.setVisibility(View.INVISIBLE);
		super.onResume();
		try {
			// The delay gives the window time to settle before the visible frame is measured; any
			// failure is logged to Crashlytics instead of thrown.
			footer.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						repositionFooter();
						messageEditText.clearFocus();
					} catch (Exception ex) {
						ex.printStackTrace();
						Crashlytics.logException(ex);
					}
				}
			}, 500);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Places the footer at the bottom of the window's visible frame and reserves its height under
	 * the list. For example, a frame from 0 to 1800 with a measured footer height of 150 puts the
	 * footer at Y 1650 and gives the list a 150 bottom margin. Errors are printed and ignored.
	 */
	public void repositionFooter() {
		try {
			Rect r = new Rect();
			rootView2.getWindowVisibleDisplayFrame(r);
			int visible_rect_height = (r.bottom-r.top);
			footer.requestLayout();
			// Reads the height from the last measure pass; requestLayout does not re-measure
			// synchronously.
			footerHeight = footer.getMeasuredHeight();
			footer.setY(visible_rect_height - footerHeight);
			footer.requestLayout();
			footer.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) messageList.getLayoutParams();
			p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, footerHeight);
			messageList.setLayoutParams(p);
		}catch(Exception e){e.printStackTrace();}

	}

	/**
	 * chatListModel is saved before anything that may throw. Dismissing the dialogs, the sheet and
	 * the keyboard, and clearing any active typing state, are caught together, so a failure in one
	 * of them skips the rest.
	 */
	@Override
	public void onPause() {
		super.onPause();
		chatListModel.save();
		try {
			if(InvitationHelper.dialog!=null)
				InvitationHelper.dialog.dismiss();
			Utils.hideKeyboard(getActivity());
			if (suggestSheet != null && suggestSheet.isShowing())
				suggestSheet.dismiss();
			// Sends available so the contact does not keep seeing a composing state after the
			// screen is left.
			if(isTyping)
				cancelTyping();
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters whatever receiver the static field currently holds.
		unregisterReceivers();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset so that the not-joined invite flow can run in this new chat.
		notJoinedHandled = false;
		try {
			if (InvitationHelper.dialog != null) {
				InvitationHelper.dialog.cancel();
				InvitationHelper.dialog.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * When the fragment becomes hidden, after 500 ms it refreshes the list, jumps to the last item
	 * and then smooth-scrolls there. In every case it resets the soft input mode and refreshes the
	 * adapter again after 500 ms.
	 */
	@Override
	public void onVisibilityChanged(Boolean visible) {
		if (!visible) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						chatAdapter.notifyDataSetChanged();
						messageList.scrollToPosition(chatAdapter.getItemCount() - 1);
						scrollToLatest();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}, 500);

		}
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					chatAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, 500);
	}

	/**
	 * Called by AndroidBug5497Workaround. With the keyboard hidden, the footer sits at the screen
	 * bottom (for example, screen 1920 and footer 150 gives Y 1770). With the keyboard shown, the
	 * footer moves only if it is exactly at the screen bottom, to the raw visible height minus its
	 * own height (for example, 1100 gives Y 950). repositionFooter then places it again from the
	 * window's visible frame.
	 */
	@Override
	public void onLayoutChanged(HashMap<String, Integer> visibleSpace, Boolean keyboardShowing) {
		int screen_height = (int) (Integer) BaseApplication.getInstance().getDimensions().get("height");
		if (!keyboardShowing) {
			footer.setY(screen_height - footer.getHeight()); //Set to bottom of visible rect
		} else {
			if (footer.getY() == screen_height - footer.getHeight()) {
				int visible_rect_height = visibleSpace.get(AndroidBug5497Workaround.keyboardHeightRawKey);
				// keyboard_height is only logged; the position uses the raw visible height.
				int keyboard_height = visibleSpace.get(AndroidBug5497Workaround.keyboardHeightKey);
				HomerLogger.debug("visible_rect_height ==" + visible_rect_height);
				HomerLogger.debug("visible_rect_height keyboard_height ==" + keyboard_height);
				footer.setY(visible_rect_height - footer.getHeight());
			}
		}
		HomerLogger.debug("Footer y==" + footer.getY());
		repositionFooter();
	}

	/**
	 * Fired when the edit text changes size, for example when it grows by a line. The footer moves
	 * by the old height minus the new height: growing from 120 to 180 gives -60, so it moves up
	 * 60. The list's bottom margin becomes the edit text's new height.
	 */
	@Override
	public void onViewSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		int diff = oldHeight - height;
		HomerLogger.debug("diff = " + diff);
		HomerLogger.debug("mIntFooterHeight = " + footerHeight);
		footer.setY(footer.getY() + diff);
		footerHeight = height;
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) messageList.getLayoutParams();
		p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, footerHeight);
		messageList.setLayoutParams(p);
	}

	/**
	 * Does nothing while disconnected. Otherwise it removes the old entry, which also deletes its
	 * database row, and sends the content again as a new message with a new id. A product message
	 * resends its product; any other message resends its text.
	 */
	public void resendMessage(ChatMessage message) {
		try {
			if (XMPPManager.getInstance().getConnection() != null && XMPPManager.getInstance().getConnection().isConnected()) {
				removeMessage(message);
				if(message.hasProduct && message.product!=null)
					sendProductMessage(threadId, jid, message.product);
				else
					sendText(message.message);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Recomputes both indexes from messages. For example, removing position 1 of 4 shifts the
	 * later ids to 1 and 2 and sets messageCounter to 3, so the next append is mapped to index 3.
	 * Product positions come from each message's hasProduct flag.
	 */
	public void rebuildMessageIndex() {
		messageCounter = messages.size();
		messageIndexById = new HashMap<String, Integer>();
		productMessagePositions.clear();
		for (int i = 0; i < messages.size(); i++) {
			ChatMessage msg = messages.get(i);
			messageIndexById.put(msg.messageId, i);
			if (msg.hasProduct)
				productMessagePositions.add(i);
		}
	}


	/**
	 * Method to remove a message from the chat
	 */
	public void removeMessage(ChatMessage message) {
		// A no-op unless connected and the id is known. The database row is deleted and the
		// adapter refreshed only when the row exists, although the in-memory lists change either
		// way.
		try {
			if (XMPPManager.getInstance().getConnection() != null && XMPPManager.getInstance().getConnection().isConnected()
					&& messageIndexById.containsKey(message.messageId)) {
				int msgIndex = messageIndexById.get(message.messageId);
				//Check if its a product
				if (message.hasProduct)
					productMessages.remove(message);
				// msgIndex is an int, so this removes by position, not by object.
				messages.remove(msgIndex);
				rebuildMessageIndex();
				// Called with the updated list after the removal, before the header cache is
				// cleared.
				SectionsProvider.getInstance(messages, true);
				stickyHeaders.getHeaderStore().clearCache();
				MessageDetailModel md = SWXmppDB.getMessageById(message.messageId);
				if (md != null){
					md.delete();
					chatAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showSuggestMenu() {
		int menu = R.menu.menu_activitydiscuss_cs_bottomsheet_withoutpicks;
		// The sheet with the picks option is used only when there is at least one active pick.
		int pickCount = SWXmppDB.getActivePicksCount();
		if (pickCount > 0)
			menu = R.menu.menu_activitydiscuss_cs_bottomsheet;
		suggestSheet = new BottomSheet.Builder(getActivity())
				.sheet(menu)
				.listener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onSuggestOption(dialog, which);
					}
				}).build();
		suggestSheet.show();
	}

	/**
	 * Each of the three suggest options reads the user's own number from encrypted prefs without
	 * its plus sign, logs an event, and opens ActivityCounterSuggest with request code 1001 in the
	 * matching mode. If the activity is gone or the read fails, myNumber stays null but the
	 * activity is still started. Cancel closes the sheet and goes back to available.
	 */
	private void onSuggestOption(DialogInterface dialog, int which) {
		String myNumber = null;
		switch (which) {
			case R.id.similarthings:
				//Similar products
				try {
					if (getActivity() != null) {
						myNumber = CustomSaltEncryptedPreferenceHelper.getPref().getString("number", "");
						myNumber = Utils.removePlus(myNumber);
						GATracker.sendChatEvent("SUGGEST_SIMILAR_CLICKED", "", 1, buildGaVariables(false));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Crashlytics.logException(ex);
				}
				// Passes the ids of every product in the chat, newest first, as a comma-separated
				// list.
				startActivityForResult(ActivityCounterSuggest.newIntent(getActivity(), joinProductIds(), jid, threadId, myNumber, displayName, FragmentCounterSuggest.CSFragType.SIMILAR), 1001);
				break;
			case R.id.yourpicks:
				// Pick suggestion
				try {
					if (getActivity() != null) {
						myNumber = CustomSaltEncryptedPreferenceHelper.getPref().getString("number", "");
						myNumber = Utils.removePlus(myNumber);
						GATracker.sendChatEvent("SUGGEST_PICKS_CLICKED", "", 1, buildGaVariables(false));
					}
				} catch (Exception ex) {
					Crashlytics.logException(ex);
					ex.printStackTrace();
				}
				startActivityForResult(ActivityCounterSuggest.newIntent(getActivity(), joinProductIds(), jid, threadId, myNumber, displayName, FragmentCounterSuggest.CSFragType.PICKS), 1001);
				break;
			case R.id.search:
				try {
					if (getActivity() != null) {
						myNumber = CustomSaltEncryptedPreferenceHelper.getPref().getString("number", "");
						myNumber = Utils.removePlus(myNumber);
						GATracker.sendChatEvent("SUGGEST_SEARCH_CLICKED", "", 1, buildGaVariables(false));
					}
				} catch (Exception ex) {
					Crashlytics.logException(ex);
					ex.printStackTrace();
				}
				startActivityForResult(ActivityCounterSuggest.newIntent(getActivity(), joinProductIds(), jid, threadId, myNumber, displayName, FragmentCounterSuggest.CSFragType.SEARCH), 1001);
				break;
			case R.id.cancel:
				dialog.dismiss();
				sendAvailable();
				GATracker.sendChatEvent("SUGGEST_CANCEL_CLICKED", "", 1, buildGaVariables(false));
				break;
			default:
				break;
		}
	}

	/**
	 * Defaults to the sent layout and uses the received one only when the first message in the
	 * chat is incoming.
	 */
	public FragmentUserGuideChat.Mode getUserGuideMode() {
		//by default show 'sent' view, if first message is recieved, modify accordingly
		FragmentUserGuideChat.Mode mode = FragmentUserGuideChat.Mode.SENT;
		if (messages.size() > 0 && messages.get(0).incoming)
			mode = FragmentUserGuideChat.Mode.RECIEVED;
		return mode;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result, including a cancel, so the suggesting state set when the menu
		// opened is cleared.
		sendPaused();
		if (resultCode == Activity.RESULT_OK) {
			// Only a successful result for code 1001 carries a picked product, which is then sent
			// into the chat.
			if (requestCode == 1001)
				onProductPicked((ProductDetailModel) data.getParcelableExtra("productDetails"));
		}
	}

	/**
	 * Marks the product as picked by the user and saves it. A failure there is printed, and the
	 * product is still sent.
	 */
	public void onProductPicked (ProductDetailModel productDetailModel){
		try{
		productDetailModel.setUserPicked(true);
		productDetailModel.markUpdatedAndSave();
		}catch (Exception ex){
			ex.printStackTrace();
		}
		sendProductMessage(threadId, jid, productDetailModel);
	}

	/**
	 * Must run after rootView2 is inflated and after restoreArguments has set jid, since the
	 * display name and adapters depend on both. The adapters receive the fragment's own lists, so
	 * later appends show up after notifyDataSetChanged.
	 */
	private void initViews() {

		productScroll=(ScrollView) rootView2.findViewById(R.id.rel_product_view_scroll);
		rootView2.findViewById(R.id.rel_product_view_back).setOnClickListener(clickListener2);
		productImage =(PhotoView)rootView2.findViewById(R.id.rel_product_view_image);
		productBuyButton= (TextView)rootView2.findViewById(R.id.rel_product_view_buy);

		counterWrapper=(RelativeLayout)rootView2.findViewById(R.id.counterWrapper);
		counterWrapper.setOnClickListener(clickListener2);
		notJoinedButton=(TextView)rootView2.findViewById(R.id.notJoinedBtn);
		notJoinedButton.setOnClickListener(clickListener2);

		recipientText = (TextView) rootView2.findViewById(R.id.recipient);
		stateText = (TextView) rootView2.findViewById(R.id.state);

		backImage = (ImageView) rootView2.findViewById(R.id.imageViewBack);
		messageEditText = (CustomEditText) rootView2.findViewById(R.id.messageEditText);
		counterImage = (ImageView) rootView2.findViewById(R.id.counter);
		sendButton = (CustomButton) rootView2.findViewById(R.id.sendButton);
		footer = (RelativeLayout) rootView2.findViewById(R.id.footer);
		messageList = (CustomRecyclerView) rootView2.findViewById(R.id.listView_msg);
		helpText=(TextView) rootView2.findViewById(R.id.ch_tv_help);
		helpText.setOnClickListener(clickListener2);
		backImage.bringToFront();

		imageAdapter = new ChatImageListAdapter(getActivity(), productMessages, messages);
		SectionsProvider.getInstance(messages, true);

		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		HeaderStore headerStore = new HeaderStore(messageList, imageAdapter, true);

		chatAdapter = new ChatListAdapter(getActivity(), messages, productMessagePositions, this, headerStore, Gravity.TOP | Gravity.LEFT, messageList, messageEditText);

		messageList.setAdapter(chatAdapter);
		messageList.setLayoutManager(layoutManager);

		// Product images are drawn as sticky headers beneath the chat items, supplied by
		// imageAdapter.
		stickyHeaders = new StickyHeadersBuilder()
				.setAdapter(chatAdapter)
				.setRecyclerView(messageList)
				.setHeaderAdapter(imageAdapter)
				.setDrawOrder(DrawOrder.UnderItems)
				.build(this);
		messageList.setVerticalScrollBarEnabled(false);
		messageList.addItemDecoration(stickyHeaders);
		messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// A vertical offset of 0 means the list is at its very top, the only place the
				// help text shows.
				if (messageList.getVerticleOffset() == 0)
					helpText.setVisibility(View.VISIBLE);
				else
					helpText.setVisibility(View.GONE);
			}
		});

		displayName = Utils.getContactName(jid);
		recipientText.setText(displayName);
		if(SWXmppService.getmXmppManager().getConnection()!=null
				   && SWXmppService.getmXmppManager().getConnection().isConnected())
			stateText.setText("");
		else
			stateText.setText("connecting...");
		// The workaround object is created for this activity, and its static layout listener then
		// points at this fragment.
		new AndroidBug5497Workaround(getActivity());
		AndroidBug5497Workaround.setmOnLayoutListener(this);
		// Returning false from onCreateActionMode stops the selection action mode from starting,
		// so the edit text shows no copy or paste menu.
		messageEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {}
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		});
	}

	/**
	 * A null delay becomes 700 ms. The bounce runs only if the fragment is still attached, and it
	 * uses the image height of the last header.
	 */
	public void animateLastItemIn(Integer delay) {
		if (delay == null)
			delay = 700;
		messageList.postDelayed(new Runnable() {
			public void run() {
				if (getActivity() != null) {
					AnimationProvider.startBouncyRecyclerAnimation(layoutManager, messageList, imageAdapter.getImageHeight(imageAdapter.getCount() - 1));
				}
			}
		}, delay);
	}


	/**
	 * Same delay rule as animateLastItemIn, but it plays the archive-style bounce, and failures
	 * are printed.
	 */
	public void animateLastItemOut(Integer delay) {
		if (delay == null)
			delay = 700;
		messageList.postDelayed(new Runnable() {
			public void run() {
				try {
					if (getActivity() != null)
						AnimationProvider.startBouncyRecyclerAnimationFromArchive(layoutManager, messageList, imageAdapter.getImageHeight(imageAdapter.getCount()-1));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, delay);
	}

	public Boolean hasMessages() {
		return messages != null && messages.size() > 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Saved state takes priority over the arguments, and the page view is tracked only on
		// first creation.
		Bundle args = getArguments();

		if (savedInstanceState != null) {
			restoreArguments(savedInstanceState);
			HomerLogger.debug("retriving info from saved instance ");
		} else {
			restoreArguments(args);
			HomerLogger.debug("retriving info from arguments");
			trackChatPageView();
		}

		String number = XMPPManager.getInstance().getUsername();
		Log.i("jid number:" + number);

		// Loaded by thread id. A new chat gets a fresh model that is not saved until
		// updateLastMessage or onPause.
		chatListModel = SWXmppDB.getChatListForThread(threadId);
		if (chatListModel == null) {
			chatListModel = new ChatListModel();
			chatListModel.setThreadId(threadId);
			chatListModel.setStartedby(number);
			chatListModel.setNumber(Utils.stripDomain(jid));
		}

		if (getActivity() != null && chatListModel != null && chatListModel.getLastProduct() != null)
			((ActivityBrowsable) getActivity()).prefetchProduct(chatListModel.getLastProduct());

		// Subtracts this thread's unread messages from the global count before zeroing it, so it
		// is not subtracted twice.
		SWNotificationService.decreaseUnreadCount(chatListModel.getUnreadCount());
		chatListModel.setUnreadCount(0);
		cancelNotification();
		HomerLogger.debug("unreadCount cleared");

		DiscussActivity.currentThreadId = threadId;
		// Receivers are registered before the layout is inflated and initViews runs.
		registerReceivers();
		rootView2 = inflater.inflate(R.layout.layout_chat_fragment, container, false);

		initViews();
		bindListeners();
		// The pending product is sent only on first creation with real arguments. After
		// recreation, or without a product, the contact's presence is requested instead.
		if (savedInstanceState != null || args == null || pendingProduct == null)
			requestPresence(jid);
		else
			sendProductMessage(threadId, jid, pendingProduct);
		// The host must be a DiscussActivity. The user guide is shown only if it has not been
		// shown yet and the first message is a product; otherwise the list is scrolled to the
		// latest message.
		DiscussActivity discussActivity = ((DiscussActivity) getActivity());
		if (!discussActivity.getmBoolUserGuideHasBeenShown() && messages != null && messages.size() > 0
			&& messages.get(0).hasProduct) {
			discussActivity.showUserGuideIfUnseen(getUserGuideMode());
		} else {
			try {
				if (productMessages.size() > 1) {
					// With more than one product, newer platforms jump to the end and play the
					// archive bounce after 900 ms. Older ones jump to the start of the last
					// section and smooth-scroll to the end after a second.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
						animateLastItemOut(900);
					} else {
						if (messages != null && messages.size() > 0) {
							Section mSecFirstUnSeen = SectionsProvider.getInstance(messages).getSectionAt(chatAdapter.getItemCount() - 1);//Getting the last item
							if (mSecFirstUnSeen != null)
								layoutManager.scrollToPosition(mSecFirstUnSeen.getStartPosition());
							messageList.postDelayed(new Runnable() {
								@Override
								public void run() {
									messageList.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
								}
							}, 1000);
						}
					}
				} else {
					if (messages != null && messages.size() > 0) {
						Section mSecLast = SectionsProvider.getInstance(messages).getSectionAt(chatAdapter.getItemCount() - 1);//Getting the last item
						if (mSecLast != null)
                            layoutManager.scrollToPosition(mSecLast.getStartPosition());
						messageList.postDelayed(new Runnable() {
							@Override
							public void run() {
								messageList.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
							}
						}, 1000);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return rootView2;
	}

	private void onStartHook() {
	}

	/**
	 * Cancels notification id 0 and clears the notification service's active list. Failures are
	 * printed and ignored.
	 */
	private void cancelNotification() {
		try {
			NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(0);
			SWNotificationService.clearActiveNotifications();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Records the message as the thread's latest and prefetches its product if it has one. The
	 * subtext holds the message id for the user's own messages and "received" for incoming ones;
	 * onDelivered may later change it to "delivered". The timestamp must be a numeric string.
	 */
	private void updateLastMessage(ChatMessage message, ProductDetailModel product, boolean self) {
		if (product != null) {
			chatListModel.setLastProduct(product);

			if(getActivity()!=null && chatListModel!=null && chatListModel.getLastProduct()!=null)
				((ActivityBrowsable)getActivity()).prefetchProduct(chatListModel.getLastProduct());

		}
		chatListModel.setLastMessage(message.message);
		chatListModel.setTimestamp(Long.parseLong(message.timestamp));
		chatListModel.setSubText(self ? message.messageId : "received");
		// saved at once, so a reply that arrives while a new chat is open finds this thread's row
		chatListModel.save();
		SWXmppDB.saveRecentChatContact(chatListModel.getNumber(), chatListModel.getTimestamp(), chatListModel.getThreadId());
	}

	/**
	 * Function to register listeners to default views, as this activity relies on listeners managing most of its interactivity
	 */
	private void bindListeners() {
		// The send button, back arrow and counter image all share one click listener that
		// dispatches on view id.
		rootView2.findViewById(R.id.sendButton).setOnClickListener(clickListener2);
		messageEditText.addTextChangedListener(textWatcher);
		messageEditText.setmKeyboardVisibilityChangedListener(this);
		messageEditText.setmOnSizeChangedlistener(this);

		backImage.setOnClickListener(clickListener2);
		counterImage.setOnClickListener(clickListener2);
	}

	private void disableCounterButton() {
		counterImage.setEnabled(false);
	}

	private void enableCounterButton() {
		counterImage.setEnabled(true);
	}
	/**
	 * Greys the button out and disables it; enableSendButton restores the orange colour.
	 */
	private void disableSendButton(){
		sendButton.setTextColor(Color.parseColor("#cccccc"));
		sendButton.setEnabled(false);
	}
	private void enableSendButton(){
		sendButton.setTextColor(Color.parseColor("#fea841"));
		sendButton.setEnabled(true);
	}

	/**
	 * Register usuable broadcast listeners
	 */
	private void registerReceivers() {
		// The manager is fetched once and reused for later registrations and unregistration.
		if (broadcastManager == null) {
			broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		}
		// To prevent duplicate receiver add. unregister it before adding.
		try {
			// Unregisters any receiver already held in the static field, including one a previous
			// fragment registered.
			broadcastManager.unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Nulling the field forces initReceiver to build a new receiver whose handlers belong to
		// this fragment.
		receiver = null;
		initReceiver();
		// Each action gets its own filter, and all of them point at the same receiver.
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_XMPP_CONNECTED));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_XMPP_DISCONNECTED));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_PRES_RECEIVED));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_COMPOSING));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_PAUSED));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_SUGGESTING));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_SEARCHING));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_BUYING));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_MSG_RECEIVED));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_MSG_DELIVERED));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_MSG_SENT));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_MSG_FAILED));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_LAST_SEEN_RECEIVED));
		broadcastManager.registerReceiver(receiver, new IntentFilter(SWbroadcaster.ACTION_USER_NOT_FOUND));
	}

	/**
	 * Unregister broadcast listeners
	 */
	private void unregisterReceivers() {
		// Unregisters whatever receiver the static field currently holds.
		broadcastManager.unregisterReceiver(receiver);
	}

	/**
	 * Function to restart typing timer
	 */
	public void restartTypingTimer() {
		// Only postpones a timeout that is already pending. For example, typing at 0 s schedules
		// it for 3 s; a keystroke at 2 s moves it to 5 s.
		if (isTyping && typingTimeoutPending) {
			handler.removeCallbacks(typingTimeout);
			handler.postDelayed(typingTimeout, 3000);
		}
	}

	/**
	 * Stops the typing status
	 */
	public void cancelTyping() {
		// The callback is removed first so a pending timeout cannot fire after the state is reset.
		handler.removeCallbacks(typingTimeout);
		sendAvailable(); //Send available will set isTyping to false
		isTyping = false;
		HomerLogger.error("cancelling isTyping");
	}

	/**
	 * Method to send typing status
	 */
	private void sendIsTyping() {
		// Sends composing once per typing burst and schedules the 3 s timeout unless one is
		// already queued.
		if (!isTyping) {
			XMPPManager.getInstance().sendChatState(jid, ChatState.composing, threadId);
			HomerLogger.debug("sending istyping");
			isTyping = true;

			if (!typingTimeoutPending) {
				typingTimeoutPending = true;
				handler.postDelayed(typingTimeout, 3000);
			}
		}
	}

	/**
	 * Sends paused only when a typing or suggesting state is active, then clears both flags.
	 */
	private void sendPaused() {
		if (isTyping || isSuggesting) {
			XMPPManager.getInstance().sendChatState(jid, ChatState.paused, threadId);
			HomerLogger.debug("sending isPaused");
			isTyping = false;
			isSuggesting = false;
		}
	}

	/**
	 * Sent at most once until isSuggesting is cleared.
	 */
	private void sendIsSuggesting() {
		if (!isSuggesting) {
			XMPPManager.getInstance().sendSuggestingState(jid, threadId);
			HomerLogger.debug("sending IsSuggesting");
			isSuggesting = true;
		}
	}

	/**
	 * Going available means re-announcing online presence, and it happens only when a typing or
	 * suggesting state is active.
	 */
	private void sendAvailable() {
		if (isTyping || isSuggesting) {
			SWXmppService.getmXmppManager().goOnline();
			HomerLogger.debug("sending isAvailable");
			isSuggesting = false;
			isTyping = false;
		}
	}

	public void resetSuggesting() {
		isSuggesting = false;
	}

	/**
	 * Shares isSuggesting with sendIsSuggesting, so once a suggesting state has gone out, no
	 * buying state is sent until the flag is cleared.
	 */
	public void sendBuyingStatus() {
		if (!isSuggesting) {
			XMPPManager.getInstance().sendBuyingState(jid, threadId);
			isSuggesting = true;
		}
	}

	private void sendTypedMessage() {
		String message = messageEditText.getText().toString().trim();
		// The field is cleared only for non-blank text; whitespace-only input stays in the field.
		if (message.length() >= 1)
			messageEditText.setText("");
		sendText(message);
	}

	/**
	 * Handler to send new message
	 */
	private void sendText(String message) {
		// Blank input is a no-op. sendTypedMessage clears the field first, which triggers
		// afterTextChanged, switching back to available and disabling the send button before the
		// message goes out.
		if (message.length() >= 1) {
			// The manager returns the stored message, whose id and timestamp become this entry's
			// identity.
			MessageDetailModel msgDetail = XMPPManager.getInstance().sendMessage(jid, message, threadId);
			String id = msgDetail.getMessageId();
			sendPaused();
			ChatMessage temp = new ChatMessage();
			temp.message = message;
			temp.messageId = id;
			temp.formattedTime = Utils.formatMessageTime(Long.parseLong(msgDetail.getTimestamp()));
			temp.timestamp = msgDetail.getTimestamp();
			temp.sent = true;
			temp.hasProduct = false; //this method is used only for text message. photo messages have seperate helper methods
			temp.incoming = false; //this method is used only for text message. photo messages have seperate helper methods
			temp.valid = true;
			messages.add(temp);
			messageIndexById.put(id, messageCounter++);
			// The section is updated before the adapter is notified, so the sticky headers match
			// the new item.
			chatAdapter.updateSection(temp);
			chatAdapter.notifyDataSetChanged();
			scrollToLatest();

			// The own-message flag makes the thread's subtext this message's id.
			updateLastMessage(temp, null, true);
			SoundEffects.getInstance().playSound(1);
			GATracker.sendChatEvent("Chat_Message_Sent", "", 1, buildGaVariables(false));
		}
	}

	/**
	 * Takes the newest product message as context. With no product messages, get(-1) throws
	 * immediately, and the returned object has nothing set. Sent events are filled by Utils;
	 * received events get the uid, the contact's stripped jid and the user's number.
	 */
	public GACustomVariables buildGaVariables(Boolean isReceivedMessage) {
		GACustomVariables gaCustomVariables = new GACustomVariables();
		try {
			ChatMessage message = productMessages.get(productMessages.size() - 1);
			ProductDetailModel productDetailModel = message.product;
			if (!isReceivedMessage) {
				Utils.fillAnalyticsVariables(gaCustomVariables, jid);
			} else {
				try {
					String number = CustomSaltEncryptedPreferenceHelper.getPref().getString("number", "");
					String jidStripped = null;
					// Strips plus signs from the user's number.
					number = number.replaceAll("[+]", "");
					if (jid != null && !jid.isEmpty()) {
						jidStripped = Utils.stripDomain(jid);
					}
					gaCustomVariables.setmStrUid(CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", ""));
					if (jid != null && !jid.isEmpty()) {
						gaCustomVariables.setmStrToId(jidStripped);
					}
					gaCustomVariables.setmStrFromId(number);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			gaCustomVariables.setmStrPId(productDetailModel.getProductId());
			gaCustomVariables.setmStrThreadId(threadId);
			gaCustomVariables.addPinfoTriple(message.product.getProductId(), message.product.getCategoryName(), message.product.getStoreName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gaCustomVariables;
	}



	/**
	 * On first creation this runs inside restoreArguments' caller before the views exist, so only
	 * stored product messages give it context.
	 */
	public void trackChatPageView() {
		try {
			GATracker.sendScreenView(buildGaVariables(false), "Chit Chat Page");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Message handler for product messages
	 */
	private void sendProductMessage(String threadId, String to, ProductDetailModel productDetailModel) {
		//Send message via XMPP manager
		String messageBody = productDetailModel.toJson();
		// The product goes out as JSON with a fixed subject; the local entry shows the product
		// name as its text.
		MessageDetailModel msgDetail = XMPPManager.getInstance().sendMessageWithSubject(to, "Product Detail", messageBody, threadId);
		String id = msgDetail.getMessageId();
		sendPaused();
		ChatMessage temp = new ChatMessage();
		temp.message = productDetailModel.getProductName();
		temp.messageId = id;
		temp.product = productDetailModel;
		temp.formattedTime = Utils.formatMessageTime(Long.parseLong(msgDetail.getTimestamp()));
		temp.timestamp = msgDetail.getTimestamp();
		temp.sent = true;
		temp.hasProduct = true;//this method is used only for product messages.
		temp.incoming = false;//this method is used only for product messages.
		temp.valid = true;
		messages.add(temp);
		productMessages.add(temp);
		// Appended to messages before this call, so the new product's position is recorded.
		recordProductPosition();
		messageIndexById.put(id, messageCounter++);
		chatAdapter.updateSection(temp);
		chatAdapter.notifyDataSetChanged();
		try {
			// Every product after the first bounces in after 400 ms on newer platforms. Otherwise
			// the list scrolls to the end after 100 ms.
			if (productMessages.size() > 1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					animateLastItemIn(400);
				else
					messageList.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollToLatest();
						}
					}, 100);
			} else {
				messageList.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollToLatest();
					}
				}, 100);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		updateLastMessage(temp, productDetailModel, true);
		SoundEffects.getInstance().playSound(1);
		GATracker.sendChatEvent("Chat_Product_Sent", "", 1, buildGaVariables(false));
	}

	/**
	 * With an empty adapter the target position is -1; any exception is printed.
	 */
	private void scrollToLatest() {
		try {
			messageList.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * method to ask server for status of a user
	 */
	private void requestPresence(String jid) {
		// Sends an availability check and asks the service for the contact's last activity. The
		// status line is updated only by the presence and last-seen broadcast handlers.
		XMPPManager.getInstance().sendAvailabilityCheck(jid);
		SWXmppService.sendToService(new Intent("com.velsatia.app.action.GET_LAST_ACTIVITY").putExtra("jid", jid));
	}

	/**
	 * Handler for post reconnection
	 */
	private void onReconnected() {
		// Clears the status text and re-enables the counter. The send button is left to the text
		// watcher. Presence is requested only for contacts that the message listener does not
		// already know.
		stateText.setText("");
		HomerLogger.debug("inside OnConnected");
		onStartHook();
		enableCounterButton();
		try {
			if (!SWMessageListener.isKnownContact(jid))
				requestPresence(jid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Handler for disconnection of the connection
	 */
	private void onDisconnected(Bundle data) {
		// Asks the service to reconnect and disables both sending controls until onReconnected or
		// typed text enables them again.
		SWXmppService.reconnectIfRunning();
		stateText.setText("connecting...");
		disableSendButton();
		HomerLogger.debug("inside OnDisConnected");
		disableCounterButton();
	}

	/**
	 * Handler for receiving a presence broadcast
	 */
	private void onPresenceReceived(Bundle data) {
		// Only presence from this chat's contact counts. "available" shows online, "unavailable"
		// shows a just-now last seen, and any other or missing type blanks the status.
		Log.i("XMPP_event", "pres rece " + data.toString());
		String userWho = data.getString("from");
		if (userWho != null && userWho.equals(jid)) {
			String type = data.getString("type"); // Available or Unavailable

			if (type != null && type.equals("available")) {
				stateText.setText("online");
			} else if (type != null && type.equals("unavailable")) {
				stateText.setText("last seen just now");
			} else {
				stateText.setText("");
			}
		}
	}

	/**
	 * Handler for receiving a typing status
	 */
	private void onTypingReceived(Bundle data) {
		// Like the other chat-state handlers below, this ignores senders other than this chat's
		// contact.
		String userWho = data.getString("from");
		if (userWho != null && userWho.equals(jid)) {
			stateText.setText("is typing...");
		}
	}

	/**
	 * A paused chat state is shown as plain "online".
	 */
	private void onOnlineReceived(Bundle data) {
		String userWho = data.getString("from");
		if (userWho != null && userWho.equals(jid)) {
			stateText.setText("online");
		}
	}

	private void onSuggestingReceived(Bundle data) {
		String userWho = data.getString("from");
		if (userWho != null && userWho.equals(jid)) {
			stateText.setText("is suggesting...");
		}
	}

	private void onSearchingReceived(Bundle data) {
		String userWho = data.getString("from");
		if (userWho != null && userWho.equals(jid)) {
			stateText.setText("is searching...");
		}
	}

	private void onBuyingReceived(Bundle data) {
		String userWho = data.getString("from");
		if (userWho != null && userWho.equals(jid)) {
			stateText.setText("is buying...");
		}
	}

	/**
	 * Handler for receiving a new message
	 */
	private void onMessageReceived(Bundle data) {
		// Any open quick-action popup is dismissed before the list changes.
		try {
			if (chatAdapter != null && chatAdapter.getmBoolIsQuickActionShowing() && chatAdapter.getmQuickAction() != null)
				chatAdapter.getmQuickAction().dismiss();
			isActivityBusy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("XMPP_event", "msg rece " + data.toString());
		MessageDetailModel messageDetailModel = data.getParcelable("msg");
		// Ignores null payloads, ids already in the index (duplicates) and messages from other
		// threads.
		if (messageDetailModel != null && !messageIndexById.containsKey(messageDetailModel.getMessageId()) && messageDetailModel.getThreadId().equals(threadId)) {
			ProductDetailModel productDetailModel = data.getParcelable("product");
			// Messages from any other participant in the same thread are dropped.
			if (messageDetailModel.getOtherParticipant().equals(jid)) {
				incomingCount++;

				ChatMessage temp = new ChatMessage();
				temp.message = messageDetailModel.getMessage();
				temp.messageId = messageDetailModel.getMessageId();
				temp.formattedTime = Utils.formatMessageTime(Long.parseLong(messageDetailModel.getTimestamp()));
				temp.timestamp = messageDetailModel.getTimestamp();
				// Incoming entries are marked sent at once, since they have already arrived.
				temp.sent = true;
				temp.hasProduct = productDetailModel != null;
				temp.product = productDetailModel;
				temp.incoming = true;
				temp.valid = true;
				messages.add(temp);
				messageIndexById.put(messageDetailModel.getMessageId(), messageCounter++);
				chatAdapter.updateSection(temp);
				chatAdapter.notifyDataSetChanged();
				// Product bookkeeping follows the append, so the recorded position is this
				// message's index.
				if (temp.hasProduct) {
					productMessages.add(temp);
					recordProductPosition();
				}
				updateLastMessage(temp, productDetailModel, false);
				Boolean hasProduct = temp.hasProduct;
				try {
					// Incoming products bounce in immediately on newer platforms; everything else
					// scrolls to the end after 100 ms.
					if (hasProduct && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						animateLastItemIn(0);
					else {
						messageList.postDelayed(new Runnable() {
							@Override
							public void run() {
								scrollToLatest();
							}
						}, 100);
					}

					// No sound is played when the host activity was opened with intent type 5.
					if (((DiscussActivity) getActivity()).getmIntIntentType() != 5)
						SoundEffects.getInstance().playSound(2);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Disables sending in this chat
	 */
	public void clearChatState() {
		// On an empty list, get(0) throws and is caught, so the buttons stay as they were and the
		// text watcher stays attached.
		try {
			messages.get(0).delivered=false;
			chatAdapter.notifyDataSetChanged();
			disableCounterButton();
			disableSendButton();
			// Without the watcher, typing no longer sends composing states or re-enables the send
			// button.
			messageEditText.removeTextChangedListener(textWatcher);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handler for the message that the other user has not joined the app
	 */
	private void onUserNotJoined(Bundle data) {
		// Only the not-found event for this chat's contact counts. The invite flow runs once while
		// notJoinedHandled is false, and only when the thread has a last product. If requesting
		// the permission throws, the invite is sent directly.
		String mStrJid = data.getString("jid");
		if (mStrJid == null || !mStrJid.equals(jid))
			return;
		// For this chat's contact, later delivery broadcasts are ignored and this fragment stops
		// receiving any further broadcasts.
		suppressReceipts = true;
		unregisterReceivers();
		clearChatState();
		if (!notJoinedHandled) {
			stateText.setText("not yet on Parlour");
			if (chatListModel != null && chatListModel.getLastProduct() != null) {
				notJoinedHandled = true;
				try {
					requestInvitePermission();
				} catch (Exception ex) {
					sendInviteSms();
					ex.printStackTrace();
				}
			}
		}

	}

	/**
	 * Set by sendInviteSms so that each fragment shows the invite only once.
	 */
	boolean inviteShown = false;

	/**
	 * Asks for storage permission if it is missing, with the same request in both branches, using
	 * the host's SMS request code. If the permission is already granted, it goes straight to
	 * sendInviteSms.
	 */
	private void requestInvitePermission() {
		if (!inviteShown) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DiscussActivity.RC_SEND_SMS);
				} else {
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DiscussActivity.RC_SEND_SMS);
				}
			} else {
				sendInviteSms();
			}
		}
	}

	/**
	 * Utility method to send invite sms
	 */
	public synchronized void sendInviteSms() {
		// Synchronized, and inviteShown is set before anything else, so repeated calls show at
		// most one invite. The storage-permission result is passed along; if the check itself
		// throws, the permission is assumed granted.
		try {
			if (!inviteShown) {
				inviteShown = true;
				boolean writePermission = true;
				try {
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						writePermission = false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				String number = Utils.stripDomain(jid);
				// Both branches share the same invite call; only a loaded thread also logs the
				// dialog-shown event.
				if (!threadLoaded) {
					InvitationHelper.shareWithImage(getActivity(), number, chatListModel, displayName, writePermission);
				} else {
					InvitationHelper.shareWithImage(getActivity(), Utils.stripDomain(jid), chatListModel, displayName, writePermission);
					GATracker.sendChatEvent("INVITE_DIALOG_SHOWN","",1,buildGaVariables(false));
				}
			}
		} catch (Exception ex) {
			Utils.logError("Error while sending invite sms", ex);
		}
	}

	/**
	 * Handler for deliver receipts
	 */
	private void onDelivered(Bundle data) {
		// Ignored once the contact is known not to have joined. A known id marks that message
		// delivered, and the thread's subtext becomes "delivered" when the message's text equals
		// the thread's last message.
		if (!suppressReceipts) {
			String id = data.getString("id");
			if (id != null && messageIndexById.containsKey(id)) {
				int index = messageIndexById.get(id);
				ChatMessage message = messages.get(index);
				if (message != null) {
					message.delivered = true;
					chatAdapter.notifyDataSetChanged();
					if (message.message.equals(chatListModel.getLastMessage())) {
						chatListModel.setSubText("delivered");
					}
				}
			}
		}
	}

	/**
	 * Handler for read receipts
	 */
	private void onReadReceipt(Bundle data) {
		// Reached through the sent action. The id comes under the "msgID" key, and unknown ids are
		// ignored.
		String id = data.getString("msgID");
		if (id != null && messageIndexById.containsKey(id)) {
			int index = messageIndexById.get(id);
			ChatMessage message = messages.get(index);
			if (message != null) {
				message.sent = true;
				chatAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handler for message that failed delivery
	 */
	private void onMessageFailed(Bundle data) {
		Log.i("XMPP_event", "msg failed " + data.toString());
	}

	/**
	 * Handler for last seen broadcast
	 */
	private void onIdleTimeReceived(Bundle data) {
		// Only last-seen data for this chat's contact counts, and a missing or empty value is
		// skipped. A value of 0 shows online; any other number of seconds is formatted as a
		// last-seen text.
		String userFrom = data.getString("from");
		if (userFrom != null && userFrom.equals(jid)) {
			String idleTime = data.getString("idleTime");
			if (idleTime == null || idleTime.equals("")) {
				return;
			}
			long time = Long.valueOf(idleTime);
			if (time == 0) {
				stateText.setText("online");
			} else {
				stateText.setText(Utils.formatLastSeen(time));
			}
			Log.i("XMPP_event", "last seen " + data.toString());
		}
	}

	public void openProductPreview(ChatMessage message) {
		// Nothing opens while the user guide is visible.
		if(this.isActivityBusy())
			return ;
		try {
			// The preview opens only for product messages whose section image has finished
			// loading. The product's medium height at full column width is passed as the image's
			// original height.
			if (message.product != null && SectionsProvider.getInstance(messages).getSectionAt(messages.indexOf(message)).getmBoolIsImaeLoaded()) {
				((DiscussActivity) getActivity()).getmFragProductPreview().setmProductDetailModel(message.product);
				((DiscussActivity) getActivity()).getmFragProductPreview().setmIntImageOgHeight(message.product.mediumHeightForColumn(1.0f, 0.0f));
				((DiscussActivity) getActivity()).getmFragProductPreview().showExpandedImage(new Rect(0, 0, 0, 0), false);
				GATracker.sendChatEvent("EXPANDABLE_IMAGE_PAGE_OPENED_CHITCHAT", "", 1, buildGaVariables(false));

				// The keyboard is hidden both through the edit text's window token and through the
				// Utils helper.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
				if (getActivity() != null) {
					Utils.hideKeyboard(getActivity());
				}
				if (message.product!=null && !message.product.isUserPicked())
					message.product.setUserPicked(true);
				// Every product opened here ends up flagged as picked by the user and saved.
				message.product.markUpdatedAndSave();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the chat chrome and buy button that the preview panel covers, then closes the
	 * expanded image in the host.
	 */
	public void closeProductPreview() {
		productImage.setOnClickListener(null);
		productBuyButton.setVisibility(View.VISIBLE);
		productBuyButton.setOnClickListener(null);
		productScroll.setVisibility(View.GONE);
		backImage.setVisibility(View.VISIBLE);
		footer.setVisibility(View.VISIBLE);
		((DiscussActivity) getActivity()).getmFragProductPreview().closeExpandedImage();
	}


	/**
	 * Method to open the product's page in the browser
	 */
	private void openProductBrowser(ProductDetailModel productDetailModel) {
		// A null product only leaves a Crashlytics log. Otherwise the URL opens and a buying state
		// is sent.
		if (productDetailModel != null) {
			((ActivityBrowsable) getActivity()).openUrl(productDetailModel.getProductUrl());
			sendBuyingStatus();
		} else Crashlytics.log("Trying to Show Browser when Product Detail mdoel is null");
	}

	/**
	 * Method to get a string of product Upc's for a chat session
	 */
	private String joinProductIds() {
		// Walks from newest to oldest, adding each product id followed by a comma, then drops the
		// final comma. For example, products A at position 0 and B at 2 give "B,A"; with no
		// products the result is "".
		String upcList = "";
		for (int i = messages.size() - 1; i >= 0; i--) {
			ChatMessage msg = messages.get(i);
			upcList = msg.hasProduct ? upcList + msg.product.getProductId() + "," : upcList;
		}
		return upcList.replaceAll(",$", "");
	}

	public void onBuyNow(ProductDetailModel productDetailModel) {
		// Records a buy-now personalization event for the product before opening it.
		PersonalizationDB.logEvent(PersonalizationDB.LogEventType.BUY_NOW, productDetailModel, null, 9, 9);
		openProductBrowser(productDetailModel);
		// Already sent by openProductBrowser, so this call sends nothing while isSuggesting is
		// still true.
		sendBuyingStatus();
		new AsyncTaskUpdateProduct(productDetailModel).execute(new Boolean[]{true});
		// The product is updated in the background and the buy is recorded in the chat database.
		SWXmppDB.recordBuy(productDetailModel);
		try {
			GACustomVariables gaCustomVariables = new GACustomVariables();
			Utils.fillAnalyticsVariables(gaCustomVariables, "");
			gaCustomVariables.setmStrPId(productDetailModel.getProductId());
			gaCustomVariables.addPinfo(productDetailModel.getProductId());
			gaCustomVariables.addPinfo(productDetailModel.getCategoryName());
			gaCustomVariables.addPinfo(productDetailModel.getStoreName());
			GATracker.sendBuyFunnel("BUY_ON_CHAT", "", 1, gaCustomVariables);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Class for generic click events
	 */
	private class ChatClickListener implements View.OnClickListener {
		/**
		 * Dispatches on view id, with the help text matched by reference. Sending and the suggest
		 * menu both require at least one message already in the chat.
		 */
		@Override
		public void onClick(View v) {
			isActivityBusy();
			if (v.getId() == R.id.sendButton) {
				if (hasMessages())
					sendTypedMessage();
			} else if (v.getId() == R.id.imageViewBack) {
				try {
					getActivity().onBackPressed();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (v.getId() == R.id.counter || v.getId()==R.id.counterWrapper) {
				// Opening the suggest menu takes focus away from the input and sends the
				// suggesting state before logging the click.
				try {
					if (hasMessages()) {
						showSuggestMenu();
						messageEditText.clearFocus();
						sendIsSuggesting();
						GATracker.sendChatEvent("SUGGEST_CLICKED", "", 1, buildGaVariables(false));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (v.getId() == R.id.rel_product_view_back) {
				closeProductPreview();
			} else if (v.getId() == R.id.notJoinedBtn) {
				InvitationHelper.dialPhone(getActivity(), jid);
			} else if (v == helpText && getActivity() != null) {

				// The guide opens only when it is not already visible, and the list then jumps to
				// the top where the help text sits.
				Fragment frag_chat_guide = ((DiscussActivity) getActivity()).getmFragUserGuideChat();
				if (frag_chat_guide == null
					|| !frag_chat_guide.isVisible()) {
					((DiscussActivity) getActivity()).showUserGuide(getUserGuideMode());
					messageList.scrollToPosition(0);
				}
			}
		}
	}

	/**
	 * Class for generic listeners of the editText.
	 */
	private class ChatTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		/**
		 * Any non-blank text sends composing once per burst. Each change also postpones a pending
		 * timeout.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (messageEditText.getText() != null && messageEditText.getText().toString().trim().length() > 0)
				sendIsTyping();
			restartTypingTimer();
		}

		/**
		 * Non-blank text enables the send button. Blank text goes back to available and disables
		 * it.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			if (messageEditText.getText() != null && messageEditText.getText().toString().trim().length() > 0) {
				enableSendButton();
			} else {
				sendAvailable();
				disableSendButton();
			}
		}
	}

	public void openUrl(String url){
		try {
			if(getActivity()!=null){
				((ActivityBrowsable) getActivity()).openUrl(url);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Returns false when detached. Otherwise it reports whether the host's user guide is on
	 * screen; openProductPreview uses that to block itself.
	 */
	public boolean isActivityBusy() {
		if (getActivity() == null)
			return false;
		return ((DiscussActivity) getActivity()).isUserGuideVisible();
	}
}
