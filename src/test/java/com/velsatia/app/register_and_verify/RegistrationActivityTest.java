/*
 * Drives the registration screen under Robolectric against the local test servers. Each test fills
 * the name and number fields, presses send and reads the dialog that follows: either the
 * confirmation of the formatted number or an error message. Confirming leads through the SMS
 * permission request to the verification screen, which is started for a result. The test checks
 * that screen's extras and the stored number, then feeds its results back to the registration
 * screen. Servers.start runs once per class and Servers.setUp runs before each test, and each test
 * opens its own activity.
 */
package com.velsatia.app.register_and_verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.activities.CountryPickerActivity;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	/**
	 * setup runs create, start and resume, so the views exist before any findViewById call.
	 */
	private static RegistrationActivity open() {
		return Robolectric.buildActivity(RegistrationActivity.class).setup().get();
	}

	private static void enter(RegistrationActivity reg, String name, String number) {
		((EditText) reg.findViewById(R.id.name)).setText(name);
		((EditText) reg.findViewById(R.id.phoneNumber)).setText(number);
		reg.findViewById(R.id.sendVerificationButton).performClick();
		// The click only posts work to the main looper. Idling it runs the validation and shows
		// the dialog before the caller reads ShadowAlertDialog.getLatestDialog().
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen started for a result, skipping the permission requests. */
	private static Intent nextScreen(Activity activity) {
		// Intents started for a result are drained in order. Entries with no component are passed
		// over until one names an activity class. Returns null once the queue is empty, which the
		// blank-name test uses to show that nothing was started.
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null)
			if (started.intent.getComponent() != null)
				return started.intent;
		return null;
	}

	private static String dialogText(AlertDialog dialog) {
		// The confirmation dialog has a phoneNumberText view in its layout, while error dialogs
		// have none, so for those the plain dialog message is read instead.
		TextView number = (TextView) dialog.findViewById(R.id.phoneNumberText);
		return number != null ? number.getText().toString() : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void confirmedNumberStartsVerificationWithTheBundle() {
		RegistrationActivity reg = open();
		// Before any country is picked, the code shown is +91.
		assertEquals("+91", ((TextView) reg.findViewById(R.id.countryCode)).getText().toString());
		// a typed space is dropped: the stored number is the digits the backend registers
		enter(reg, "Asha Rao", "98765 43210");
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog shows the country code, one space, then the digits without the typed space.
		assertEquals("+91 9876543210", dialogText(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the app asks for the SMS permission first and registers whatever the answer
		assertEquals(1, shadowOf(reg).getLastRequestedPermission().requestCode);
		// The permission is denied, yet the verification screen is still started next.
		reg.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECEIVE_SMS}, new int[]{PackageManager.PERMISSION_DENIED});

		Intent verify = nextScreen(reg);
		assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
		Bundle b = verify.getExtras();
		// deviceId is the number without its plus sign, while phone keeps it.
		assertEquals("919876543210", b.getString("deviceId"));
		assertEquals("+91", b.getString("cc"));
		assertEquals("+919876543210", b.getString("phone"));
		assertEquals("Asha Rao", b.getString("name"));
		assertNotNull(b.getString("app_version"));
		assertEquals("+919876543210", CustomSaltEncryptedPreferenceHelper.getPref().getString("number", ""));

		// no network there: the overlay shows; verified: registration closes with OK
		shadowOf(reg).receiveResult(verify, 2, null);
		assertNotNull(reg.findViewById(R.id.no_network));
		shadowOf(reg).receiveResult(verify, Activity.RESULT_OK, null);
		assertTrue(reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
	}

	@Test
	public void indianNumbersNeedTenDigitsOtherCountriesDoNot() {
		RegistrationActivity reg = open();
		enter(reg, "Asha", "987654321");
		// Nine digits under +91 are refused, and the message repeats the number as typed.
		assertEquals("+91 987654321 is not a valid phone number", dialogText((AlertDialog) ShadowAlertDialog.getLatestDialog()));

		// another country picked in the country picker: no length rule
		reg.findViewById(R.id.countryCode).performClick();
		Intent picker = nextScreen(reg);
		assertEquals(CountryPickerActivity.class.getName(), picker.getComponent().getClassName());
		// The picker answers with the country name and code as extras.
		shadowOf(reg).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("name", "United Kingdom").putExtra("code", "+44"));
		assertEquals("United Kingdom", ((TextView) reg.findViewById(R.id.countryName)).getText().toString());
		// The picked code is also written to preferences under the temporary registration key.
		assertEquals("+44", CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyTempRegCc", ""));
		enter(reg, "Asha", "0207946");
		// '0207946' is shown as '+44 207946': the leading zero is dropped, and six digits pass
		// because no length rule applies outside +91.
		assertEquals("+44 207946", dialogText((AlertDialog) ShadowAlertDialog.getLatestDialog()));

		// a blank name is refused
		enter(reg, " ", "0207946");
		assertEquals("Name cannot be blank", dialogText((AlertDialog) ShadowAlertDialog.getLatestDialog()));
		// No activity was started for a result after the refusal.
		assertNull(nextScreen(reg));
	}
}
