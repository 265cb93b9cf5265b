/*
 * Binds a cursor of saved-to-buy entries to a RecyclerView as an optional header slot, one row per
 * cursor record and an optional footer holding a fixed message, shifting by headerCount between
 * adapter positions and cursor rows. onBindViewHolder moves the shared cursor to the row, then
 * bindView turns it into a ModelBuyNowDetails and fills the image, text, review labels and
 * edit-mode look. Each row's listeners are set once in the view holder and resolve the row at
 * click time. Product, category and store taps go to productClickListener. Review taps record the
 * rating and send analytics, and a tap on the reason strip shares by email. A long press asks
 * itemDeletedListener to toggle the mode, and the delete button archives the entry in the
 * background. The mode field, clickedItemPos and the image-loaded map are shared between binding
 * and these handlers.
 */
package com.velsatia.app.mothership.buys;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velsatia.app.R;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.adapters.general.CursorAdapterRecyclerView;
import com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanDummyViewHolder;
import com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanTextViewHolder;
import com.velsatia.app.models.ModelBuyNowDetails;
import com.velsatia.app.models.RecycleBinModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.Glide.GlideUtils;
import com.velsatia.app.utilities.InvitationHelper;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.TextViewTypeFaced;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.HashMap;

public class ArchiveBuysRecyclerAdapter extends CursorAdapterRecyclerView {
	private final Fragment fragment;
	/**
	 * Receives product, category and store taps together with the content index, meaning the
	 * adapter position minus headerCount.
	 */
	private final ProductListingRecyclerAdapter.OnProductClickedListener productClickListener;
	/**
	 * Null when readOnly; the long-press and delete handlers that use it are registered only when
	 * readOnly is false.
	 */
	private final OnItemDeletedListener itemDeletedListener;
	/**
	 * Null until setState is first called; bindView treats any value other than EDITING as the
	 * normal layout.
	 */
	private ActivityMotherShip.State state;
	private final boolean readOnly;
	/**
	 * Static, so one cached value is shared by every adapter instance; getStringUserName fills it
	 * lazily.
	 */
	private static String cachedUuid = "";
	/**
	 * Each count is 0 or 1, taken from the constructor flags, and is used to offset adapter
	 * positions against cursor rows.
	 */
	public final int headerCount;
	public final int footerCount;
	private ProductListingRecyclerAdapter.ImageLoadListener imageLoadListener;
	/**
	 * Maps a product id to true once its image callback has fired; the getter hands out this live
	 * map, and no shown code removes entries.
	 */
	private HashMap<String, Boolean> hmTrackImageLoaded = new HashMap<>();

	public HashMap<String, Boolean> getHmTrackImageLoaded() {
		return hmTrackImageLoaded;
	}

	/**
	 * Adapter position (header included) of the row whose review strip was last tapped, or -1 for
	 * none; the next bind of that position consumes it.
	 */
	private int clickedItemPos = -1;

	public ArchiveBuysRecyclerAdapter(Fragment fragment, Context context, Cursor c,
									  ProductListingRecyclerAdapter.OnProductClickedListener productClickListener, OnItemDeletedListener itemDeletedListener,
									  ProductListingRecyclerAdapter.ImageLoadListener imageLoadListener,
									  boolean hasHeader, boolean hasFooter, boolean readOnly) {
		super(context, c, 0);
		this.fragment = fragment;
		this.productClickListener = productClickListener;
		this.itemDeletedListener = (readOnly ? null : itemDeletedListener);
		this.readOnly = readOnly;
		this.imageLoadListener = imageLoadListener;
		this.headerCount = (hasHeader ? 1 : 0);
		this.footerCount = (hasFooter ? 1 : 0);
	}

	public void setImageLoadListener(ProductListingRecyclerAdapter.ImageLoadListener imageLoadListener) {
		this.imageLoadListener = imageLoadListener;
	}

	/**
	 * pos is a content index: every caller subtracts headerCount first.
	 */
	public ModelBuyNowDetails getBuyNowDetails(int pos) {
		Cursor c = (Cursor) getItem(pos);
		return ModelBuyNowDetails.fromCursor(c);
	}

