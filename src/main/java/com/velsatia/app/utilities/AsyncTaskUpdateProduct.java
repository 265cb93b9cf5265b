/*
 * Saves a product off the UI thread. It looks up the stored detail by product id, copies the given
 * product's fields onto it and saves it; when nothing is stored, it saves the given object itself.
 * An optional Boolean argument to execute sets userPicked on whichever object is saved. Exceptions
 * are printed and swallowed, so the task always returns null, with elapsed time logged at start
 * and end.
 */
package com.velsatia.app.utilities;

import android.os.AsyncTask;

import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.xmpp.SWXmppDB;

public class AsyncTaskUpdateProduct extends AsyncTask<Boolean, Void, Void> {

    private ProductDetailModel product;
    /**
     * Created with the task, so the start and end logs measure time from construction.
     */
    final TimeLogger timeLogger = new TimeLogger("AsyncTaskUpdateProduct");

    public AsyncTaskUpdateProduct(ProductDetailModel product) {
        this.product = product;
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        // Delegates, so updateProductInBackground can also be run synchronously from this package
        // or a subclass.
        return updateProductInBackground(params);
    }

    protected Void updateProductInBackground(Boolean... params) {
        timeLogger.logElapsed("Background Start Time");
        try {
            // A null result means no stored row exists for this id, which leads to the insert
            // branch.
            final ProductDetailModel productDetailModel = SWXmppDB.getProductDetail(product.getProductId());
            if (null != productDetailModel) {
                // Fields not copied here, such as the deleted flag, keep their stored values.
                productDetailModel.setBgColor(product.getBgColor());
                productDetailModel.setCategoryId(product.getCategoryId());
                productDetailModel.setCategoryName(product.getCategoryName());
                productDetailModel.setProductName(product.getProductName());
                productDetailModel.setProductInfo(product.getProductInfo());
                productDetailModel.setProductUrl(product.getProductUrl());
                productDetailModel.setLargeImg(product.getLargeImg());
                productDetailModel.setMediumImg(product.getMediumImg());
                productDetailModel.setSmallImg(product.getSmallImg());
                productDetailModel.setStoreId(product.getStoreId());
                productDetailModel.setStoreName(product.getStoreName());
                productDetailModel.setTags(product.getTags());
                productDetailModel.setCur(product.getCur());
                productDetailModel.setPrice(product.getPrice());
                productDetailModel.setMrp(product.getMrp());
                productDetailModel.setTagsCommaSeparated(product.getTagsCommaSeparated());
                productDetailModel.setViewHeightSingleColumn(product.getViewHeightSingleColumn());
                productDetailModel.setViewHeightTwoColumn(product.getViewHeightTwoColumn());
                productDetailModel.setMediumHeight(product.getMediumHeight());
                productDetailModel.setSmallHeight(product.getSmallHeight());

                // execute() with no arguments gives an empty array and execute((Boolean) null)
                // gives a null element; both leave userPicked unchanged.
                if(null != params && params.length > 0 && null != params[0]){
                    productDetailModel.setUserPicked(params[0]);
                }
                productDetailModel.markUpdatedAndSave();
                HomerLogger.debug("updated Product with product :: " + product.getProductName());

            } else {
                // A new row is the given object itself, with userPicked set the same way.
                final ProductDetailModel productToInsert = product;
                if(null != params && params.length > 0 && null != params[0]){
                    productToInsert.setUserPicked(params[0]);
                }
                productToInsert.markUpdatedAndSave();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        timeLogger.logElapsed("Background End Time");
        return null;
    }

}
