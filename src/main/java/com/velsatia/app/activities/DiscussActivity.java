/*
 * Hosts one chat screen whose ChatFragment is picked from the launching intent's integer "iType"
 * extra, next to a lazily attached product preview fragment and an optional user guide overlay.
 * handleIntent runs from onCreate on a fresh start and from onNewIntent. It builds the chat with
 * one of four builder methods and swaps it into the chat container under the "chatFragment" tag.
 * After recreation the fragment is found again by that tag, and the type and back flag come from
 * the saved bundle. Back presses first close a visible product preview, then may jump to the
 * mothership chat list instead of going back normally.
 */
package com.velsatia.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.chat.ChatFragment;
import com.velsatia.app.chat.FragmentUserGuideChat;
import com.velsatia.app.fragments.FragmentProductPreview;
import com.velsatia.app.models.ChatListModel;
import com.velsatia.app.models.MessageDetailModel;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.xmpp.XMPPManager;

public class DiscussActivity extends ActivityBrowsable {

    /**
     * The chat currently in the container, set by handleIntent or found by tag on restore; it
     * stays null when no intent produced a chat, so each use checks it.
     */
    private ChatFragment chatFragment;
    /**
     * Set true in onStart and false in onStop; being static, it is one value shared by every
     * instance of this activity.
     */
    public static boolean isInForeground = false;
    /**
     * Thread id of the last thread chat built by types 1, 5 or 9; a product chat (type 2) leaves
     * the previous value in place.
     */
    public static String currentThreadId = null;
    String productPreviewTag = "FRAG_TAG_PRODUCT_PREVIEW";


    private FragmentProductPreview productPreviewFragment;
    // created lazily and attached once, then kept for the activity's lifetime
    public FragmentProductPreview getmFragProductPreview() {
        // Because attaching happens inside this null check, the fragment goes into its container
        // only on the first call and later calls just return it.
        if (this.productPreviewFragment == null)
        {
            this.productPreviewFragment = FragmentProductPreview.newInstance(null,0,0);

            replaceFragment(R.id.ld_fl_layoutToBeReplacedPreview, this.productPreviewFragment, false, productPreviewTag);
        }
        return this.productPreviewFragment;
    }





    /**
     * Created once by ensureUserGuide and then reused; stays null until a guide is first
     * displayed.
     */
    private FragmentUserGuideChat userGuideFragment;

    // cached copy of the shared prefs flag, loaded lazily
    private Boolean userGuideShown = null;

    public FragmentUserGuideChat getmFragUserGuideChat()
    {
        return this.userGuideFragment;
    }

    public void ensureUserGuide(FragmentUserGuideChat.Mode mode) {
        // The mode only matters on first creation; a later call with another mode keeps the
        // existing fragment and its original mode.
        if (this.userGuideFragment == null) {
            this.userGuideFragment = FragmentUserGuideChat.newInstance(mode);
        }
    }

    public boolean getmBoolUserGuideHasBeenShown() {
        // Read from prefs once, then cached. markUserGuideShown writes prefs and updates this
        // field as well.
        if (this.userGuideShown == null) {
            this.userGuideShown = SharedPrefrenceHelper.getDefaultPrefs(BaseApplication.getInstance()).getBoolean("mStrPrefkeyBoolUserGuideChatHasBeenShown", false);
        }

        return userGuideShown;
    }

    public void showUserGuide(FragmentUserGuideChat.Mode mode){
        displayUserGuide(true, mode);
    }

    public void showUserGuideIfUnseen(FragmentUserGuideChat.Mode mode){
        displayUserGuide(false, mode);
    }

    /**
     * With force true the guide is always shown; otherwise only while the flag is false. Showing
     * does not set the flag, so markUserGuideShown must be called for showUserGuideIfUnseen to
     * stop showing it.
     */
    public void displayUserGuide(boolean force, FragmentUserGuideChat.Mode mode) {
        if (force == true ||
            getmBoolUserGuideHasBeenShown() == false) {
            ensureUserGuide(mode);
            replaceFragment(R.id.ld_fl_layoutToBeReplacedUserGuide, getmFragUserGuideChat(), true, null);
        }
    }

