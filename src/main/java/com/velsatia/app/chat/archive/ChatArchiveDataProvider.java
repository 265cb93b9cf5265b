/*
 * Fills one archived chat row at a time, using two static caches that all rows share: contact
 * kinds keyed by phone number and product details keyed by product id. Each row task first checks
 * its cache on the caller's thread and binds at once on a hit. On a miss it runs the database
 * lookup on AsyncTask.THREAD_POOL_EXECUTOR, stores the result, and binds in onPostExecute.
 * cancelTask sets a flag that bindRow and bindProduct check before they start image loads. It also
 * stops child image work, so a recycled row is not filled by stale results. clearCaches empties
 * both maps.
 */
package com.velsatia.app.chat.archive;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Model;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.R;
import com.velsatia.app.address_book.AddressBookDB;
import com.velsatia.app.address_book.AddressBookModel;
import com.velsatia.app.address_book.SweetTalkersModel;
import com.velsatia.app.models.ChatListModel;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.Glide.GlideUtils;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.CircularImageView;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.HashMap;

public class ChatArchiveDataProvider {

	/**
	 * Background tasks write this map while the UI thread reads it, so every access synchronizes
	 * on the map itself.
	 */
	public static final HashMap<String, UserMapObject> userMap = new HashMap<>();
	/**
	 * fetchProduct also stores null results. loadProduct reads a stored null the same way as an
	 * absent key, so that id is queried again.
	 */
	private static final HashMap<Integer, ProductDetailModel> productCache = new HashMap<>();

	/**
	 * Computed on first use as 35% of the screen width and then reused. For example, a 1080 px
	 * wide screen gives 378.0.
	 */
	private static Float thumbnailWidth = null;

	public static void clearCaches() {
		synchronized (userMap) {
			userMap.clear();
		}
		synchronized (productCache) {
			productCache.clear();
		}
	}

	/**
	 * Rows whose thread id is null are hidden by the adapter.
	 */
	public static Boolean hasNoThread(ChatListModel chatListModel) {
		return chatListModel.getThreadId() == null;
	}

	public enum UserType {
		CONTACT,
		SWEET_TALKER
	}

	/**
	 * The type tells readers which cast to apply to model: AddressBookModel for CONTACT,
	 * SweetTalkersModel for SWEET_TALKER.
	 */
	public static class UserMapObject {
		public final UserType type;
		public final Model model;

		public UserMapObject(UserType type, Model model) {
			this.type = type;
			this.model = model;
		}
	}

	/**
	 * Resolves who a chat row belongs to, then sets the name, avatar, delivery status, invite hint
	 * and unread badge for that row.
	 */
	public static class ChatArchiveRowUserInfoPopulateTask extends AsyncTask<Void, Void, Void> {

		final TextView nameView;
		final TextView statusView;
		final TextView unreadView;
		final TextView inviteIconView;
		final TextView inviteTextView;
		final CircularImageView avatarView;
		final RelativeLayout avatarWrapper;
		final TextView avatarLetterView;
		final Context context;
		final ChatListModel chatItem;
		final TimeLogger timeLogger;
		Utils.GetContactImageTask contactImageTask;

		/**
		 * Once set, bindRow starts no Glide load and no contact image task.
		 */
		private boolean cancelled;
		Target glideTarget;

		AddressBookModel contact = null;
		SweetTalkersModel sweetTalker = null;

		public ChatArchiveRowUserInfoPopulateTask(RelativeLayout avatarWrapper, ChatListModel chatItem, Context context, TextView nameView, TextView statusView, TextView unreadView, TextView inviteIconView, TextView inviteTextView, CircularImageView avatarView, TextView avatarLetterView) {
			this.chatItem = chatItem;
			this.context = context;
			this.nameView = nameView;
			this.statusView = statusView;
			this.unreadView = unreadView;
			this.inviteIconView = inviteIconView;
			this.inviteTextView = inviteTextView;
			this.avatarView = avatarView;
			this.avatarLetterView = avatarLetterView;
			this.avatarWrapper = avatarWrapper;
			this.cancelled = false;
			this.timeLogger = new TimeLogger(ChatArchiveRowUserInfoPopulateTask.class.getSimpleName());
		}