	/**
	 * Example with a header, a footer and 5 records: getItemCount is 7, positions 1 to 5 bind
	 * cursor rows 0 to 4, and positions 0 and 6 are skipped because their holders get their
	 * content in onCreateViewHolder.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// handle header + footer
		if (position < headerCount || position > (getItemCount() - 1 - footerCount)) {
			// do nothing
		} else {
			if (!cursorValid) {
				throw new IllegalStateException("this should only be called when the cursor is valid");
			} else {
				Cursor cursor = this.cursor;
				if (!cursor.isClosed()) {
					if (!cursor.moveToPosition(position - headerCount)) {
						throw new IllegalStateException("couldn't move cursor to position " + (position -headerCount));
					}
				}
			}
			bindView(holder, this.cursor);

		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh;

		// View types follow getItemViewType: 0 is the header, 2 the footer, and anything else a
		// product row.
		if (viewType == 0) {
			View header = LayoutInflater.from(context).inflate(R.layout.layout_header_empty, parent, false);
			vh = new StaggeredGridFullSpanDummyViewHolder(header);
		} else if (viewType == 2) {
			// The footer text is set only here, at creation, and is never rebound.
			vh = StaggeredGridFullSpanTextViewHolder.create(context, parent, null, false,R.layout.layout_padded_text_view);
			((StaggeredGridFullSpanTextViewHolder) vh).textView.setText("Every product you intend to buy is saved here.");
		} else {
			View view = LayoutInflater.from(context).inflate(R.layout.layout_row_buy_list, parent, false);
			vh = new ArchiveBuysViewHolder(view);
		}

		return vh;
	}

	@Override
	public void bindView(RecyclerView.ViewHolder viewHolder, Cursor c) {
		final ArchiveBuysViewHolder viewHolderProduct = (ArchiveBuysViewHolder) viewHolder;
		final ModelBuyNowDetails buyNowDetails = ModelBuyNowDetails.fromCursor(c);

		// A record that yields no model is hidden with GONE but still occupies its position.
		if (buyNowDetails == null) {
			viewHolderProduct.itemView.setVisibility(View.GONE);
		} else {
			viewHolderProduct.itemView.setVisibility(View.VISIBLE);
			// Image sizing, loading and the reason-strip toggle share one catch, so a failure
			// there is only printed and the text fields below are still bound.
			try {
				viewHolderProduct.productImage.invalidate();
				viewHolderProduct.productImage.requestLayout();
				// The image height is computed before loading, from the product's medium size for
				// a 0.5 column with an offset of 18dp plus 2px, so the row reserves its space
				// before the image arrives.
				viewHolderProduct.productImage.getLayoutParams().height =  buyNowDetails.getmMProdcutDetails().mediumHeightForColumn((float) 0.5, Utils.dpToPx(18) + 2);

                GlideUtils.loadProductImageWithListener(fragment, buyNowDetails.getmMProdcutDetails(), viewHolderProduct.productImage, false,
				true, new ProductListingRecyclerAdapter.ImageLoadListener() {
						@Override
						public void onImageLoaded() {
							// The product id is recorded as loaded before the outer listener, if
							// any, is told.
							hmTrackImageLoaded.put(buyNowDetails.getmMProdcutDetails().getProductId(), true);
							if (imageLoadListener != null) {
								imageLoadListener.onImageLoaded();
							}
						}
					});
				// Only the row matching the last tapped position shows the reason strip, and the
				// reset to -1 hides it again on the next bind. The metadata container is pulled up
				// 30dp to make room for the strip.
				if (viewHolderProduct.getAdapterPosition() == clickedItemPos) {
					clickedItemPos = -1;
					viewHolderProduct.reviewReasonLayout.setVisibility(View.VISIBLE);
					((RelativeLayout.LayoutParams) viewHolderProduct.metadataContainer.getLayoutParams()).setMargins(0, -1 * Utils.dpToPx(30), 0, 0);
				} else {
					viewHolderProduct.reviewReasonLayout.setVisibility(View.GONE);
					((RelativeLayout.LayoutParams) viewHolderProduct.metadataContainer.getLayoutParams()).setMargins(0, 0, 0, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Holders are recycled, so all three labels go back to style 0 before at most one is
			// bolded; a review value other than 1, 2 or 3 leaves all three plain.
			viewHolderProduct.goodReview.setTextStyle(0);
			viewHolderProduct.badReview.setTextStyle(0);
			viewHolderProduct.yetToBuyReview.setTextStyle(0);
			switch(buyNowDetails.getIntBuyReview()) {
				case 1:
					viewHolderProduct.goodReview.setTextStyle(Typeface.BOLD);
					break;

				case 2:
					viewHolderProduct.badReview.setTextStyle(Typeface.BOLD);
					break;

				case 3:
					viewHolderProduct.yetToBuyReview.setTextStyle(Typeface.BOLD);
					break;

			}

			viewHolderProduct.productTitle.setText(Html.fromHtml(buyNowDetails.getmMProdcutDetails().getProductName()));
			// The trailing " | " separates the category from the store name shown next to it.
			viewHolderProduct.categoryView.setText(buyNowDetails.getmMProdcutDetails().getCategoryName() + " | ");
			viewHolderProduct.storeNameView.setText(buyNowDetails.getmMProdcutDetails().getStoreName());
			viewHolderProduct.categoryView.setVisibility(View.VISIBLE);
			viewHolderProduct.categoryView.setPadding(0, Utils.dpToPx(3), 0, Utils.dpToPx(8));
			//Click listener attached in ViewHolder to use "getAdapterPosition"

			if (state == ActivityMotherShip.State.EDITING) {
				viewHolderProduct.deleteButton.setVisibility(View.VISIBLE);
				viewHolderProduct.itemView.setScaleX((float) 0.93);
				viewHolderProduct.itemView.setScaleY((float) 0.93);
			} else {
				viewHolderProduct.itemView.setScaleX((float) 1.0);
				viewHolderProduct.itemView.setScaleY((float) 1.0);
				viewHolderProduct.deleteButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// With a header, a footer and a count of 7: position 0 gives 0, position 6 gives 2 and
		// positions 1 to 5 give 1. With no footer the middle test is never true.
		return position < headerCount ? 0 : (position > getItemCount() - footerCount -1) ? 2 : 1;
	}

	@Override
	public int getItemCount() {
		// A missing or closed cursor reports 0, which hides the header and footer as well.
		if (cursor == null || cursor.isClosed()) {
			return 0;
		}
		return cursor.getCount() + headerCount + footerCount;
	}

	/**
	 * Counts cursor records only, excluding the header and footer slots.
	 */
	public int getContentItemCount() {
		if (cursor == null || cursor.isClosed()) {
			return 0;
		}
		return cursor.getCount();
	}

