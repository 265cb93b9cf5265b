/*
 * Checks that SWBootReceiver is enabled. On BOOT_COMPLETED it sets the alarms again and, for a
 * user past first launch, starts SWXmppService with the connect action. The test first cancels the
 * shadow alarms and drains the started-service queue, so everything it reads afterwards comes from
 * the boot broadcast.
 */
package com.velsatia.app.utilities.boot_reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velsatia.app.Servers;
import com.velsatia.app.address_book.AlarmReceiver;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.prefetch.BroadCastRecieverPrefetch;
import com.velsatia.app.xmpp.SWXmppService;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SWBootReceiverTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	@Test
	public void bootSetsTheAlarmsAgainAndPutsARegisteredUserBackOnline() {
		Application app = RuntimeEnvironment.getApplication();
		// The receiver must be enabled, or the boot broadcast would never reach it.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SWBootReceiver.class)));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancels every scheduled alarm, as a reboot would, so any alarm read later was set by the
		// receiver.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			alarms.cancel(alarm.operation); // a reboot loses them
		// Marks the user as past first launch, the case in which the receiver starts the chat
		// service.
		CustomSaltEncryptedPreferenceHelper.putBoolean("isFirstTimeLaunch", false);
		// Drains services started earlier, so the next one read is the receiver's.
		while (shadowOf(app).getNextStartedService() != null)
			;

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper runs the receiver before the alarms are read.
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> receivers = new HashSet<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(receivers.contains(AlarmReceiver.class.getName()));
		assertTrue(receivers.contains(BroadCastRecieverPrefetch.class.getName()));
		Intent xmpp = shadowOf(app).getNextStartedService();
		assertEquals(SWXmppService.class.getName(), xmpp.getComponent().getClassName());
		assertEquals("com.velsatia.app.action.CONNECT", xmpp.getAction());
	}
}