		/**
		 * Fills contact or sweetTalker from the cache according to the cached type. Returns true
		 * when either one was found.
		 */
		private boolean resolveFromCache() {
			final String user_number = chatItem.getNumber();
			final UserMapObject cached;
			synchronized (userMap) {
				cached = userMap.get(user_number);
			}
			if (cached != null && cached.type == UserType.CONTACT) {
				contact = (AddressBookModel) cached.model;
			} else if (cached != null && (cached.type == UserType.SWEET_TALKER)) {
				sweetTalker = (SweetTalkersModel) cached.model;
			}
			return contact != null || sweetTalker != null;
		}

		/**
		 * On a cache hit the row binds synchronously on the caller's thread, so start must run on
		 * the UI thread. An AsyncTask can be executed only once, so each task instance is started
		 * once.
		 */
		public void start() {

			timeLogger.logElapsed("init");

			if (resolveFromCache()) {
				bindRow();
			} else {
				timeLogger.logElapsed("AsyncStart");
				executeOnExecutor(THREAD_POOL_EXECUTOR);
			}
		}

		/**
		 * Stops the child contact image task and the Glide request first. cancel(true) then makes
		 * AsyncTask skip onPostExecute for this task.
		 */
		public void cancelTask() {
			this.cancelled = true;

			if (contactImageTask != null) {
				contactImageTask.cancel(true);
				contactImageTask = null;
			}

			if (glideTarget != null) {
				Glide.clear(glideTarget);
				glideTarget = null;
			}

			this.cancel(true);
		}

		@Override
		protected Void doInBackground(Void... params) {

			timeLogger.logElapsed("backgroundBegin");

			final String user_number = chatItem.getNumber();

			// Both lookups always run, but the cache keeps only one kind, and sweet talker wins.
			// For a number found in both tables, the entry is SWEET_TALKER, so a later cache hit
			// for that number leaves contact null.
			sweetTalker = AddressBookDB.findSweetTalkerByMobile(user_number);
			timeLogger.logElapsed("SweetTalkerDBFetchTime");

			contact = AddressBookDB.findByMobile(user_number);
			timeLogger.logElapsed("ContactDBFetchTime");

			// When neither lookup finds the number, nothing is cached, and the next bind for that
			// number queries the database again.
			synchronized (userMap) {
				if (sweetTalker != null) {
					userMap.put(user_number, new UserMapObject(UserType.SWEET_TALKER, sweetTalker));
				} else if (contact != null) {
					userMap.put(user_number, new UserMapObject(UserType.CONTACT, contact));
				}
			}

			timeLogger.logElapsed("HashInsertionTime");
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			bindRow();
		}