	/**
	 * Only stores the value and triggers no rebind here, so visible rows show the new mode when
	 * they are next bound.
	 */
	public void setState(ActivityMotherShip.State state) {
		if (this.state != state) {
			this.state = state;
		}
	}

	public ActivityMotherShip.State getState() {
		return this.state;
	}

	/**
	 * Listeners are attached once per holder and read getAdapterPosition at click time, so they
	 * stay correct after the holder is recycled to another row.
	 */
	public class ArchiveBuysViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout metadataContainer;
		public ImageView productImage;
		TextViewTypeFaced productTitle;
		TextViewTypeFaced categoryView;
		TextViewTypeFaced storeNameView;
		public ImageView deleteButton;
		TextViewTypeFaced goodReview;
		TextViewTypeFaced badReview;
		TextViewTypeFaced yetToBuyReview;
		LinearLayout reviewReasonLayout;

		public ArchiveBuysViewHolder(View v) {
			super(v);
			metadataContainer = (RelativeLayout)v.findViewById(R.id.metadata_container);
			productImage = (ImageView) v.findViewById(R.id.imageViewProduct);
			productTitle = (TextViewTypeFaced) v.findViewById(R.id.textViewProductTitle);
			categoryView = (TextViewTypeFaced) v.findViewById(R.id.textViewProductCategory);
			storeNameView = (TextViewTypeFaced) v.findViewById(R.id.textViewProductStoreName);
			deleteButton = (ImageView) v.findViewById(R.id.imageViewDeleteItem);
			goodReview = (TextViewTypeFaced) v.findViewById(R.id.textViewBuyReviewGood);
			badReview = (TextViewTypeFaced) v.findViewById(R.id.textViewBuyReviewBad);
			yetToBuyReview = (TextViewTypeFaced) v.findViewById(R.id.textViewBuyReviewYetToBuy);
			reviewReasonLayout = (LinearLayout) v.findViewById(R.id.linearLayoutBuyReviewReason);
			productImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Converts the adapter position to the cursor index that getBuyNowDetails
					// expects.
					int adapterPosition = getAdapterPosition() - headerCount;
					ModelBuyNowDetails buyNowDetails = getBuyNowDetails(adapterPosition);
					if (buyNowDetails != null) {
						productClickListener.onProductClicked(adapterPosition, buyNowDetails.getmMProdcutDetails(),
								ProductListingRecyclerAdapter.ClickType.CLICK_TYPE_PRODUCT, ArchiveBuysViewHolder.this);
					}
				}
			});
			reviewReasonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int adapterPosition = getAdapterPosition() - headerCount;
					// Stores the raw adapter position, because bindView compares clickedItemPos
					// with getAdapterPosition, not with the cursor index.
					clickedItemPos = getAdapterPosition();
					ModelBuyNowDetails buyNowDetails = getBuyNowDetails(adapterPosition);
					if (buyNowDetails != null) {
						// Maps the stored review 1, 2 or 3 to a label for analytics and the share
						// text; any other value leaves it empty.
						String buyReview = "";
						GACustomVariables variables = new GACustomVariables();
						Utils.fillAnalyticsVariables(variables, "");
						variables.setmStrPId(buyNowDetails.getmMProdcutDetails().getProductId());
						switch (buyNowDetails.getIntBuyReview()) {
							case 1:
								buyReview = "Good";
								break;

							case 2:
								buyReview = "Bad";
								break;

							case 3:
								buyReview = "Yet To Buy";
								break;
						}
						variables.addPinfo(buyReview);

						GATracker.sendBuyFunnel("RATING_SHARE_CLICKED", "",
								1L, variables);

						// The share text joins the store name, the review label, the id from
						// getStringUserName and the product id.
						String shareText = buyNowDetails.getmMProdcutDetails().getStoreName() + " - " + buyReview + " (" + getStringUserName() + " - " +
								buyNowDetails.getmStrProductId() + ")";

						InvitationHelper.shareByEmail((Context) context, shareText);
					}
				}
			});
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int adapterPosition = getAdapterPosition() - headerCount;
					clickedItemPos = getAdapterPosition();
					ModelBuyNowDetails buyNowDetails = getBuyNowDetails(adapterPosition);
					if (buyNowDetails != null) {
						GACustomVariables variables = new GACustomVariables();
						Utils.fillAnalyticsVariables(variables, "");
						variables.setmStrPId(buyNowDetails.getmMProdcutDetails().getProductId());

						// Ratings 1, 2 and 3 match the cases bindView bolds. Each case sends its
						// analytics event, records the review and logs a personalization event
						// with the same rating. A view id outside the three cases does nothing.
						int rating = -1;
						switch (view.getId()) {
							case R.id.textViewBuyReviewGood:
								rating = 1;
								GATracker.sendBuyFunnel("RATING_GOOD_CLICKED", "",
										1L, variables);

								SWXmppDB.recordBuyReview(buyNowDetails.getmMProdcutDetails(), rating);

								PersonalizationDB.logEventWithReview(PersonalizationDB.LogEventType.BUY_REVIEWED,
										buyNowDetails.getmMProdcutDetails(), "", 18, 7, 1);
								break;

							case R.id.textViewBuyReviewBad:
								rating = 2;
								GATracker.sendBuyFunnel("RATING_BAD_CLICKED", "",
										1L, variables);
								SWXmppDB.recordBuyReview(buyNowDetails.getmMProdcutDetails(), rating);

								PersonalizationDB.logEventWithReview(PersonalizationDB.LogEventType.BUY_REVIEWED,
										buyNowDetails.getmMProdcutDetails(), "", 18, 7, 2);
								break;

							case R.id.textViewBuyReviewYetToBuy:
								rating = 3;

								GATracker.sendBuyFunnel("RATING_YET_TO_BUY_CLICKED", "",
										1L, variables);
								SWXmppDB.recordBuyReview(buyNowDetails.getmMProdcutDetails(), rating);
								PersonalizationDB.logEventWithReview(PersonalizationDB.LogEventType.BUY_REVIEWED,
										buyNowDetails.getmMProdcutDetails(), "", 18, 7, 3);
								break;
						}
					}
				}
			};
			goodReview.setOnClickListener(clickListener);
			badReview.setOnClickListener(clickListener);
			yetToBuyReview.setOnClickListener(clickListener);
			// In read-only mode rows get neither long-press toggling nor the delete button
			// handler.
			if (!readOnly) {
				View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// The adapter does not change its own state here. It asks the listener,
						// which is expected to call setState back: DEFAULT becomes EDITING, and
						// any other value, null included, becomes DEFAULT.
						if (state == ActivityMotherShip.State.DEFAULT) {
							itemDeletedListener.setState(ActivityMotherShip.State.EDITING);
						} else {
							itemDeletedListener.setState(ActivityMotherShip.State.DEFAULT);
						}
						return true;
					}
				};
				v.setOnLongClickListener(onLongClickListener);
				productImage.setOnLongClickListener(onLongClickListener);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Move the item to the recycle bin and remove it from the buy list
						int adapterPosition = getAdapterPosition() - headerCount;
						// Rejects a negative index, which covers the header slot and a holder
						// whose position is no longer known.
						if (adapterPosition >= 0) {
							final ModelBuyNowDetails buyNowDetails = getBuyNowDetails(adapterPosition);
							if (buyNowDetails != null) {

								// The recycle-bin copy is made before the entry is deleted, on the
								// shared thread pool off the main thread. The analytics below are
								// sent right away without waiting for that work.
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... voids) {
										RecycleBinModel.addToRecycleBin(buyNowDetails);
										SWXmppDB.deleteBuyNowDetails(buyNowDetails.getmStrProductId());
										return null;
									}
								}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

								GACustomVariables variables = new GACustomVariables();
								Utils.fillAnalyticsVariables(variables, "");
								variables.setmStrPId(buyNowDetails.getmMProdcutDetails().getProductId());
								GATracker.sendBrowseFunnel("DELETED_PICK", "",
										1L, variables);
							}
						}
					}
				});
			}
			categoryView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int adapterPosition = getAdapterPosition() - headerCount;
					ModelBuyNowDetails buyNowDetails = getBuyNowDetails(adapterPosition);
					if (buyNowDetails != null) {
						productClickListener.onProductClicked(adapterPosition, buyNowDetails.getmMProdcutDetails(),
								ProductListingRecyclerAdapter.ClickType.CLICK_TYPE_CATEGORY, ArchiveBuysViewHolder.this);
					}
				}
			});
			storeNameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int adapterPosition = getAdapterPosition() - headerCount;
					ModelBuyNowDetails buyNowDetails = getBuyNowDetails(adapterPosition);
					if (buyNowDetails != null) {
						productClickListener.onProductClicked(adapterPosition, buyNowDetails.getmMProdcutDetails(),
								ProductListingRecyclerAdapter.ClickType.CLICK_TYPE_STORE, ArchiveBuysViewHolder.this);
					}
				}
			});

		}
	}

	/**
	 * Called by the long-press handler to request a mode change, leaving the owner to decide how
	 * to apply it.
	 */
	public interface OnItemDeletedListener {
		public void setState(ActivityMotherShip.State state);
	}

	/**
	 * Reads the "Uuid" preference, defaulting to "0", on the first call or whenever the cache is
	 * null or empty, then returns the cached value.
	 */
	public static String getStringUserName() {
		if (cachedUuid == null || cachedUuid.isEmpty()) {
			cachedUuid = CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", "0");
		}
		return cachedUuid;
	}
}