    /**
     * Writes prefs and the cached field together so the getter returns true at once without
     * reading prefs again.
     */
    public void markUserGuideShown() {
        SharedPrefrenceHelper.putBoolean(BaseApplication.getInstance(), "mStrPrefkeyBoolUserGuideChatHasBeenShown", true);
        this.userGuideShown = true;
    }

    /**
     * @return true if the user guide is visible and handled the back press
     */
    public boolean isUserGuideVisible() {
        // The && chain short-circuits, so handleBackPressed is only called on an existing, visible
        // guide, and calling this method can itself make the guide consume the back press.
        return getmFragUserGuideChat() != null && getmFragUserGuideChat().isVisible() && getmFragUserGuideChat().handleBackPressed();
    }

    /**
     * The iType of the last intent that actually produced a chat; 0 until then, and kept across
     * recreation through the saved bundle.
     */
    protected int intentType = 0;
    /**
     * Read by onBackPressed; once set by type 1 or 5 it stays set across later intents until a
     * back press uses it and clears it.
     */
    boolean returnToMothershipOnBack = false;

    public int getmIntIntentType() {
        return intentType;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // keep getIntent() pointing at the latest intent
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A missing extra gives 0, which falls to the default branch, so no fragment is built and
        // the current chat stays.
        int type = intent.getIntExtra("iType", 0);
        ChatFragment fragment = null;
        switch (type) {
            // The back flag is set here only when XMPP is offline at the moment the notification
            // is handled.
            case 1:
                /*from message notification*/
                if (!XMPPManager.getmBoolIsOnline()) {
                    /*return to the mothership chat list on the next back press*/
                    returnToMothershipOnBack = true;
                }
                // Returns null when the bundle holds no "msg", leaving the current chat in place.
                fragment = buildChatFromMessage(intent);
                break;

            case 2:
                /*chat about a product*/
                fragment = buildProductChat(intent);
                break;

            case 5:
                /*will return to mothership if next back is pressed*/
                returnToMothershipOnBack = true;
                fragment = buildChatFromThread(intent);
                break;

            case 9:
                /*launched from the chat list*/
                fragment = buildChatFromThreadId(intent);
                break;

            default:
                Log.i("xmpp", "found blank intent in discuss activity");
                break;
        }

        // When no fragment was built, intentType and chatFragment keep their earlier values.
        if (fragment != null) {
            this.intentType = type;

            chatFragment = fragment;

            // initial create
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // This is replace, so a later intent that builds a chat swaps out the previous chat
            // fragment in the container.
            ft.replace(R.id.ld_fl_layoutToBeReplaced, chatFragment, "chatFragment");

            ft.commit();

            AppConstants.categoriesLoaded = false;



            // make sure the preview fragment exists before the chat needs it
            getmFragProductPreview();
        }
    }

    @Override
    public void onTabNavigationStarted() {
        super.onTabNavigationStarted();

        // Forwarded to the current chat only if one exists.
        if (chatFragment != null)
            chatFragment.sendBuyingStatus();
    }

    @Override
    public void onTabNavigationFinished() {
        super.onTabNavigationFinished();

        if (chatFragment != null)
            chatFragment.resetSuggesting();
    }