		/**
		 * Runs on the UI thread. The name comes from the sweet talker first, then from the
		 * contact, and falls back to the raw number.
		 */
		private void bindRow() {
			String contactName = "";
			String subText;
			boolean isAppUser = false;

			if (this.sweetTalker == null) {
				if (this.contact == null) {
					//show number
					contactName = this.chatItem.getNumber();
				} else {
					//show name
					contactName = this.contact.getContactName();
				}
			} else {
				//show name
				contactName = this.sweetTalker.getContactName();
			}

			// isAppUser is false only for a matched contact who is not an app user. Sweet talkers
			// and unmatched numbers both count as app users.
			if (this.contact != null && !this.contact.isVelsaTiaUser()) {
				isAppUser = false;
			} else {
				isAppUser = true;
			}

			// contactName may come back null from the models. Making it empty keeps the length
			// check below safe.
			if (contactName == null) {
				contactName = "";
			}

			// Sweet talkers get a remote image and no letter. Any pending contact image task is
			// cancelled first so it cannot later overwrite the Glide image.
			if (sweetTalker != null) {
				timeLogger.logElapsed("SweetTalkerImagePopulationStart");
				avatarLetterView.setText("");
				avatarWrapper.setBackgroundResource(R.drawable.ring_sc_user);
				if (contactImageTask != null) {
					contactImageTask.cancel(true);
					contactImageTask = null;
				}

				if (!cancelled) {
					try {

						glideTarget = Glide.with(context)
								.load(sweetTalker.getImageUrl())
								.dontAnimate()
								.placeholder(null)
								.diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.into(avatarView);

					} catch (IllegalArgumentException e) {
						// Glide.with throws IllegalArgumentException for an unusable context. The
						// error is logged and reported, and the row keeps no avatar image.
						HomerLogger.a("ChatArchiveProvider", "ChatArchiveRowUserInfoPopulateTask glide context null", e);
						Crashlytics.logException(e);
					}
				}
				timeLogger.logElapsed("SweetTalkerImagePopulationEnd");

			} else {
				timeLogger.logElapsed("ContactImagePopulationStart");

				// The letter is the first character of the uppercased name, or '#' when the name
				// is empty or starts with a non-letter. For example, "anna" gives 'A' and
				// "+4915..." gives '#'.
				char avatarLetter = ' ';

				if (contactName.length() > 0) {
					avatarLetter = contactName.toUpperCase().charAt(0);
				}

				if (!Character.isLetter(avatarLetter)) {
					avatarLetter = '#';
				}

				avatarLetterView.setText(String.valueOf(avatarLetter));

				// Clears a previous sweet talker load on this reused view so it cannot land over
				// the contact avatar.
				if (glideTarget != null) {
					Glide.clear(glideTarget);
					glideTarget = null;
				}

				if (contactImageTask != null) {
					contactImageTask.cancel(true);
				}

				// An unmatched number has no contact, so the image task receives a null lookup key
				// and the unmatched flag.
				final boolean isUnmatched = this.contact == null;

				// Clears the old bitmap so the previous row's picture does not show while the new
				// image loads.
				avatarView.setImageDrawable(null);

				if (!cancelled) {
					if (isAppUser) {
						avatarWrapper.setBackgroundResource(R.drawable.ring_sc_user);
					} else {
						avatarWrapper.setBackgroundResource(R.drawable.ring_non_sc_user);
					}
					this.contactImageTask = new Utils.GetContactImageTask(avatarView, avatarLetterView, context);
					final String[] taskArgs = {
							this.chatItem.getNumber(),
							contactName,
							this.contact == null ? null : this.contact.getLookup()
					};
					this.contactImageTask.start(taskArgs, isUnmatched);
				}
				timeLogger.logElapsed("ContactImagePopulationEnd");
			}

			this.nameView.setText(contactName);
			subText = chatItem.getSubText();

			// For app users, only "delivered" and "received" are shown as they are. Any other
			// subtext, including null, shows as "sent".
			if (isAppUser) {

				inviteTextView.setVisibility(View.GONE);
				if (subText != null && (subText.equals("delivered") || subText.equals("received"))) {
					statusView.setText(subText);
				} else {
					statusView.setText("sent");
				}
			} else {

				inviteTextView.setText("not yet on Lumaloft");
				inviteTextView.setVisibility(View.VISIBLE);
				statusView.setText("");

			}

			final int unreadCount = this.chatItem.getUnreadCount();

			// An unread badge replaces the invite icon. With zero unread messages, the icon
			// appears only for non-app users.
			if (unreadCount > 0) {
				this.unreadView.setText(String.valueOf(unreadCount));
				this.unreadView.setVisibility(View.VISIBLE);
				inviteIconView.setVisibility(View.GONE);
			} else {
				this.unreadView.setVisibility(View.GONE);
				if (!isAppUser) {
					inviteIconView.setVisibility(View.VISIBLE);
				} else {
					inviteIconView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Sizes the row's product thumbnail and loads it, checking productCache before reading the
	 * database.
	 */
	public static class ChatArchiveRowLastProductPopulateTask extends AsyncTask<Integer, Void, ProductDetailModel> {

		final ImageView imageView;
		final View containerView;
		final Fragment fragment;
		boolean cancelled;

		@SuppressWarnings("unchecked")
		@Override
		protected ProductDetailModel doInBackground(Integer... params) {
			return fetchProduct(params);
		}

		@Override
		protected void onPostExecute(ProductDetailModel productDetailModel) {
			onProductResult(productDetailModel);
		}

		public void cancelTask() {
			this.cancelled = true;
			this.cancel(true);
		}

		public ChatArchiveRowLastProductPopulateTask(Fragment fragment, ImageView imageView, View containerView) {
			this.fragment = fragment;
			this.imageView = imageView;
			this.containerView = containerView;
			this.cancelled = false;

		}

		/**
		 * A cache hit binds synchronously on the caller's thread. A miss runs fetchProduct with
		 * the id on the shared pool.
		 */
		public void loadProduct(int productId) {

			final ProductDetailModel cached;
			synchronized (productCache) {
				cached = productCache.get(productId);
			}

			if (cached != null) {
				bindProduct(cached);
			} else {
				executeOnExecutor(THREAD_POOL_EXECUTOR, productId);
			}
		}

		/**
		 * Only params[0] is read. The read time and whether a product came back are logged, and
		 * the result is cached even when it is null.
		 */
		protected ProductDetailModel fetchProduct(Integer... params) {
			final ProductDetailModel productDetailModel;
			final int id = params[0];
			final long startTime = System.currentTimeMillis();
			productDetailModel = SWXmppDB.getProductDetailById(id);
			final long fetchTime = System.currentTimeMillis() - startTime;
			HomerLogger.b("ChatArchiveRowLastProductPopulateTask : ProductFetchTime = " + fetchTime + "ms" + " result = " + (productDetailModel != null));
			synchronized (productCache) {
				productCache.put(id, productDetailModel);
			}
			return productDetailModel;
		}

		protected void onProductResult(ProductDetailModel productDetailModel) {
			super.onPostExecute(productDetailModel);
			bindProduct(productDetailModel);
		}

		private void bindProduct(ProductDetailModel productDetailModel) {
			// A missing product hides the thumbnail and sends a developer analytics event.
			if (productDetailModel == null) {
				imageView.setVisibility(View.GONE);
				HomerLogger.a("lastProductFetchTask", "is null");

				GACustomVariables gaCustomVariables = new GACustomVariables();
				Utils.fillAnalyticsVariables(gaCustomVariables, "");
				GATracker.logCustomAnswersEvent("DEV", "LAST_CHAT_PRODUCT_NULL", gaCustomVariables);
			} else {
				if (thumbnailWidth == null) {
					thumbnailWidth = Resources.getSystem().getDisplayMetrics().widthPixels * 0.35f;
				}
				// The width is fixed to the shared thumbnail width, and the model gives the height
				// that keeps its scale at that width.
				imageView.getLayoutParams().width = (int) thumbnailWidth.floatValue();
				imageView.getLayoutParams().height = productDetailModel.mediumHeightForScale(thumbnailWidth);
				imageView.setVisibility(View.VISIBLE);
				// The container's tag holds the id of the product last loaded into it. Loading is
				// skipped when the tag already equals this product's id, when the task was
				// cancelled, or when the fragment is detached.
				if ((!(containerView.getTag() != null && containerView.getTag().equals(productDetailModel.getProductId()))) && !cancelled && !fragment.isDetached()) {
					containerView.setTag(productDetailModel.getProductId());

					try {
						GlideUtils.loadProductThumb(fragment, productDetailModel, imageView);
					} catch (IllegalArgumentException e) {
						HomerLogger.a(ChatArchiveDataProvider.class.getSimpleName(), "glide crash", e);
					} 
				}
			}
		}
	}
}
