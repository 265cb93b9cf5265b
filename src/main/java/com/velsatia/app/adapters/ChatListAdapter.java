/*
 * Feeds a RecyclerView chat screen with message bubbles from a shared ChatMessage list, styling
 * each row as sent or received according to the message's valid and incoming flags. Binding sets
 * the HTML-rendered text, time, delivery ticks or retry icon, product price and underline, and
 * bubble tint. It then computes the container margins from section data in SectionsProvider and
 * header measurements in HeaderStore, so that the last row of a section leaves extra space below
 * it. Each bound bubble gets QuickAction popups whose entries depend on whether the message has a
 * product and whether an unsent outgoing message has timed out. Chosen actions are forwarded to
 * the owning fragment, cast to ChatFragment, and logged to analytics. The adapter records the
 * popup last shown and whether one is showing, and when a popup closes it clears that flag and the
 * input's focus.
 */
package com.velsatia.app.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.example.manishdeora.quickaction.ActionItem;
import com.example.manishdeora.quickaction.QuickAction;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.chat.ChatFragment;
import com.velsatia.app.fragments.FragmentBase;
import com.velsatia.app.models.ChatMessage;
import com.velsatia.app.mothership.productdetail.FragmentProductDetails;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.RichTextUtils;
import com.velsatia.app.utilities.URLSpanConverter;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.CustomEditText;
import com.velsatia.app.widgets.sticky_scroll.HeaderStore;
import com.velsatia.app.widgets.sticky_scroll.Section;
import com.velsatia.app.widgets.sticky_scroll.SectionsProvider;
import com.velsatia.app.widgets.text_view.SWUrlClikableSpan;
import com.velsatia.app.xmpp.XMPPManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ChatListAdapter extends RecyclerView.Adapter {

    /**
     * Backing list read by every count, type and bind call; the same list is handed to
     * SectionsProvider.getInstance, so section lookups are made against it.
     */
    public ArrayList<ChatMessage> messages;
    ArrayList<Integer> positions;
    LayoutInflater inflater;
    /**
     * Lays out row headers, reports header heights and tells whether a holder is the last in its
     * section; every margin computation depends on it.
     */
    private final HeaderStore headerStore;
    private FragmentBase fragment;
    RecyclerView recyclerView;
    /**
     * Its keyboard visibility state decides the bottom margin of the final row, and its focus is
     * dropped when a bubble popup closes.
     */
    private CustomEditText messageInput;

    /**
     * View types returned by getItemViewType: messages not marked valid get typeNone, valid
     * outgoing ones typeSent and valid incoming ones typeReceived.
     */
    private final int typeNone = 0;
    private final int typeSent = 1;
    private final int typeReceived = 2;

    /**
     * Held in dp; computeSectionMargin converts it with Utils.dpToPx before subtracting it.
     */
    private int footerHeight;
    /**
     * Set to true when a bubble popup is shown and back to false by that popup's dismiss listener;
     * quickAction keeps the popup last shown even after dismissal.
     */
    private boolean quickActionShowing = false;

    private QuickAction quickAction;

    public HeaderStore getHeaderStore() {
        return headerStore;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int position) {
        // The second argument is the view type from getItemViewType, whatever its parameter name
        // says.
        return createMessageHolder(group, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((ViewHolder) holder, position);
    }

    /**
     * Only references are stored, so the message list, header store, recycler view and input view
     * stay shared with the caller.
     */
    public ChatListAdapter(
            Context context,
            ArrayList<ChatMessage> messages,
            ArrayList<Integer> positions,
            FragmentBase fragment,
            HeaderStore vStore,
            int footerHeight,
            RecyclerView recyclerView,
            CustomEditText messageInput) {
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        this.messages = messages;
        this.positions = positions;
        this.headerStore = vStore;
        this.setmIntFooterHeight(footerHeight);
        this.recyclerView = recyclerView;
        this.messageInput = messageInput;
    }

    public int getmIntFooterHeight() {
        return footerHeight;
    }

    public void setmIntFooterHeight(int mIntFooterHeight) {
        this.footerHeight = mIntFooterHeight;
    }

    public boolean getmBoolIsQuickActionShowing() {
        return quickActionShowing;
    }

    public void setmBoolIsQuickActionShowing(boolean mBoolIsQuickActionShowing) {
        this.quickActionShowing = mBoolIsQuickActionShowing;
    }

    public QuickAction getmQuickAction() {
        return quickAction;
    }

    public void setmQuickAction(QuickAction mQuickAction) {
        this.quickAction = mQuickAction;
    }

    @Override
    public long getItemId(int position) {
        return getItemCount();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    /**
     * Both factory methods inflate R.layout.chat_msg into the same ViewHolder type, so every view
     * type, typeNone included, yields an identical row; sent and received looks come entirely from
     * the bind methods.
     */
    public ViewHolder createMessageHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;
        switch (viewType) {
            case typeSent:
                vh = createIncomingHolder(parent);
                break;
            case typeReceived:
                vh = createOutgoingHolder(parent);
                break;
            default:
                vh = createOutgoingHolder(parent);
                break;
        }
        return vh;
    }

    /**
     * Dispatches on the view type; typeNone rows get no content binding, so a recycled holder
     * keeps what its previous message set. The row click listener is attached in every case and
     * opens the product preview for the section's first message, or does nothing when
     * getHeaderMessage gives null.
     */
    public void bindMessage(ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case typeSent:
                bindSentMessage(holder, position);
                break;
            case typeReceived:
                bindReceivedMessage(holder, position);
                break;
            default:
                break;
        }
        try {
            holder.rowView.setOnClickListener(new ChatClickListener(getHeaderMessage(position)));
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    @Override
    public int getItemViewType(int position) {
        // Example: valid true and incoming true gives typeReceived (2); valid false gives typeNone
        // (0) whatever incoming holds.
        if (messages.get(position).valid) {
            if (messages.get(position).incoming) {
                return typeReceived;
            } else {
                return typeSent;
            }
        }

        return typeNone;
    }

    private ViewHolder createOutgoingHolder(ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.chat_msg, parent, false);
        return new ViewHolder(fragment, rowView);
    }

    /**
     * Renders desc as HTML, adds links for every pattern Linkify knows, then swaps each URLSpan
     * for a clickable span built by URLSpanConverter whose listener routes the clicked URL.
     */
    public void setHtmlText(Context context, final TextView txtView, String desc) {
        txtView.setText(Html.fromHtml(desc));
        Linkify.addLinks(txtView, Linkify.ALL);
        txtView.setText(RichTextUtils.convertSpans((Spanned) txtView.getText(), URLSpan.class, new URLSpanConverter(),
                new SWUrlClikableSpan.OnClickListener() {
                    @Override
                    public void onUrlClick(String url) {
                        // Checks run in order and any URL starting with http, https included, is
                        // opened through ChatFragment.openUrl; tel and mailto links are only
                        // logged, and other schemes do nothing.
                        if (url.startsWith("https") || url.startsWith("http")) {
                            /**
                             * url link
                             */
                            HomerLogger.e(url);

                            ((ChatFragment)fragment).openUrl(url);



                        } else if (url.startsWith("tel")) {
                            /**
                             * phone no
                             */
                            HomerLogger.e(url);


                        } else if (url.startsWith("mailto")) {
                            /**
                             * mail
                             */
                            HomerLogger.e(url);
                        }
                    }
                }));
    }
    /**
     * Styles a row as a received bubble: light grey tinted receivedBubble background,
     * receivedTextColor text, no delivery ticks and no retry icon. Any exception is printed and
     * reported to Crashlytics, leaving the row partly bound.
     */
    private void bindReceivedMessage(ViewHolder holder, int position) {
        try {
            final ChatMessage message = messages.get(position);

            // LightingColorFilter multiplies each channel by the first color and adds the second,
            // so the same light grey both tints and brightens the bubble.
            LightingColorFilter mFilter = new LightingColorFilter(holder.receivedFilterColor, holder.receivedFilterColor);

            setHtmlText(fragment.getActivity(),holder.messageText, message.message);

            holder.messageText.setTag(message.product);
            // Click and long-click each get their own BubbleActionListener, and each builds its
            // own QuickAction in its constructor, so every bind creates two popups for the row.
            holder.messageContainer.setOnClickListener(new BubbleActionListener(message, holder.bubble));
            holder.messageContainer.setOnLongClickListener(new BubbleActionListener(message, holder.bubble));

            // Low-density screens get 8dp side padding and a raw 5px top padding; other screens
            // get 3dp sides and no top padding. The activity null check lets a detached fragment
            // fall back to the 3dp values.
            int paddingTop = 5;
            int padding;
            if (fragment.getActivity() != null && Utils.isLowDensity(fragment.getActivity())) {
                padding = Utils.dpToPx(8);
            } else {
                padding = Utils.dpToPx(3);
                paddingTop = 0;
            }


            // Bind message
            holder.messageText.setPadding(padding, paddingTop, padding, 0);
            // Bind message date
            holder.dateText.setText(message.formattedTime);
            holder.dateText.setPadding(padding, 0, padding, paddingTop);


            // Compares current widths, which are 0 on a row not yet laid out, so a fresh row
            // always takes the RIGHT branch; a recycled row uses the widths left from its previous
            // message.
            if (holder.messageText.getWidth() <= holder.messageContainer.getWidth()) {
                holder.messageContainer.setGravity(Gravity.RIGHT);
                holder.dateText.setGravity(Gravity.RIGHT);
            } else {
                holder.messageContainer.setGravity(Gravity.LEFT);
                holder.dateText.setGravity(Gravity.LEFT);
            }

            // Reuses the price view's existing params, so its parent in chat_msg must be a
            // LinearLayout; otherwise the cast throws and the catch below ends binding.
            LinearLayout.LayoutParams priceLayoutParams = (LinearLayout.LayoutParams) holder.priceText.getLayoutParams();
            priceLayoutParams.gravity = Gravity.LEFT;
            priceLayoutParams.setMargins(padding, 0, padding, 0);
            holder.priceText.setLayoutParams(priceLayoutParams);

            holder.deliveryStatus.setPadding(padding, 0, 0, 0);

            // Retry views are hidden here because a recycled row may have shown them for an unsent
            // outgoing message.
            holder.retryWrapper.setVisibility(View.GONE);
            holder.retryButton.setVisibility(View.GONE);


            // Bind Delivery status icon
            holder.deliveryStatus.setText("");
            holder.deliveryStatus.setVisibility(View.GONE);
            holder.bubble.setBackground(holder.receivedBubble);

            holder.bubble.getBackground().setColorFilter(mFilter);
            // Alpha 220 of 255 makes the bubble slightly translucent.
            holder.bubble.getBackground().setAlpha(220);

            // false puts the container on the left; the last argument sets the top margin, 70dp
            // with a product and 40dp without.
            LinearLayout.LayoutParams mContainerLayoutParams = buildParams(false, holder, position, message.hasProduct);
            holder.messageContainer.setLayoutParams(mContainerLayoutParams);
            // Product messages show as one underlined line with the prefix visible and a price
            // when there is one; plain messages allow several lines and clear the underline flag,
            // which a recycled product row may still carry.
            if(message.hasProduct){
                holder.messageText.setSingleLine(true);
                holder.messagePrefix.setVisibility(View.VISIBLE);
                holder.messageText.setPaintFlags(holder.messageText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.messageText.setTextColor(holder.receivedTextColor);
                holder.dateText.setTextColor(holder.receivedTextColor);

                // A price shows only when the product exists and its price is non-null, non-empty
                // and not the text null after trimming; a price of " null " hides the price view.
                if(message.product != null && (message.product.getPrice() != null && !message.product.getPrice().isEmpty() && !message.product.getPrice().trim().equals("null"))){
                    holder.priceText.setVisibility(View.VISIBLE);
                    holder.priceText.setTextColor(holder.receivedTextColor);
                    holder.priceText.setText(Utils.formatCurrency(message.product.getCur(), message.product.getPrice()));
                }else{
                    holder.priceText.setVisibility(View.GONE);
                }
                holder.messagePrefix.setTextColor(holder.receivedTextColor);
            }else{
                holder.messageText.setSingleLine(false);
                holder.messagePrefix.setVisibility(View.GONE);
                holder.priceText.setVisibility(View.GONE);
                holder.messageText.setPaintFlags(holder.messageText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                holder.messageText.setTextColor(holder.receivedTextColor);
                holder.dateText.setTextColor(holder.receivedTextColor);

                holder.deliveryStatus.setTextColor(holder.receivedTextColor);
            }

            holder.messageText.setLinkTextColor(holder.receivedTextColor);


        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    private ViewHolder createIncomingHolder(ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.chat_msg, parent, false);
        return new ViewHolder(fragment, rowView);
    }


    /**
     * Styles a row as a sent bubble with a dark grey tint, white text and a delivery indicator,
     * then sets margins as the received path does. Exceptions here are only printed.
     */
    private void bindSentMessage(ViewHolder holder, int position) {
        try {
            final ChatMessage message = messages.get(position);
            LightingColorFilter mFilter = new LightingColorFilter(holder.sentFilterColor, holder.sentFilterColor);

            setHtmlText(fragment.getActivity(),holder.messageText, message.message);


            holder.messageText.setTag(message.product);
            holder.messageContainer.setOnClickListener(new BubbleActionListener(message, holder.bubble));
            holder.messageContainer.setOnLongClickListener(new BubbleActionListener(message, holder.bubble));

            int paddingTop = 5;
            int padding;
            // Low-density screens get 12dp side padding here instead of the 8dp used for received
            // rows.
            if (Utils.isLowDensity(fragment.getActivity())) {
                padding = Utils.dpToPx(12);
            } else {
                padding = Utils.dpToPx(3);
                paddingTop = 0;
            }


            // Bind message
            holder.messageText.setPadding(padding, paddingTop, padding, 0);
            // Bind message date
            holder.dateText.setText(message.formattedTime);
            holder.dateText.setPadding(0, 0, padding, paddingTop);


            if (holder.messageText.getWidth() <= holder.messageContainer.getWidth()) {
                holder.messageContainer.setGravity(Gravity.RIGHT);
                holder.dateText.setGravity(Gravity.RIGHT);
            } else {
                holder.messageContainer.setGravity(Gravity.LEFT);
                holder.dateText.setGravity(Gravity.LEFT);
            }

            LinearLayout.LayoutParams priceLayoutParams = (LinearLayout.LayoutParams) holder.priceText.getLayoutParams();
            priceLayoutParams.gravity = Gravity.LEFT;
            priceLayoutParams.setMargins(padding, 0, padding, 0);
            holder.priceText.setLayoutParams(priceLayoutParams);

            holder.deliveryStatus.setPadding(padding, 0, 0, 0);

            holder.retryWrapper.setVisibility(View.GONE);
            holder.retryButton.setVisibility(View.GONE);


            // Bind Delivery status icon
            if (message.delivered) {
                holder.deliveryStatus.setText("✓✓");

            } else if (message.sent) {

                holder.deliveryStatus.setText("✓");

            } else {
                // check to show retry icon
                try {
                    long millisecond = Long.parseLong(message.timestamp);
                    Date now = new Date();
                    Date previous = new Date(millisecond);
                    long millisecondToCompare = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

                    long difference = now.getTime() - previous.getTime();
                    if(!XMPPManager.getInstance().hasQueuedMessage(message.messageId) && difference > millisecondToCompare){
                        holder.retryButton.setVisibility(View.VISIBLE);
                        holder.retryWrapper.setVisibility(View.VISIBLE);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                holder.deliveryStatus.setText("");
            }
            // The status view stays visible on sent rows even when its text is empty.
            holder.deliveryStatus.setVisibility(View.VISIBLE);


            holder.bubble.setBackground(holder.sentBubble);
            holder.bubble.getBackground().setColorFilter(mFilter);
            holder.bubble.getBackground().setAlpha(220);

            // true puts the container on the right.
            LinearLayout.LayoutParams mContainerLayoutParams = buildParams(true, holder, position, message.hasProduct);
            holder.messageContainer.setLayoutParams(mContainerLayoutParams);

            if(message.hasProduct){


                holder.messageText.setSingleLine(true);
                holder.messageText.setPaintFlags(holder.messageText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.messagePrefix.setVisibility(View.VISIBLE);

                if(message.product != null && (message.product.getPrice() != null && !message.product.getPrice().isEmpty() && !message.product.getPrice().trim().equals("null"))){
                    holder.priceText.setVisibility(View.VISIBLE);
                    holder.priceText.setTextColor(holder.sentTextColor);
                    holder.priceText.setText(Utils.formatCurrency(message.product.getCur(), message.product.getPrice()));
                }else{
                    holder.priceText.setVisibility(View.GONE);
                }
                holder.messagePrefix.setTextColor(holder.sentTextColor);

                holder.messageText.setTextColor(holder.sentTextColor);
                holder.dateText.setTextColor(holder.sentTextColor);

                holder.deliveryStatus.setTextColor(holder.sentTextColor);
            }else{
                holder.messageText.setSingleLine(false);
                holder.messagePrefix.setVisibility(View.GONE);
                holder.priceText.setVisibility(View.GONE);
                holder.messageText.setPaintFlags(holder.messageText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                holder.messageText.setTextColor(holder.sentTextColor);
                holder.dateText.setTextColor(holder.sentTextColor);
                holder.deliveryStatus.setTextColor(holder.sentTextColor);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds fresh wrap-content params for the message container: gravity from isSent, 12dp side
     * margins, a top margin of 70dp when the last argument is true and 40dp otherwise, and a
     * bottom margin from computeBottomMargin plus 5 raw pixels. Both callers pass
     * message.hasProduct as that last argument, which is also forwarded to computeBottomMargin as
     * its incoming flag.
     */
    private LinearLayout.LayoutParams buildParams(boolean isSent, ViewHolder holder, int position, Boolean incoming) {


        LinearLayout.LayoutParams mContainerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(isSent){
            mContainerLayoutParams.gravity = Gravity.RIGHT;
        }else{
            mContainerLayoutParams.gravity = Gravity.LEFT;
        }
        int extraSpace = 12;
        extraSpace = Utils.dpToPx(extraSpace);
        int extraSpaceForPrice = incoming ? 70 : 40;
        extraSpaceForPrice = Utils.dpToPx(extraSpaceForPrice);
        mContainerLayoutParams.setMargins(extraSpace, extraSpaceForPrice, extraSpace, computeBottomMargin(holder, recyclerView, position,incoming) + 5);
        return mContainerLayoutParams;
    }

    /**
     * Gives extra bottom space only to the last row of a section and returns 0 for all other rows.
     * For the final row while the keyboard state is 0, a one-message section gets 125dp, a longer
     * one gets its section margin, and an unknown section gets 60dp. Other section-ending rows use
     * computeSectionMargin directly. Any exception gives 0.
     */
    public int computeBottomMargin(ViewHolder holder, RecyclerView recyclerView, int position,boolean incoming) {
        int marginDpUnits = 0;
        try {
            Boolean lastInSection = headerStore.isLastInSection(holder);
            Boolean lastItem = (getItemCount() -1 == position) ? true : false;

            if (!lastInSection) {
                return 0;
            }

            if (lastItem && messageInput.getmIntKeyboardVisibilityState() == 0) {
                Section section = SectionsProvider.getInstance(messages).getSectionAt(position);

                if(section != null){
                    if (section.getMessageCount() == 1) {
                        marginDpUnits = Utils.dpToPx(125);
                    } else {
                        marginDpUnits = computeSectionMargin(holder, recyclerView, position, true, incoming);
                        // Example: a margin equal to 150dp is at least 100dp and is replaced by
                        // 60dp, while one equal to 80dp is kept.
                        if(marginDpUnits >= Utils.dpToPx(100)){
                            marginDpUnits = Utils.dpToPx(60);
                        }
                    }
                }else {
                    marginDpUnits = Utils.dpToPx(60);

                }

            } else {

                marginDpUnits = computeSectionMargin(holder, recyclerView, position, lastItem, incoming);
            }
        } catch (Exception e) {
            e.printStackTrace();
            marginDpUnits = 0;
        }
        return marginDpUnits;
    }

    /**
     * Returns the gap between a target height and the section's content plus footer, or 60dp when
     * the section height is 0 or less or the gap is not positive, and 0 on any exception. The
     * target is the screen height from BaseApplication dimensions for the last item; otherwise it
     * is an offset of 40dp, or 70dp when incoming, plus this holder's header height. Example: an
     * offset of 80px and a 300px header give a target of 380; a 200px section with a 40px footer
     * leaves 140px, while a 400px section gives a negative gap and 60dp instead.
     */
    public int computeSectionMargin(ViewHolder holder, RecyclerView recyclerView, int position, Boolean lastItem, boolean incoming) {

        int marginDpUnits = 0;
        try {

            this.headerStore.layoutHeader(holder.rowView);

            int sectionHeight = this.computeSectionHeight(position, recyclerView);
            int offsetHeight = 40;
            offsetHeight = Utils.dpToPx(offsetHeight);

            if(incoming)offsetHeight = Utils.dpToPx(70);

            int totalFooterHeight = sectionHeight + Utils.dpToPx(getmIntFooterHeight());
            // The cast needs an Integer stored under height; a missing entry leaves null, which
            // fails on unboxing in the subtraction when lastItem is true, so the catch returns 0.
            Integer stickyHeight = (Integer)  BaseApplication.getInstance().getDimensions().get("height");


            if (!lastItem) {
                stickyHeight = offsetHeight + this.headerStore.getHeaderHeight(
                        holder
                );
            }

            if(sectionHeight<=0 || stickyHeight - totalFooterHeight <=0){
                marginDpUnits = Utils.dpToPx(60);
            }else{

                marginDpUnits = stickyHeight - totalFooterHeight;

            }


        } catch (Exception e) {
            e.printStackTrace();
            marginDpUnits = 0;
        }
        return marginDpUnits;
    }



    /**
     * Returns the section's cached pixel height plus 50dp when it has more than one message, or 0
     * when the section is unknown, has more than ten messages, or measuring throws. With no cached
     * height yet, each row from the start to the end position inclusive is created and bound
     * off-screen, laid out by the header store and recorded with setViewHeight. Binding runs the
     * full bind path, margin computation included, for every measured row.
     */
    public int computeSectionHeight(int position, RecyclerView recyclerView) {
        int totalHeight = 0;

        try {
            Section section = SectionsProvider.getInstance(messages).getSectionAt(position);
            if (section == null) {
                totalHeight = 0;
            } else if (section.getMessageCount() > 10) {
                totalHeight = 0;
            } else {
                int sectionHeight = section.getSectionHeight();
                if(sectionHeight<=0){
                    // measure every row of the section once to cache its height
                    for (int i = section.getStartPosition(); i < section.getEndPosition() + 1; i++) {
                        // The row's real view type is passed so each measured row is bound as the
                        // same kind of bubble it is on screen.
                        ViewHolder vHolder = createMessageHolder(recyclerView, getItemViewType(i));
                        bindMessage(vHolder, i);
                        this.headerStore.layoutHeader(vHolder.itemView);
                        section.setViewHeight(vHolder.itemView.getHeight());
                    }
                }

                totalHeight = section.getSectionHeight();
                if (section.getMessageCount() > 1) {
                    totalHeight += Utils.dpToPx(50);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            totalHeight = 0;
        }
        return totalHeight;



    }


    /**
     * Returns the first message of the section holding position, but only when that message has a
     * product; a section opened by a plain message, an unknown section or a lookup failure gives
     * null, and ChatClickListener then ignores the click.
     */
    public ChatMessage getHeaderMessage(int position) {
        ChatMessage message = null;
        try {
            Section section = SectionsProvider.getInstance(messages).getSectionAt(position);
            if (section == null) {

                message = null;

            } else {
                message = messages.get(section.getStartPosition());
                if(message != null){
                    if(!message.hasProduct){

                        message = null; // we dont need a section with no product
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }

        return message;
    }

    /**
     * The header message is captured at bind time, so it stays fixed until the row is bound again.
     */
    private class ChatClickListener implements View.OnClickListener{

        ChatMessage message;
        ChatClickListener(ChatMessage message){
            this.message = message;
        }
        @Override
        public void onClick(View v) {
            Log.i("xmpp","view clicked");
            if(message != null){
                ((ChatFragment)fragment).openProductPreview(message);

            }
        }
    }

    /**
     * Owns one QuickAction popup for a single message, anchored to the bubble view; click and
     * long-click both show it and record it on the adapter. The menu is filled in the constructor,
     * so a message that times out after binding keeps its first menu until the row is bound again.
     */
    private class BubbleActionListener implements View.OnClickListener, View.OnLongClickListener{

        final QuickAction quickAction;
        private View anchorView;
        private ChatMessage message;

        public BubbleActionListener(ChatMessage message, View anchorView){
            this.message = message;
            this.anchorView = anchorView;
            quickAction = new QuickAction(BaseApplication.getInstance(), 0);
            showQuickActions();
        }

        /**
         * Fills the popup and wires its listeners without showing it. A timed-out outgoing message
         * offers Buy (only with a product), Send again and Remove; any other message offers Copy,
         * plus Buy, Forward and Repeat when it has a product. The ids 1 to 6 select the branch in
         * the click handler.
         */
        public void showQuickActions(){
            final ActionItem copyItem = new ActionItem(1, "Copy", null);
            final ActionItem buyItem = new ActionItem(2, "Buy", null);
            final ActionItem forwardItem = new ActionItem(3, "Forward", null);
            final ActionItem repeatItem = new ActionItem(4, "Repeat", null);
            final ActionItem sendAgain = new ActionItem(5, "Send again ", null);

            final ActionItem removeItem = new ActionItem(6, "Remove", null);

            // add action items into QuickAction
            if(isTimedOut(message)){
                if(message.hasProduct){
                    quickAction.addActionItem(buyItem);
                }
                quickAction.addActionItem(sendAgain);
                quickAction.addActionItem(removeItem);

            }else {
                quickAction.addActionItem(copyItem);
                if(message.hasProduct){
                    quickAction.addActionItem(buyItem);
                    quickAction.addActionItem(forwardItem);
                    quickAction.addActionItem(repeatItem);
                }
            }
            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    // Analytics variables are filled before the action runs; a failure while
                    // filling them is printed and the action still proceeds.
                    GACustomVariables gaVariables = new GACustomVariables();
                    try {
                        Utils.fillAnalyticsVariables(gaVariables, null);
                        if(message.hasProduct &&  message.product != null){
                            gaVariables.setmStrPId(message.product.getProductId());
                        }

                        gaVariables.addPinfo(message.message);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // All branches but Copy and Forward cast the fragment to ChatFragment, so any
                    // other FragmentBase would make them throw; Forward uses only the fragment's
                    // activity.
                    if (actionId == 1) {
                        // copy to clip
                        copyToClipboard(message);
                        GATracker.sendChatEvent("MSG_BUBBLE_COPY_CLICKED", "", 1L, gaVariables);
                    } else if (actionId == 2) {
                        // buy now
                        ((ChatFragment)fragment).onBuyNow(message.product);
                        GATracker.sendChatEvent("MSG_BUBBLE_BUY_CLICKED", "", 1L, gaVariables);
                    } else if (actionId == 3) {
                        // forward to feed
                        FragmentProductDetails.startChatPreview(fragment.getActivity(), message.product);
                        GATracker.sendChatEvent("MSG_BUBBLE_FORWARD_CLICKED", "", 1L, gaVariables);
                    } else if (actionId == 4) {
                        // repeat in chat
                        ((ChatFragment)fragment).onProductPicked(message.product);
                        GATracker.sendChatEvent("MSG_BUBBLE_REPEAT_CLICKED", "", 1L, gaVariables);
                    } else if (actionId == 5) {
                        // resend msg
                        ((ChatFragment)fragment).resendMessage(message);
                        GATracker.sendChatEvent("MSG_BUBBLE_SEND_AGAIN_CLICKED", "", 1L, gaVariables);
                    } else if (actionId == 6) {
                        // remove
                        ((ChatFragment)fragment).removeMessage(message);
                        GATracker.sendChatEvent("MSG_BUBBLE_REMOVED_CLICKED", "", 1L, gaVariables);
                    }
                }
            });

            quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setmBoolIsQuickActionShowing(false);
                    if(messageInput.isFocused()){

                        anchorView.requestFocus();
                        messageInput.setFocusable(false);
                        messageInput.setFocusableInTouchMode(false);

                        messageInput.setFocusable(true);
                        messageInput.setFocusableInTouchMode(true);
                        anchorView.requestFocus();
                        HomerLogger.log("focus removed ");
                    }

                }
            });
        }

        @Override
        public void onClick(View v) {
            quickAction.show(anchorView);
            ((ChatFragment)fragment).isActivityBusy();
            quickAction.setAnimStyle(4);
            setmBoolIsQuickActionShowing(true);
            setmQuickAction(quickAction);
        }

        /**
         * Returns true to consume the long press, so Android does not also deliver a click that
         * would show the popup again.
         */
        @Override
        public boolean onLongClick(View v) {

            quickAction.show(anchorView);
            ((ChatFragment)fragment).isActivityBusy();
            quickAction.setAnimStyle(4);
            setmBoolIsQuickActionShowing(true);

            setmQuickAction(quickAction);
            return true;
        }
    }

    /**
     * An outgoing message is timed out when it is neither sent nor delivered, no longer queued in
     * XMPPManager, and more than 15 seconds old. Example: a timestamp 20 seconds back gives 20000
     * ms, over the 15000 ms limit. Incoming messages, unparseable timestamps and any exception
     * give false. Between 15 seconds and one minute the menu already offers Send again while the
     * retry icon is still hidden.
     */
    private boolean isTimedOut(ChatMessage message){
        try {
            long millisecond = Long.parseLong(message.timestamp);
            Date now = new Date();
            Date previous = new Date(millisecond);
            long millisecondToCompare = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS);
            long difference = now.getTime() - previous.getTime();
            if (!message.incoming && !message.sent && !message.delivered) {
                if(!XMPPManager.getInstance().hasQueuedMessage(message.messageId) && difference > millisecondToCompare){
                    return true;

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        return false;
    }

    /**
     * Copies the message field as stored, before HTML rendering, so markup in it is copied too.
     */
    public void copyToClipboard( ChatMessage message){
        ClipboardManager clipboard = (ClipboardManager) BaseApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("ChatMessage", message.message);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Adds the message to the sections provider for this list, which getSectionAt later consults
     * for margins, measuring and header messages.
     */
    public void updateSection(ChatMessage message) {
        SectionsProvider.getInstance(messages).addMessage(message);
    }

    /**
     * Finds every child view of chat_msg once and keeps the colors and bubble drawables the bind
     * methods apply. Message text width is capped at half the width from BaseApplication
     * dimensions; with no application instance neither the cap nor the drawables are set, and both
     * bubbles stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView messageText;
        public TextView priceText;
        TextView dateText;
        TextView deliveryStatus;
        LinearLayout messageContainer;
        LinearLayout bubble;
        LinearLayout spacer;
        public ImageView retryButton;
        RelativeLayout retryWrapper;
        TextView messagePrefix;
        int receivedFilterColor, sentFilterColor, receivedTextColor, sentTextColor;
        Drawable sentBubble, receivedBubble;
        View rowView;
        FragmentBase fragment;
        public int bottomOffset = 0;

        public ViewHolder(FragmentBase fragment, View rowView) {
            super(rowView);
            messageText = (TextView) rowView.findViewById(R.id.msg);
            priceText = (TextView) rowView.findViewById(R.id.price);
            dateText = (TextView) rowView.findViewById(R.id.msgDate);
            deliveryStatus = (TextView) rowView.findViewById(R.id.deliveryStatusMsg);
            messageContainer = (LinearLayout) rowView.findViewById(R.id.chatParent);
            bubble = (LinearLayout) rowView.findViewById(R.id.chatParentBg);
            spacer = (LinearLayout) rowView.findViewById(R.id.blankLayout);
            retryButton = (ImageView) rowView.findViewById(R.id.retry);
            retryWrapper = (RelativeLayout) rowView.findViewById(R.id.retryWrapper);
            messagePrefix = (TextView) rowView.findViewById(R.id.msgPrefix);
            this.receivedFilterColor = Color.parseColor("#ece8e8");
            this.sentFilterColor = Color.parseColor("#666666");
            receivedTextColor = Color.parseColor("#6b6767");
            sentTextColor = Color.WHITE;
            if(BaseApplication.getInstance() != null) {
                int params = (Integer) BaseApplication.getInstance().getDimensions().get("width");
                int maxWidthPx = (params/2) + Utils.dpToPx(0);
                messageText.setMaxWidth(maxWidthPx);

                sentBubble = BaseApplication.getInstance().getResources().getDrawable(R.drawable.sent_bubble);
                receivedBubble = BaseApplication.getInstance().getResources().getDrawable(R.drawable.receive_bubble);
            }
            this.rowView = rowView;
            this.fragment = fragment;

        }
    }

}
