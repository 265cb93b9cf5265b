/*
 * Runs the personalization upload as queued background work. sendEvents works in a fixed order: it
 * turns raw screen-position snapshots into impression events and saves them, deletes processed raw
 * rows, uploads unprocessed events in batches and marks them processing_state 1, then deletes
 * those rows. Impression detection keeps per-product state in pendingImpressions across snapshots.
 * It logs an impression when a product that was visible long enough drops out of a snapshot. The
 * SAVE and SAVE_AND_SEND actions first store lists passed in the Intent.
 */
package com.velsatia.app.personalize;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.android.volley.toolbox.RequestFuture;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.personalize.listeners.ImpressionTrackerStaggeredGridScrollListener.RawImpressionItem;
import com.velsatia.app.personalize.listeners.ImpressionTrackerStaggeredGridScrollListener.RawImpressionState;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.api.ApiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link JobIntentService} that stores personalization events and uploads them to the server.
 */
public class PersonalizationIntentService extends JobIntentService {
    /**
     * JobIntentService needs one job id per service class across all enqueueWork calls, and this
     * service uses 1003.
     */
    static void enqueue(Context context, Intent intent) {
        enqueueWork(context, PersonalizationIntentService.class, 1003, intent);
    }

    public static void enqueueSend(Context context) {
        Intent intent = new Intent(context, PersonalizationIntentService.class);
        intent.setAction("com.velsatia.app.Personalization.action.SEND");

        enqueue(context, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        if ("com.velsatia.app.Personalization.action.SEND".equals(action)) {
            sendEvents();
        } else if ("com.velsatia.app.Personalization.action.SAVE".equals(action)) {
            final ArrayList<PersonalizationModel> models = intent.getParcelableArrayListExtra("com.velsatia.app.Personalization.extra.PERSONALIZATION_MODELS");
            final ArrayList<RawImpressionModel> rawModels = intent.getParcelableArrayListExtra("com.velsatia.app.Personalization.extra.EXTRA_RAW_IMPRESSION_MODELS");
            saveEvents(models, rawModels);
        } else if ("com.velsatia.app.Personalization.action.SAVE_AND_SEND".equals(action)) {
            final ArrayList<PersonalizationModel> models = intent.getParcelableArrayListExtra("com.velsatia.app.Personalization.extra.PERSONALIZATION_MODELS");
            final ArrayList<RawImpressionModel> rawModels = intent.getParcelableArrayListExtra("com.velsatia.app.Personalization.extra.EXTRA_RAW_IMPRESSION_MODELS");
            saveAndSend(models, rawModels);
        }
    }

    private void saveEvents(ArrayList<PersonalizationModel> models, ArrayList<RawImpressionModel> rawModels) {
        RawImpressionDB.saveModels(rawModels);
        PersonalizationDB.saveModels(models);
    }

    private void saveAndSend(ArrayList<PersonalizationModel> models, ArrayList<RawImpressionModel> rawModels) {
        saveEvents(models, rawModels);
        sendEvents();
    }

    private void sendEvents() {
        try {
            // Nothing is sent or cleaned while the logging preference is false. The raw flush must
            // come first, so impressions taken from snapshots are stored before the upload reads
            // the table.
            if (PersonalizationDB.getmBoolShouldLogPersonalisationData()) {
                flushRawImpressions();
                RawImpressionDB.deleteProcessed();
                uploadPersonalizationEvents();
                PersonalizationDB.deleteProcessed();
            }
        } catch (IncompatibleClassChangeError exIc) {
            exIc.printStackTrace();
        }
    }

    private boolean hasBuyNow(List<PersonalizationModel> models) {
        for (PersonalizationModel model : models) {
            if (model.getEventType().equals("bn")) {
                return true;
            }
        }

        return false;
    }

    private void uploadPersonalizationEvents() {

        // Loads up to 2000 unprocessed events. The size, buy-now and visibility check below looks
        // only at this first batch.
        List<PersonalizationModel> loadedModels = PersonalizationDB.loadModels("2000");

        // upload only when there are enough events, a buy-now event,
        // or the app is not in the foreground
        if (loadedModels.size() < 20
                && !hasBuyNow(loadedModels)
                && BaseApplication.getInstance().getLifecycleHandler().isAppVisible()) {
            return;
        }

        // Each pass uploads the loaded batch, marks it processed and reloads. So 4500 pending rows
        // go up as 2000, 2000 and 500, and then the reload comes back empty. A failed or
        // unsuccessful response stops the loop and leaves that batch unprocessed for a later run.
        while (null != loadedModels && !loadedModels.isEmpty()) {
            JSONObject orderItem = new JSONObject();
            JSONArray orderData = new JSONArray();

            try {
                for (PersonalizationModel model : loadedModels) {
                    // Each event becomes an object keyed by its event code, holding the timestamp,
                    // for example {"pid":"p1","cl":1200,"pg":"0"}. Optional keys are added only
                    // when they are non-empty or non-zero.
                    JSONObject order = new JSONObject();

                    order.put("pid", model.getPid());
                    if (null != model.getEventType() && !model.getEventType().trim().isEmpty() && 0 != model.getTimestamp()) {
                        order.put(model.getEventType().trim(), model.getTimestamp());
                    }

                    if (null != model.getImRes() && !model.getImRes().isEmpty()) {
                        order.put("imres", model.getImRes());
                    }
                    if (null != model.getSrc() && !model.getSrc().isEmpty()) {
                        order.put("src", model.getSrc());
                    }

                    if (null != model.getSearch() && !model.getSearch().isEmpty()) {
                        order.put("se", model.getSearch());
                    }
                    order.put("pg", model.getPageName());
                    if (null != model.getPrice() && !model.getPrice().isEmpty()) {
                        order.put("pr", model.getPrice());
                    }
                    if (0 != model.getBuyReview()) {
                        order.put("brv", "" + model.getBuyReview());
                    }
                    if (0 != model.getPageFilter()) {
                        order.put("fltr", "" + model.getPageFilter());
                    }
                    if (null != model.getHeroPagePid() && !model.getHeroPagePid().isEmpty()) {
                        order.put("hpid", model.getHeroPagePid());
                    }

                    orderData.put(order);
                }
                orderItem.put("pdata", orderData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HomerLogger.log("Sending " + orderData.length() + " events");
            RequestFuture<JSONObject> apiRequest = ApiHelper.postLoggerEvents(orderItem);
            if (null == apiRequest) {
                return;
            }
            try {
                // get() blocks this worker thread until a response or failure arrives. success is
                // read as a string and parsed, so only the text true, in any case, counts as
                // success.
                JSONObject order = apiRequest.get();
                if (false == Boolean.parseBoolean(order.getString("success"))) {
                    break;
                }

                // Saves the same rows again, with their _id, in state 1, so the next loadModels
                // skips them.
                PersonalizationDB.saveModels(loadedModels, 1);

            } catch (InterruptedException | ExecutionException | JSONException e) {
                e.printStackTrace();
                break;
            }

            loadedModels = PersonalizationDB.loadModels("2000");
        }
    }

    private void flushRawImpressions() {
        // Raw snapshots are processed in pages of 2000, and a page smaller than that is taken as
        // the last one. For example, 2500 rows give a page of 2000, then a page of 500, and the
        // loop ends.
        List<RawImpressionModel> rawModels = RawImpressionDB.loadModels("2000");
        while (rawModels.size() > 0) {

            List<RawImpressionState> states = new ArrayList<>();
            for (RawImpressionModel raw : rawModels) {
                RawImpressionState state = raw.getData();

                states.add(state);
            }

            // This may queue impression events in PersonalizationDB. savePendingEvents writes them
            // before the raw rows are marked 1, so the events are stored before their source
            // counts as processed.
            trackImpressions(states);

            PersonalizationDB.savePendingEvents();
            RawImpressionDB.saveModelsWithState(rawModels, 1);

            if (states.size() < Integer.parseInt("2000")) {
                break;
            }

            rawModels = RawImpressionDB.loadModels("2000");
        }
    }

    /**
     * Products seen in earlier snapshots, keyed by product id. The map is a field of this service
     * instance, so products still on screen at the end of one page carry over to the next page.
     */
    HashMap<String, PendingImpression> pendingImpressions = new HashMap<>();

    /**
     * Tracking data for one product. visible reflects its latest snapshot, and startTime is the
     * snapshot time in milliseconds when it last became visible.
     */
    class PendingImpression {
        ProductDetailModel product;
        String search;
        int pageIndex;
        boolean visible;
        long startTime;
        String heroPid;
        String filter;
    }

    /**
     * Compares snapshots in order. toProcess starts with every tracked id, and each product
     * present in the snapshot is struck off. Whatever remains has left the screen, so it is logged
     * and dropped. A snapshot with no items therefore ends tracking for every product.
     */
    private void trackImpressions(List<RawImpressionState> states) {
        for (RawImpressionState state : states) {
            // An unparseable snapshot is skipped; pending products wait for the next one.
            if (null == state) continue;

            HashSet<String> toProcess = new HashSet<>(pendingImpressions.keySet());

            if (null != state && null != state.items && !state.items.isEmpty()) {
                for (RawImpressionItem item : state.items) {
                    if (null == item || null == item.model) {
                        continue;
                    }
                    if (toProcess.contains(item.model.getProductId())) {
                        toProcess.remove(item.model.getProductId());

                        PendingImpression pending = pendingImpressions.get(item.model.getProductId());
                        // Once a product has been visible for at least 1000 ms it already
                        // qualifies, so its state is frozen and later partial visibility cannot
                        // reset the timer.
                        if (pending.visible && state.timeStamp - pending.startTime >= 1000) {
                            continue;
                        }
                        boolean isVisible = isVisible(state, item);
                        // The timer restarts only on a change from hidden to visible. For example,
                        // visible at 0, hidden at 500 and visible again at 800 gives a startTime
                        // of 800.
                        if (isVisible && false == pending.visible) {
                            pending.startTime = state.timeStamp;
                        }
                        pending.visible = isVisible;
                    } else {
                        PendingImpression pending = new PendingImpression();
                        pending.startTime = state.timeStamp;
                        pending.product = item.model;
                        pending.visible = isVisible(state, item);

                        pending.pageIndex = state.pageName;
                        pending.search = state.searchTerm;
                        pending.heroPid = state.heroPid;
                        pending.filter = state.filter;

                        pendingImpressions.put(pending.product.getProductId(), pending);
                    }
                }
            }
            for (String remove : toProcess) {
                PendingImpression remaining = pendingImpressions.remove(remove);
                logImpression(state, remaining);

            }
        }
    }

    /**
     * Logs only if the product was visible at its last update and more than 1000 ms have passed
     * since startTime. For example, a start of 10000 and a vanishing snapshot at 11200 give 1200.
     * The event time is startTime, which logEventFull converts to seconds. Source, hero product
     * and filter come from the snapshot in which the product vanished.
     */
    private void logImpression(RawImpressionState state, PendingImpression remaining) {
        if (remaining.visible && state.timeStamp - remaining.startTime > 1000) {
            PersonalizationDB.logEventFull(PersonalizationDB.LogEventType.IMPRESSION, remaining.product, remaining.search,
                    remaining.pageIndex, remaining.startTime, state.src, 0, state.heroPid, state.filter);
        }
    }

    /**
     * Counts an item with a loaded image as seen in three cases: it fills the viewport, its image
     * lies fully inside, or at least half the image height is inside. The viewport runs from
     * state.top down to state.bottom.
     */
    private boolean isVisible(RawImpressionState state, RawImpressionItem item) {
        if (!item.imageLoaded) {
            return false;
        }

        // Product covers the whole screen
        if (item.top <= state.top && item.bottom >= state.bottom) {
            return true;
        }

        // Image fully on screen
        if (item.imgTop >= state.top && item.imgBottom <= state.bottom) {
            return true;
        }

        // Image top is off screen
        int imgTopHeight;
        if (item.imgTop < state.top) {
            // For an image from 100 to 300 with the viewport top at 180, half the height is 100
            // and 120 shows, so it is visible. With the top at 220 only 80 shows and this test
            // fails. Integer division rounds an odd height down.
            imgTopHeight = (item.imgBottom - item.imgTop) / 2;
            if (imgTopHeight <= item.imgBottom - state.top) {
                return true;
            }
        }

        // Image bottom is off screen
        int imgBottomHeight;
        if (item.imgBottom > state.bottom) {
            // This mirrors the top case: an image from 100 to 300 with the viewport bottom at 190
            // shows only 90 of the 100 needed.
            imgBottomHeight = (item.imgBottom - item.imgTop) / 2;
            if (imgBottomHeight <= state.bottom - item.imgTop) {
                return true;
            }
        }

        return false;
    }
}
