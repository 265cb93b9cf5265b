/*
 * Adapts a cursor of archived chat threads to a RecyclerView, adding one footer row after the
 * cursor rows. Each chat row is converted to a ChatListModel. Binding a row cancels the holder's
 * previous ChatArchiveDataProvider tasks and starts new ones for user info and last product. Rows
 * use a SwipeLayout that reveals a delete action. selectedHolder, guarded by the static lock,
 * ensures that opening one row closes the one open before it.
 */
package com.velsatia.app.chat.archive;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.velsatia.app.R;
import com.velsatia.app.adapters.general.CursorAdapterRecyclerView;
import com.velsatia.app.models.ChatListModel;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.CircularImageView;
import com.velsatia.app.widgets.ViewHolderClickListener;
import com.velsatia.app.xmpp.SWXmppDB;

public class ChatArchiveRecyclerAdapter extends CursorAdapterRecyclerView<RecyclerView.ViewHolder> {

	/**
	 * The footer reports share as -100 and about as -101 to the click listener. Positions of real
	 * rows are never negative, so these values cannot be mistaken for a row.
	 */
	public class ChatFooterViewHolder extends RecyclerView.ViewHolder {
		final TextView aboutView;
		final TextView shareView;

		public ChatFooterViewHolder(View itemView) {
			super(itemView);

			aboutView = (TextView) itemView.findViewById(R.id.about);
			shareView = (TextView) itemView.findViewById(R.id.Share);

			shareView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickListener.onItemClick(-100);
				}
			});

			aboutView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickListener.onItemClick(-101);
				}
			});
		}
	}

	public class ChatArchiveViewHolder extends RecyclerView.ViewHolder {
		final RelativeLayout contentHolder;
		final TextView userNameView;
		final TextView lastMessageView;
		final TextView subTextView;
		final TextView dateView;
		final TextView unreadView;
		final ImageView lastProductView;
		final CircularImageView userImageView;
		final TextView userImageTextView;
		final RelativeLayout userImageWrapper;
		final TextView inviteTextView;
		final TextView notYetJoinedView;
		final SwipeLayout swipeLayout;
		final TextView deleteView;

		ChatArchiveDataProvider.ChatArchiveRowUserInfoPopulateTask userInfoTask;
		ChatArchiveDataProvider.ChatArchiveRowLastProductPopulateTask lastProductTask;

		public ChatArchiveViewHolder(View itemView) {
			super(itemView);

			contentHolder = (RelativeLayout) itemView.findViewById(R.id.lach_rl_contentHolder);
			contentHolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout
					// is changing, and that value is passed on unchanged.
					clickListener.onItemClick(getAdapterPosition());
				}
			});
			userNameView = (TextView) itemView.findViewById(R.id.chatUserName);
			lastMessageView = (TextView) itemView.findViewById(R.id.chatLastMessage);
			subTextView = (TextView) itemView.findViewById(R.id.chatSubText);
			dateView = (TextView) itemView.findViewById(R.id.chatDate);
			unreadView = (TextView) itemView.findViewById(R.id.unreadCount);
			lastProductView = (ImageView) itemView.findViewById(R.id.chatLastProduct);
			userImageView = (CircularImageView) itemView.findViewById(R.id.user_image);
			userImageTextView = (TextView) itemView.findViewById(R.id.user_image_text);
			userImageWrapper = (RelativeLayout) itemView.findViewById(R.id.user_image_rl);
			inviteTextView = (TextView) itemView.findViewById(R.id.inviteText);
			notYetJoinedView = (TextView) itemView.findViewById(R.id.notYetJoinedText);

			swipeLayout = (SwipeLayout) itemView.findViewById(R.id.deleteSwipeLayout);
			swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
			deleteView = (TextView) itemView.findViewById(R.id.chatDelete);

			// A long press opens the delete action, the same as swiping the row.
			contentHolder.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					swipeLayout.open();
					return true;
				}
			});

			swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
				@Override
				public void onStartOpen(SwipeLayout layout) {

				}

				@Override
				public void onOpen(SwipeLayout layout) {
					// only one row may stay swiped open at a time
					synchronized (lock) {
						if (selectedHolder != null && selectedHolder != ChatArchiveViewHolder.this) {
							selectedHolder.swipeLayout.close();
						}
						// Records this row so the next row that opens can close it.
						selectedHolder = ChatArchiveViewHolder.this;
					}
				}

				@Override
				public void onStartClose(SwipeLayout layout) {

				}

				@Override
				public void onClose(SwipeLayout layout) {

				}

				@Override
				public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

				}

				@Override
				public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {

				}
			});

			// A holder has no tasks until its first bind, so bindChatRow checks for null before
			// cancelling.
			userInfoTask = null;
			lastProductTask = null;

		}
	}

	/**
	 * The lock is static and shared by every adapter instance, while selectedHolder belongs to
	 * each instance.
	 */
	private static final Object lock = new Object();

	private final Fragment fragment;

	private ViewHolderClickListener clickListener;
	private ChatArchiveViewHolder selectedHolder = null;

	public ChatArchiveRecyclerAdapter(Fragment fragment, Context context, Cursor c, ViewHolderClickListener clickListener) {
		super(context, c, 0);
		this.fragment = fragment;
		this.clickListener = clickListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Type 1 is a chat row and any other type is the footer, matching getItemViewType.
		if (viewType == 1) {
			final View v;
			v = LayoutInflater.from(context).inflate(R.layout.layout_arch_chat_row, parent, false);
			return new ChatArchiveViewHolder(v);
		} else {
			final View v = LayoutInflater.from(context).inflate(R.layout.about_footer, parent, false);
			return new ChatFooterViewHolder(v);
		}
	}

	@Override
	public int getItemCount() {
		// One extra slot holds the footer, so an empty cursor still yields one item.
		return getCountCursor() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// With 5 cursor rows, positions 0 to 4 are type 1 and position 5 is type 2, the footer.
		if (position < this.getCountCursor()) {
			return 1;
		} else {
			return 2;
		}
	}

	@Override
	public Object getItem(int position) {
		return getChatItem(position);
	}

	/**
	 * The object from super.getItem is cast to Cursor and converted into a model.
	 */
	public ChatListModel getChatItem(int position) {
		return ChatListModel.fromCursor((Cursor) super.getItem(position));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// The footer sits past the end of the cursor, so only chat rows go through the
		// cursor-based bind.
		if (viewHolder instanceof ChatArchiveViewHolder) {
			super.onBindViewHolder(viewHolder, position);
		}
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holderI, Cursor cursor) {
		final ChatArchiveViewHolder holder = (ChatArchiveViewHolder) holderI;
		final ChatListModel chatItem = ChatListModel.fromCursor(cursor);
		// The product id comes from the cursor's lastProduct column rather than from the model.
		final int lastProduct = cursor.getInt(cursor.getColumnIndex("lastProduct"));

		bindChatRow(chatItem, holder, lastProduct);
	}

	private void bindChatRow(final ChatListModel chatItem, ChatArchiveViewHolder holder, int productId) {
		// Rows without a thread are hidden rather than removed, so they still take up an adapter
		// position.
		if (!ChatArchiveDataProvider.hasNoThread(chatItem)) {
			holder.contentHolder.setVisibility(View.VISIBLE);

			if (chatItem.getLastMessage() != null) {
				// The last message is rendered as HTML.
				holder.lastMessageView.setText(Html.fromHtml(chatItem.getLastMessage()));
			} else {
				holder.lastMessageView.setText("");
			}

			holder.dateView.setText(Utils.formatMessageTime(chatItem.getTimestamp()));

			// A recycled holder may still have a running task from its previous row. Cancelling it
			// stops that task from binding old data into this row.
			if (holder.userInfoTask != null) {
				holder.userInfoTask.cancelTask();
			}
			// The holder's inviteTextView becomes the task's invite icon, and notYetJoinedView
			// becomes its invite text.
			holder.userInfoTask = new ChatArchiveDataProvider.ChatArchiveRowUserInfoPopulateTask(
					holder.userImageWrapper,
					chatItem,
					context,
					holder.userNameView,
					holder.subTextView,
					holder.unreadView,
					holder.inviteTextView,
					holder.notYetJoinedView,
					holder.userImageView,
					holder.userImageTextView
			);
			holder.userInfoTask.start();

			if (holder.lastProductTask != null) {
				holder.lastProductTask.cancelTask();
			}

			// unreadView is passed as the container view, so its tag records which product
			// thumbnail was loaded for this row.
			holder.lastProductTask = new ChatArchiveDataProvider.ChatArchiveRowLastProductPopulateTask(fragment, holder.lastProductView, holder.unreadView);
			holder.lastProductTask.loadProduct(productId);

			// The listener is replaced on every bind so it captures this row's chat. Analytics
			// errors are caught and printed, so the thread is still deleted.
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						GACustomVariables chatCustomVariables = new GACustomVariables();
						Utils.fillAnalyticsVariables(chatCustomVariables, "");
						GATracker.sendChatEvent("DELETED_CHAT",
								"",
								1L, chatCustomVariables
						);
					} catch (Exception e) {
						e.printStackTrace();
					}

					SWXmppDB.deleteArchiveThread(chatItem.getThreadId());
				}
			});
		} else {
			holder.contentHolder.setVisibility(View.GONE);
		}
	}
}
