/*
 * Sets up process-wide services when the app process starts and exposes the application object to
 * other code through a static instance. onCreate runs the setup in a fixed order: crash reporting,
 * then the encrypted preferences, which must be initialised before the user id is read from them.
 * After that come the database, activity lifecycle tracking, screen size, contact sync and
 * observing, a disk cache, prefetching, the boot receiver and an ANR watchdog. Analytics trackers
 * are created lazily and cached per tracker name. onLowMemory clears several caches, and
 * onTerminate undoes the contacts observer and database setup.
 */
package com.velsatia.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import io.fabric.sdk.android.Fabric;

import com.activeandroid.ActiveAndroid;
import com.anupcowkur.reservoir.Reservoir;
import com.crashlytics.android.Crashlytics;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.velsatia.app.address_book.AddressBookSyncIntentService;
import com.velsatia.app.address_book.ContactsObserver;
import com.velsatia.app.chat.archive.ChatArchiveDataProvider;
import com.velsatia.app.fragments.FragmentSearchBar;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.MyLifecycleHandler;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.boot_reciever.SWBootReceiver;
import com.velsatia.app.utilities.prefetch.PrefetchManager;

import java.util.HashMap;

public class BaseApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the application object has been created.
	 */
	private static BaseApplication instance;
	/**
	 * Cached screen size keyed by "height" and "width", filled in onCreate and possibly refreshed
	 * by getDimensions.
	 */
	private HashMap<String, Integer> dimensions;
	private ContactsObserver contactsObserver;

	private MyLifecycleHandler lifecycleHandler = null;

	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	
	public MyLifecycleHandler getLifecycleHandler() {
		return lifecycleHandler;
	}

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Builds a tracker from the ga_tracker XML config the first time each name is asked for and
	 * returns the cached one afterwards. It is synchronized, so concurrent first calls create only
	 * one tracker per name.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance((Context) this);
			Tracker t = analytics.newTracker(R.xml.ga_tracker);
			trackers.put(trackerId, t);
			t.enableAdvertisingIdCollection(true);

		}
		return trackers.get(trackerId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		Fabric.with(this,new Crashlytics());

		CustomSaltEncryptedPreferenceHelper.init(this);
		CustomSaltEncryptedPreferenceHelper.upgradeStorage();
		// Falls back from the "Uuid" key to "mStrPrefKeyTempUuid". The crash user id is set only
		// when one of them is non-blank.
		String userID = CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid","");
		if (userID==null || userID.trim().isEmpty()){
			userID = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyTempUuid","");
		}
		if (userID!=null && !userID.trim().isEmpty())
			Crashlytics.setUserIdentifier(userID);
			
		ActiveAndroid.initialize(this);
		ApiHelper.syncServerTimeDefault();
		lifecycleHandler = new MyLifecycleHandler();
		registerActivityLifecycleCallbacks(lifecycleHandler);
		dimensions = Utils.getScreenSize(this);
		AddressBookSyncIntentService.scheduleAlarm(getApplicationContext());
		// The observer registration is wrapped so that a failure, logged as a missing contacts
		// permission, does not stop the rest of startup.
		try {
			contactsObserver = new ContactsObserver(getApplicationContext());
			getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, false, contactsObserver);
		} catch(Exception e) {
			HomerLogger.logException(null, "missing contacts permission ",e);
		}
		
		try {
			// Cache size is 1024*1024*2 = 2,097,152 bytes. A failed init is reported and startup
			// continues.
			Reservoir.init(this,1024*1024*2);
		} catch(Exception e) {
			Crashlytics.logException(e);
			HomerLogger.debug("error initialising Reservoir");
			e.printStackTrace();
		}
		PrefetchManager.getInstance().initPrefetch();
		enableBootReceiver();

		// Reports each detected ANR to Crashlytics as a non-fatal exception.
		new ANRWatchDog()
				.setANRListener(new ANRWatchDog.ANRListener() {
					@Override
					public void onAppNotResponding(com.github.anrwatchdog.ANRError throwable) {
						Crashlytics.logException(throwable);
					}
				}).start();
	}


	@Override
	public void onTerminate() {
		super.onTerminate();
		getContentResolver().unregisterContentObserver(contactsObserver);
		ActiveAndroid.dispose();
	}

	public static synchronized BaseApplication getInstance() {
		return instance;
	}

	/**
	 * A stored height smaller than the width triggers a fresh read of the screen size. For
	 * example, 720 high by 1280 wide, captured in landscape, is re-read. Otherwise the cached map
	 * is returned as is.
	 */
	public HashMap getDimensions() {
		Integer height = dimensions.get("height");
		Integer width = dimensions.get("width");
		if(height < width){
			dimensions = Utils.getScreenSize(this);
		}
		return dimensions;
	}

	@Override
	public void onLowMemory() {
		// Frees search suggestions, chat archive caches and pending personalization impressions,
		// then requests garbage collection.
		super.onLowMemory();
		FragmentSearchBar.clearSuggestions();
		ChatArchiveDataProvider.clearCaches();
		PersonalizationDB.flushImpressions(false);
		System.gc();


		HomerLogger.e("onLowMemory Called");
		Crashlytics.log("onLowMemory called");
	}

	/**
	 * Enables the boot receiver component at runtime. DONT_KILL_APP keeps the running process
	 * alive while the setting changes.
	 */
	public void enableBootReceiver(){
		ComponentName receiver = new ComponentName(this,SWBootReceiver.class);
		PackageManager pm = getPackageManager();

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

}
