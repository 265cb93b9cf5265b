/*
 * Saves a product in the background through markUpdatedAndSave, optionally reloading it by id
 * first and optionally marking it deleted. The one-argument constructor clears both flags, so it
 * only saves the given object again.
 */
package com.velsatia.app.utilities;

import android.os.AsyncTask;

import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.xmpp.SWXmppDB;

public class AsyncTaskUpdateTime extends AsyncTask<Void, Void, Void>{

    private ProductDetailModel product;
    private final boolean refreshFromDb;
    private final boolean markDeleted;
    final TimeLogger timeLogger = new TimeLogger("AsyncTaskUpdateTime");

    @Override
    protected Void doInBackground(Void... params) {
        return updateTimeInBackground(params);
    }
    public AsyncTaskUpdateTime(ProductDetailModel product) {
        this.product = product;
        this.refreshFromDb = false;
        this.markDeleted = false;
    }

    public AsyncTaskUpdateTime(ProductDetailModel product, boolean refreshFromDb, boolean markDeleted) {
        this.product = product;
        this.refreshFromDb = refreshFromDb;
        this.markDeleted = markDeleted;
    }

    protected Void updateTimeInBackground(Void... params) {
        timeLogger.logElapsed("Background Start Time");
        try {
            if(refreshFromDb){
                // Replaces the field with the stored copy, so the save applies to that copy; if
                // the lookup returns null, the next call throws, is caught, and nothing is saved.
                product = SWXmppDB.getProductDetail(product.getProductId());
            }

            // Applied after the reload, so the stored copy does not overwrite the deleted mark.
            if(markDeleted){
                product.setDeleted(true);
            }

            product.markUpdatedAndSave();
        }catch (Exception e){
            e.printStackTrace();
        }
        timeLogger.logElapsed("Background End Time");
        return null;
    }

}