    /**
     * Type 9 with "threadId" and "number" is exactly what buildChatFromThreadId reads; CLEAR_TOP
     * removes activities stacked above an existing instance in the task.
     */
    public static Intent createChatIntent(Activity activity, ChatListModel chatListModel) {
        Intent i = new Intent(activity, DiscussActivity.class);
        i.putExtra("threadId", chatListModel.getThreadId());
        i.putExtra("number", chatListModel.getNumber());
        i.putExtra("iType", 9);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /*creates a chat for a thread passed in the intent*/
    private ChatFragment buildChatFromThread(Intent intent) {
        // Type 5 reads "threadID" and "sender", not the keys createChatIntent writes.
        String threadId = intent.getStringExtra("threadID");
        String person = intent.getStringExtra("sender");

        this.currentThreadId = threadId;
        return ChatFragment.newThreadInstance(threadId, person);
    }

    /*creates a chat from a message notification*/
    private ChatFragment buildChatFromMessage(Intent intent) {
        // The intent must carry "msgBundle"; only a missing "msg" inside it is handled, by
        // returning null.
        Bundle msgBundle = intent.getBundleExtra("msgBundle");

        MessageDetailModel msg = msgBundle.getParcelable("msg");

        if(msg == null){
            return null;
        }

        String seller = Utils.stripDomain(msg.getOtherParticipant());

        this.currentThreadId = msg.getThreadId();

        return ChatFragment.newThreadInstance(msg.getThreadId(), seller);
    }

    private ChatFragment buildProductChat(Intent intent) {
        // Starts a chat tied to a product rather than an existing thread, so currentThreadId is
        // not touched.
        String sellerId = intent.getStringExtra("number");
        ProductDetailModel productModel = intent.getParcelableExtra("product");
        return ChatFragment.newInstance(sellerId, productModel);
    }

    private ChatFragment buildChatFromThreadId(Intent intent) {
        String threadId = intent.getStringExtra("threadId");
        String sellerId = intent.getStringExtra("number");
        this.currentThreadId = threadId;
        return ChatFragment.newThreadInstance(threadId, sellerId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isInForeground = true;

        trackScreen("Chit Chat Page");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero enter and exit animations suppress the transition when leaving this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        isInForeground = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity restores its type and back flag without rerunning
        // handleIntent.
        outState.putInt("iType", intentType);
        outState.putBoolean("returnToMothershipOnBack", returnToMothershipOnBack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_discuss);
        setupAll();

        if(savedInstanceState == null){

            /*only on a fresh start; a restored activity keeps its fragments*/
            handleIntent(getIntent());
        } else {
            // Re-reads the restored fragment by tag, since the field is lost on recreation while
            // the fragment manager keeps the fragment.
            chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("chatFragment");
            intentType = savedInstanceState.getInt("iType", 0);
            returnToMothershipOnBack = savedInstanceState.getBoolean("returnToMothershipOnBack", false);
        }






        BaseApplication application = (BaseApplication) getApplication();
        application.getTracker(BaseApplication.TrackerName.APP_TRACKER);

    }


    @Override
    public void onBackPressed() {
        // The getter creates and attaches the preview if it does not exist yet, so this check can
        // attach it; the chat is looked up by tag, not by the field.
        if(getmFragProductPreview() != null && getmFragProductPreview().isContentVisible()){
            /*close the product preview instead of navigating back*/
            ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("chatFragment");
            if(chatFragment != null){
                chatFragment.closeProductPreview();
            }
        }
        else if (returnToMothershipOnBack && getBackStackSize() == 0) {
            /*this returns us to the list of chats in the mothership*/
            Intent intent = ActivityMotherShip.createIntent(this, ActivityMotherShip.PAGE.ARCH_CHAT, "", "", "", 13,
                    0, null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Only when the flag is set and the back stack is empty: opens the mothership on its
            // chat page without animation, finishes this screen and clears the flag.
            startActivity(intent);
            finish();
            returnToMothershipOnBack = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The request code ChatFragment passes when it asks for storage before sending the invite SMS.
     */
    public static final int RC_SEND_SMS = 5;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For RC_SEND_SMS the grant result only changes which line is logged; the invite SMS is
        // sent either way when a chat exists.
        switch (requestCode) {
            case RC_SEND_SMS:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    HomerLogger.b("can't write Data to external");
                } else {
                    HomerLogger.b("can write Data to external");
                }
                if(chatFragment != null) {
                    chatFragment.sendInviteSms();
                }
                break;
            }

            default: {
                // Any other request code is only logged and otherwise ignored.
                HomerLogger.b("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~Random Permission Response with request code :" +requestCode +"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                break;
            }
        }
    }
}
