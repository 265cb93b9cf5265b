/*
 * Exercises the verification screen with the extras the registration screen sends, against a test
 * backend whose per-device map holds mobile, uuid, code and verified. start builds the activity
 * and waits until app_init's answer has filled SC_VERIFY_CODES, so every test begins with a code
 * known on the device. Typing a code, receiving an SMS or tapping resend then drives the screen.
 * assertRegistered checks the shared end state: preferences written, the backend flag set to 1,
 * the main screen started and this one finishing. Tests that cut the network swap the reachability
 * host property and restore it in finally, so later tests have the network again.
 */
package com.velsatia.app.register_and_verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {
	/**
	 * The number without its plus sign; the phone extra and the stored number add the '+'.
	 */
	private static final String DEVICE = "919812345670";
	/**
	 * The four code boxes in order; type fills box i with the code's character i.
	 */
	private static final int[] BOXES = {R.id.verificationCodeEditText0, R.id.verificationCodeEditText1,
			R.id.verificationCodeEditText2, R.id.verificationCodeEditText3};

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	private static SharedPreferences prefs() {
		return CustomSaltEncryptedPreferenceHelper.getPref();
	}

	/** Opens the screen with the bundle RegistrationActivity builds and waits for app_init's answer. */
	private static VerifyActivity open() throws Exception {
		return start().get();
	}

	private static ActivityController<VerifyActivity> start() throws Exception {
		ActivityController<VerifyActivity> verify = Robolectric.buildActivity(VerifyActivity.class, intent()).setup();
		// setup returns before app_init has answered, so this polls until SC_VERIFY_CODES is no
		// longer empty.
		Servers.waitFor(() -> !prefs().getString("SC_VERIFY_CODES", "").isEmpty());
		return verify;
	}

	private static Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class)
				.putExtra("deviceId", DEVICE).putExtra("cc", "+91").putExtra("phone", "+" + DEVICE).putExtra("name", "Asha");
	}

	private static Map<String, String> device() {
		return Servers.backend.devices.get(DEVICE);
	}

	private static void type(VerifyActivity verify, String code) {
		// The code needs at least four characters. '1234' puts 1, 2, 3 and 4 into boxes 0 to 3,
		// and any characters after the fourth are ignored.
		for (int i = 0; i < 4; i++)
			((EditText) verify.findViewById(BOXES[i])).setText(code.substring(i, i + 1));
	}

	/** Waits for "Verified", lets its 1 s pause run and checks what registration stores and opens. */
	private static void assertRegistered(VerifyActivity verify) throws Exception {
		Servers.waitFor(() -> "Verified".equals(((TextView) verify.findViewById(R.id.verifyStatus)).getText().toString()));
		// Advancing the main looper's clock by one second runs the delayed step after 'Verified'
		// without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(prefs().getBoolean("isFirstTimeLaunch", true));
		assertTrue(prefs().getBoolean("intro_done", false));
		assertEquals("+" + DEVICE, prefs().getString("number", ""));
		assertEquals("+91", prefs().getString("countrycode", ""));
		// The backend's verified flag is polled on its own, since it is set by a request rather
		// than on the main looper.
		Servers.waitFor(() -> "1".equals(device().get("verified")));
		assertEquals(ActivityMotherShip.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
		assertTrue(verify.isFinishing());
	}

	@Test
	public void appInitThenTheCodeFromTheSmsRegistersTheUser() throws Exception {
		VerifyActivity verify = open();
		assertEquals(DEVICE, device().get("mobile"));
		assertEquals(DEVICE, prefs().getString("DeviceId", ""));
		assertEquals(device().get("uuid"), prefs().getString("Uuid", ""));
		// After one app_init, SC_VERIFY_CODES holds just the backend's current code.
		assertEquals(device().get("code"), prefs().getString("SC_VERIFY_CODES", ""));
		type(verify, device().get("code"));
		assertRegistered(verify);
	}

	@Test
	public void aCodeNotKnownHereIsCheckedByTheServerAndAWrongOneIsRefused() throws Exception {
		VerifyActivity verify = open();
		String known = device().get("code");
		// The codes are chosen so all three differ. If known is 4321, other is 1234; wrong is 9999
		// unless known or other is 9999, in which case it is 8888.
		String other = known.equals("4321") ? "1234" : "4321";
		String wrong = known.equals("9999") || other.equals("9999") ? "8888" : "9999";
		// The backend now expects a code the device has not stored, so only the server can accept
		// it.
		device().put("code", other); // e.g. a code the server sent in an earlier session

		// without network the code is not checked, and once the network is back the next one is
		String host = System.getProperty("velsatia.reachability.host");
		// A host that cannot be resolved makes the reachability check fail.
		System.setProperty("velsatia.reachability.host", "[::1");
		try {
			type(verify, wrong);
			// The okBtn view appearing marks the no-network state.
			Servers.waitFor(() -> verify.findViewById(R.id.okBtn) != null);
		} finally {
			System.setProperty("velsatia.reachability.host", host);
		}
		verify.findViewById(R.id.okBtn).performClick();
		// The backend still holds 0 because the wrong code was not sent while the network was
		// down.
		assertEquals("0", device().get("verified"));

		// With the host restored, the same wrong code now reaches the server and is refused.
		type(verify, wrong);
		Servers.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertEquals("Invalid verification code", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		assertEquals("0", device().get("verified"));
		assertTrue(prefs().getBoolean("isFirstTimeLaunch", true));
		// After a refusal the boxes are emptied for a new attempt.
		assertEquals("", ((EditText) verify.findViewById(BOXES[0])).getText().toString());

		// The server accepts this code even though it is not in SC_VERIFY_CODES.
		type(verify, other);
		assertRegistered(verify);
	}

	@Test
	public void resendIsOfferedOnReturnToTheScreenAndStoresTheNewCode() throws Exception {
		ActivityController<VerifyActivity> screen = start();
		VerifyActivity verify = screen.get();
		TextView resend = (TextView) verify.findViewById(R.id.resendVerificationText);
		assertTrue(resend.getText().toString().contains("You should receive a text message with a verification code in"));
		String first = device().get("code");
		resend.performClick(); // not offered before the countdown ends

		// the countdown runs on the wall clock; leaving the screen (to read the SMS) and coming back ends it
		screen.pause().stop().restart().start().resume();
		assertEquals("Resend the verification code", resend.getText().toString());
		resend.performClick();
		// A resend appends the new code after a comma, so the codes from both sends stay accepted.
		Servers.waitFor(() -> prefs().getString("SC_VERIFY_CODES", "").contains(","));
		assertEquals(first + "," + device().get("code"), prefs().getString("SC_VERIFY_CODES", ""));
		assertTrue(resend.getText().toString().contains("You should receive a text message"));
	}

	@Test
	public void withoutNetworkTheScreenClosesWithResultTwo() throws Exception {
		String host = System.getProperty("velsatia.reachability.host");
		System.setProperty("velsatia.reachability.host", "[::1"); // fails to resolve at once, with no DNS
		try {
			VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, intent()).setup().get();
			Servers.waitFor(verify::isFinishing);
			// The registration screen shows its no-network overlay on this code.
			assertEquals(2, shadowOf(verify).getResultCode());
		} finally {
			System.setProperty("velsatia.reachability.host", host);
		}
	}

	/**
	 * Builds a single SMS-DELIVER PDU: fixed header bytes, then the body packed by GsmAlphabet in
	 * 7-bit form.
	 */
	private static byte[] smsDeliverPdu(String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// no service centre, SMS-DELIVER from +91987654321, GSM 7-bit, a time stamp
		pdu.write(new byte[]{0x00, 0x04, 0x0B, (byte) 0x91, 0x19, (byte) 0x89, 0x67, 0x45, 0x23, (byte) 0xF1, 0x00, 0x00,
				0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00});
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
		return pdu.toByteArray();
	}

	private static void receiveSms(String body) throws Exception {
		// Sent as the SMS_RECEIVED broadcast with a 'pdus' array, and the main looper is idled so
		// receivers run before the caller checks the boxes.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[]{smsDeliverPdu(body)}));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theStoreSmsFillsTheCodeAndOthersAreIgnored() throws Exception {
		// The permission is granted before the screen opens, so the app holds RECEIVE_SMS when the
		// messages arrive.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
		VerifyActivity verify = open();
		String code = device().get("code");
		receiveSms("Your bank OTP is " + code);
		// A message with the right code but other wording leaves the last box empty.
		assertEquals("", ((EditText) verify.findViewById(BOXES[3])).getText().toString());

		receiveSms("Your Store Front code is " + code + ", valid for 10 minutes");
		// The last box gets the code's fourth digit, and this fill alone completes the
		// registration.
		assertEquals(code.substring(3), ((EditText) verify.findViewById(BOXES[3])).getText().toString());
		assertRegistered(verify);
	}
}
