/*
 * Preview screen that holds a product and, after a registration-or-address-book flow, opens a
 * discussion about it with a chosen contact. On first creation the product comes from the launch
 * intent extras and the flow starts at once. On re-creation the product comes from the saved
 * state, which onSaveInstanceState writes under the same key. Results return through
 * onActivityResult, which restarts the flow, builds a DiscussActivity intent from the returned
 * contact, or finishes on a non-OK result.
 */
package com.velsatia.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.productdetail.FragmentProductDetails;
import com.velsatia.app.widgets.sticky_scroll.Section;

public class ActivityChatPreview extends BaseActivity {

    private Section scrollSection = new Section(0);
    private ImageView previewImage;
    private ImageView backButton;

    private RelativeLayout rootLayout;

    private ProductDetailModel product;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_chat_preview);
        // Only a fresh launch starts the flow, so a re-created activity restores its product
        // without starting the flow again.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            restoreProduct(bundle);
            openProductDetails();
        }
        else {
            restoreProduct(savedInstanceState);
        }
        setupAll();

        BaseApplication application = (BaseApplication) getApplication();
        // AppTracker
        application.getTracker(BaseApplication.TrackerName.APP_TRACKER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        trackScreen("PreviewChat Page");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Applies the slide transition on every resume, not only the first display.
        overridePendingTransition(R.anim.slide_right_to_pos, R.anim.slide_pos_to_left);
    }

    /**
     * Leaves product unchanged when the bundle lacks the key. The bundle itself must be non-null.
     */
    private void restoreProduct(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("mStrKeyProductData")) {
            product = (ProductDetailModel) savedInstanceState.getParcelable("mStrKeyProductData");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mStrKeyProductData",product);
    }

    @Override
    public void setupViews() {
        super.setupViews();
        previewImage = (ImageView) findViewById(R.id.lcp_iv_previewImage);
        backButton = (ImageView) findViewById(R.id.imageViewBack);
        rootLayout = (RelativeLayout) findViewById(R.id.lcp_rl_layoutRootView);
    }

    @Override
    public void setupListeners() {
        super.setupListeners();
        backButton.setOnClickListener(this);
    }


    private void openProductDetails(){
        FragmentProductDetails.startRegistrationOrAddressBook(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v==backButton){
            onBackPressed();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Any other result, including a cancelled picker, closes this
        // screen.
        if (resultCode == -1) {
            // Request 2 (registration) completing opens the app's contact picker, whose name and
            // number extras return as request 1 and are handled in the else branch.
            if (requestCode == 2) {
                openProductDetails();
            }
            else {
                try {
                    String name = data.getStringExtra("contact_name");
                    String phoneNumber = data.getStringExtra("contact_number");
                    Intent discussIntent = null;
                    if (product != null) {
                        discussIntent = new Intent(this, DiscussActivity.class);
                        discussIntent.putExtra("recipient", name);
                        // Every '+' is stripped from the number, so "+123456" becomes "123456".
                        discussIntent.putExtra("number", phoneNumber.replaceAll("\\+", ""));
                        discussIntent.putExtra("product", product);
                        discussIntent.putExtra("iType", 2);
                        // If a DiscussActivity is already in the task, CLEAR_TOP removes the
                        // activities above it. This preview finishes before the new screen starts.
                        discussIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                    }
                    startActivity(discussIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            finish();
        }
    }
}
