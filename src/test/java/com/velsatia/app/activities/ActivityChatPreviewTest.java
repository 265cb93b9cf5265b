/*
 * Drives ActivityChatPreview through its flow for a user who is not yet registered. The preview
 * first asks for registration, then asks the address book for a contact, then opens
 * DiscussActivity with that contact's number and the product. The test feeds each step its result
 * through the activity's shadow, so the other screens never run.
 */
package com.velsatia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velsatia.app.Servers;
import com.velsatia.app.address_book.AddressBookActivity;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.register_and_verify.RegistrationActivity;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityChatPreviewTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	@Test
	public void aNewUserRegistersThenPicksTheFriendToAskAboutTheProduct() {
		// The id 12 is checked again on the chat intent at the end, to show the product passes
		// through both results unchanged.
		ProductDetailModel product = new ProductDetailModel();
		product.setProductId("12");
		ActivityChatPreview preview = Robolectric.buildActivity(ActivityChatPreview.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityChatPreview.class).putExtra("mStrKeyProductData", product)).setup().get();
		ShadowActivity.IntentForResult registration = shadowOf(preview).getNextStartedActivityForResult();
		assertEquals(RegistrationActivity.class.getName(), registration.intent.getComponent().getClassName());

		// This is set before the result is delivered, so the preview sees a registered user when
		// it reacts to RESULT_OK and moves on to the contact picker.
		CustomSaltEncryptedPreferenceHelper.putBoolean("isFirstTimeLaunch", false); // what verification stores
		shadowOf(preview).receiveResult(registration.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult picker = shadowOf(preview).getNextStartedActivityForResult();
		assertEquals(AddressBookActivity.class.getName(), picker.intent.getComponent().getClassName());
		shadowOf(preview).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("contact_name", "Ravi").putExtra("contact_number", "+919800000004"));

		Intent chat = shadowOf(preview).getNextStartedActivity();
		assertEquals(DiscussActivity.class.getName(), chat.getComponent().getClassName());
		// The expected number is the picked +919800000004 without its leading plus.
		assertEquals("919800000004", chat.getStringExtra("number"));
		assertEquals("12", ((ProductDetailModel) chat.getParcelableExtra("product")).getProductId());
	}
}
