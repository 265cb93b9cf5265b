/*
 * Trampoline activity that decides where a notification or deep link should land, starts that
 * screen and finishes. onCreate picks the route: a data URI marks a deep link, and otherwise the
 * route type and notification fields come from the intent extras or the saved state. Routing runs
 * in onResume, using whatever onCreate stored, with the default product listing as the fallback
 * target. createCustomNotifIntent builds the extras that restoreState and readNotifBundle read
 * back.
 */
package com.velsatia.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.utilities.DeepLinkHelper;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

public class ActivityRouter extends Activity {
	public static String CUSTOM_NOTIF_BUNDLE_KEY = "mStrKeyCustomNotifBundle";
	/**
	 * Default route type. routeByType acts on neither this value nor any other unmatched value, so
	 * such a launch starts nothing and the router stays open.
	 */
	public String routeType = "mStrValRouteTypeChatNotif";
	public String notifMessage = "";
	public String notifProductId = "";
	public String notifProductType = "";
	public static Intent createCustomNotifIntent(Context context,String message, String productId, String productType){
		Intent notifIntent = new Intent(context,ActivityRouter.class);
		// A unique action per call keeps two notification intents from being equal under
		// Intent.filterEquals, which ignores extras.
		notifIntent.setAction("" + System.currentTimeMillis());
		Bundle bundle = new Bundle();
		bundle.putString("mStrKeyCustomNotifMsg",message);
		bundle.putString("mStrKeyCustomNotifPid",productId);
		bundle.putString("mStrKeyCustomNotifPtype",productType);
		notifIntent.putExtra(CUSTOM_NOTIF_BUNDLE_KEY,bundle);
		notifIntent.putExtra("mStrKeyRouteType","mStrValRouteTypeCustomNotif");
		return notifIntent;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState==null) {
			// A data URI takes precedence over any extras.
			if (getIntent().getData()==null) {
				restoreState(getIntent().getExtras());
			}else{
				HomerLogger.debug("deeplinks found ,,,");
				setDeepLinkRoute();
			}
		}
		else {
			restoreState(savedInstanceState);
		}
		BaseApplication application = (BaseApplication) getApplication();
		// AppTracker
		application.getTracker(BaseApplication.TrackerName.APP_TRACKER);
	}

	@Override
	protected void onResume() {
		super.onResume();
		routeByType();
	}

	private void setDeepLinkRoute()
	{
		routeType = "mStrValRouteTypeDeepLink";
	}

	@Override
	protected void onStart() {
		super.onStart();
		trackScreen("Router Page");
	}

	public void trackScreen(String screen) {
		try {
			GACustomVariables gaCustomVariables = new GACustomVariables();
			// Reports the screen with the stored user id, or an empty string if none is stored.
			gaCustomVariables.setmStrUid(CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", ""));
			GATracker.sendScreenView(gaCustomVariables,screen);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	private void routeByType(){
		if (routeType.equals("mStrValRouteTypeCustomNotif")){
			routeCustomNotif();
		}
		else if (routeType.equals("mStrValRouteTypeDeepLink")){
			routeDeepLink();
		}
	}

	private void routeDeepLink(){
		// Falls back to the default listing when the deep link does not resolve. Either way,
		// finish removes the router from the back stack.
		if (getIntent()!=null){
			Intent deepLinkIntent = DeepLinkHelper.resolveDeepLink(this,getIntent().getData());
			if (deepLinkIntent!=null) {
				startActivity(deepLinkIntent);
			}
			else {
				startActivity(buildDefaultIntent());
			}
			finish();
		}
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState!=null){
			if (savedInstanceState.containsKey("mStrKeyRouteType")){
				routeType = savedInstanceState.getString("mStrKeyRouteType");
			}
			if (savedInstanceState.containsKey(CUSTOM_NOTIF_BUNDLE_KEY)){
				Bundle customNotifBundle = savedInstanceState.getBundle(CUSTOM_NOTIF_BUNDLE_KEY);
				readNotifBundle(customNotifBundle);
			}
		}
	}

	private void readNotifBundle(Bundle bundle){
		if (bundle!=null){
			if (bundle.containsKey("mStrKeyCustomNotifMsg")){
				notifMessage = bundle.getString("mStrKeyCustomNotifMsg");
			}
			if (bundle.containsKey("mStrKeyCustomNotifPid")){
				notifProductId = bundle.getString("mStrKeyCustomNotifPid");
			}
			if (bundle.containsKey("mStrKeyCustomNotifPtype")){
				notifProductType = bundle.getString("mStrKeyCustomNotifPtype");
			}
		}

	}

	private void routeCustomNotif(){
		if (getIntent()!=null){
			Intent notifIntent = resolveNotifIntent();
			if (notifIntent!=null) {
				startActivity(notifIntent);
			}
			else {
				startActivity(buildDefaultIntent());
			}
			finish();
		}
	}

	private Intent resolveNotifIntent(){
		// Maps the product type to a destination. For example, "cat" gives PROD_LISTING with code
		// 3 and the notification id, and "search" gives SEARCH_LISTING with code 2. Only "hero" is
		// trimmed before comparing, so " cat" falls through to the final listing with id "-1" and
		// code 1.
		if (notifProductType.trim().equals("hero")) {
			return ActivityMotherShip.createIntent(this, ActivityMotherShip.PAGE.PROD_DETAIL, "", "", notifProductId, 6, 5, null);
		}
		else if(notifProductType.equals("cat")){
			return ActivityMotherShip.createIntent(this,ActivityMotherShip.PAGE.PROD_LISTING,"",notifMessage,notifProductId,3, 5,null);
		}
		else if(notifProductType.equals("shop")){
			return ActivityMotherShip.createIntent(this,ActivityMotherShip.PAGE.PROD_LISTING,"",notifMessage,notifProductId,4, 5,null);
		}
		else if(notifProductType.equals("tag")){
			return ActivityMotherShip.createIntent(this,ActivityMotherShip.PAGE.PROD_LISTING,"",notifMessage,notifProductId,5, 5,null);
		}
		else if(notifProductType.equals("search")){
			return ActivityMotherShip.createIntent(this,ActivityMotherShip.PAGE.SEARCH_LISTING,"",notifMessage,notifProductId,2, 5,null);
		}
		return ActivityMotherShip.createIntent(this,ActivityMotherShip.PAGE.PROD_LISTING,"",notifMessage,"-1",1, 5,null);
	}

	private Intent buildDefaultIntent(){
		// Product listing with id "-1" and fifth argument 4, with the ShowBackButton extra set to
		// false.
		Intent defIntent =  ActivityMotherShip.createIntent(this,ActivityMotherShip.PAGE.PROD_LISTING,"","","-1",1, 4,null);
		defIntent.putExtra("ShowBackButton",false);
		return defIntent;
	}

}
