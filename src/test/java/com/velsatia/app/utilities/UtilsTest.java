/*
 * Unit checks for static helpers in Utils, TimeUtils, OutDialerManager and SoundEffects. They
 * cover phone number normalization, chat addresses and URL parameters, a grid scroll check, time
 * formats and message sounds. Servers is started once per class, and settle runs after each test
 * so background work a helper began ends before the next test.
 */
package com.velsatia.app.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.velsatia.app.R;
import com.velsatia.app.Servers;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@After
	public void settle() throws Exception {
		Servers.settle();
	}

	@Test
	public void contactNumbersAreNormalizedWithTheOutDialerRules() {
		OutDialerManager.clear();
		// The dialing rules are cleared and loaded afresh, so every case below sees the full table
		// regardless of earlier tests.
		OutDialerManager.loadOutDialers(RuntimeEnvironment.getApplication());
		// local numbers get the user's country code, at most ten digits kept
		assertEquals("919876543210", Utils.normalizeNumber("098765 43210", "+91"));
		assertEquals("919876543210", Utils.normalizeNumber("(987) 654-3210", "+91"));
		// the country's international prefix (India 00, US 011, Japan 010, Singapore 001/008/...) becomes "+"
		assertEquals("442079460958", Utils.normalizeNumber("0044 20 7946 0958", "+91"));
		assertEquals("442079460958", Utils.normalizeNumber("011 44 20 7946 0958", "+1"));
		assertEquals("442079460958", Utils.normalizeNumber("010-44-20-7946-0958", "+81"));
		assertEquals("442079460958", Utils.normalizeNumber("008 44 20 7946 0958", "+65"));
		// a number already written with "+" keeps its own country code
		assertEquals("14155550100", Utils.normalizeNumber("+1 (415) 555-0100", "+91"));
		// an unknown country code falls back to the 00 and 011 prefixes
		assertEquals("+442079460958", new OutDialerManager().normalizeNumber("011442079460958", "+999"));
		// With no country code the 00 prefix is still recognised, and a plain ten-digit number
		// comes back unchanged.
		assertEquals("442079460958", Utils.normalizeNumber("00442079460958", ""));
		assertEquals("9876543210", Utils.normalizeNumber("9876543210", ""));
		OutDialerManager.clear();
		// With the rules cleared, no prefix counts as international, so 010 stays part of the
		// number.
		assertEquals("0101234", new OutDialerManager().normalizeNumber("0101234", "+81"));
	}

	@Test
	public void chatAddressesAndUrlParameters() {
		assertEquals("919800000001@xmpp2.messaging.example", Utils.toJid("919800000001"));
		assertEquals("919800000001", Utils.stripDomain(Utils.toJid("919800000001")));
		// formatPhoneNumber drops the plus, the domain and the part after the slash, and returns
		// an empty string for null.
		assertEquals("919800000001", Utils.formatPhoneNumber("+919800000001@xmpp2.messaging.example/scan1.0"));
		assertEquals("", Utils.formatPhoneNumber(null));
		// Form encoding: a space becomes "+", "&" and "=" are escaped, and ü becomes its two UTF-8
		// bytes.
		assertEquals("red+bag+%26+more%3D%C3%BC", Utils.encodeParam("red bag & more=ü"));
		assertNull(Utils.encodeParam(null));
	}

	@Test
	public void anEmptyGridIsNotScrolledToTop() {
		StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		new RecyclerView(RuntimeEnvironment.getApplication()).setLayoutManager(manager);
		// A grid with no items does not count as scrolled to the top.
		assertFalse(Utils.isScrolledToTop(manager, 0));
	}

	@Test
	public void chatAndFeedTimesAreFormatted() {
		// Today's date at 15:05 reads "today 3:05 pm", while an older date shows day/month, as in
		// 05/01 for 5 January.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 15);
		today.set(Calendar.MINUTE, 5);
		assertEquals("today 3:05 pm", Utils.formatMessageTime(today.getTimeInMillis()));
		assertEquals("05/01 9:07 am", Utils.formatMessageTime(new GregorianCalendar(2023, Calendar.JANUARY, 5, 9, 7).getTimeInMillis()));

		// The argument is in seconds. Up to 119 reads "just now", 120 reads 2 minutes, and 7300 s
		// is about 2.03 hours, shown as 2.
		assertEquals("last seen just now", Utils.formatLastSeen(119));
		assertEquals("last seen 2 minutes ago", Utils.formatLastSeen(120));
		assertEquals("last seen 1 hour ago", Utils.formatLastSeen(3600));
		assertEquals("last seen 2 hours ago", Utils.formatLastSeen(7300));
		// Two days back falls to a date and time, and the pattern accepts the date with or without
		// a year.
		assertTrue(Utils.formatLastSeen(2 * 86400).matches("last seen \\d\\d/\\d\\d(/\\d\\d)? at \\d{1,2}:\\d\\d [ap]m"));

		// Elapsed once now minus start reaches the interval: 6000 - 1000 = 5000 counts, and 4999
		// does not. A start of -1 counts as elapsed at 0 even though the gap is 1.
		assertTrue(TimeUtils.isIntervalElapsed(1000, 6000, 5000));
		assertFalse(TimeUtils.isIntervalElapsed(1000, 5999, 5000));
		assertTrue(TimeUtils.isIntervalElapsed(-1, 0, 5000));
		// 90061000 ms is 90061 s, which is 86400 s for a day, 3600 for an hour, 60 for a minute
		// and 1 left over.
		assertEquals("1 Days 1 Hours 1 Minutes 1 Seconds", TimeUtils.formatDuration(90061000));
	}

	@Test
	public void sentAndReceivedMessagesPlayTheirSounds() {
		SoundEffects sounds = SoundEffects.getInstance();
		// A first play comes before the pool is read from the soundPool field, and clearPlayed
		// then forgets it, so the checks see only later calls. Sound 1 plays the sent resource and
		// 2 the received one.
		sounds.playSound(1);
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sounds, "soundPool"));
		pool.clearPlayed();
		sounds.playSound(1);
		assertTrue(pool.wasResourcePlayed(R.raw.sent));
		assertFalse(pool.wasResourcePlayed(R.raw.receive));
		sounds.playSound(2);
		assertTrue(pool.wasResourcePlayed(R.raw.receive));
	}
}
