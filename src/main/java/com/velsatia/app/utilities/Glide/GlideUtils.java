/*
 * Loads images into views with Glide, tying loads to a fragment or activity and skipping them once
 * it is finishing or destroyed. Product loads funnel through loadImageWithTopCrop, which can show
 * a small image as a thumbnail while a larger one loads. It uses the model's hex background color
 * as a placeholder, can top-crop both requests, and retries a failed or recycled load once by
 * calling itself with the same listener. The suggestion tile and sticky scroll loaders build their
 * own requests; the latter picks image sizes by screen density and invalidates a sticky view as
 * images arrive. Two background tasks prefetch an image into Glide's cache and save a downloaded
 * bitmap as a PNG shared through a FileProvider Uri.
 */
package com.velsatia.app.utilities.Glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.parsers.SuggestionTileParser;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.sticky_scroll.Section;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Responsible for loading images across the app with Glide.
 */
public class GlideUtils {

    /**
     * Image loader for every model which implements an image
     *
     * @param fragment           Parent that owns the ImageView
     * @param product            ProductDetailModel that stores product infos
     * @param imageToLoad        ImageView to put the image in
     * @param smallImageRequired boolean to indicate if a smallImage will be used in this case. can be
     *                           embedded with the call from case to case
     */
    public static void loadProductImage(Fragment fragment, ProductDetailModel product, ImageView imageToLoad, boolean smallImageRequired, boolean showColorPlaceholder) {
        // Passes no load callback, so loadImageWithTopCrop only displays the image.
        loadProductImageWithListener(fragment, product, imageToLoad, smallImageRequired, showColorPlaceholder, null);
    }

    public static void loadProductImageWithListener(Fragment fragment, ProductDetailModel product, ImageView imageToLoad, boolean smallImageRequired, boolean showColorPlaceholder, ProductListingRecyclerAdapter.ImageLoadListener imageLoadListener) {
        // The medium image serves as the small URL and the large image as the large one. No forced
        // listener is given, so the default retrying listener is built.
        loadImageWithListener(fragment, imageToLoad, null, smallImageRequired, showColorPlaceholder, product.getBgColor(),
                product.getMediumImg(),
                product.getLargeImg(), imageLoadListener);
    }

    public static void loadImageWithListener(final Fragment fragment, final ImageView imageToLoad, final RequestListener<Uri, GlideDrawable> forcedListener, final boolean smallImageRequired, final boolean showColorPlaceholder, String bgColor, final String smallImageUrl, final String largeImageUrl, final ProductListingRecyclerAdapter.ImageLoadListener imageLoadListener) {
        // Top crop is off here, so the two zero sizes are never used.
        loadImageWithTopCrop(fragment, imageToLoad, forcedListener, smallImageRequired, showColorPlaceholder, bgColor, smallImageUrl, largeImageUrl, imageLoadListener, false, 0, 0);
    }

    public static void loadImageWithTopCrop(final Fragment fragment, final ImageView imageToLoad, final RequestListener<Uri, GlideDrawable> forcedListener, final boolean smallImageRequired, final boolean showColorPlaceholder, String bgColor, final String smallImageUrl, final String largeImageUrl, final ProductListingRecyclerAdapter.ImageLoadListener imageLoadListener, boolean topCrop, int topCropWidth, int topCropHeight) {

        // Checked first so no load starts for a fragment whose activity is gone or closing.
        // Retries re-enter here, so a retry after the activity closes does nothing.
        if (fragment.getActivity() == null ||
                fragment.getActivity().isDestroyed() || fragment.getActivity().isFinishing()) {
            return;
        }

        // The small URL is always needed, the large one only when smallImageRequired. When a
        // needed URL is missing, any pending load on the view is cleared and nothing is loaded.
        if (smallImageUrl == null || smallImageUrl.isEmpty() ||
                (smallImageRequired && (largeImageUrl == null || largeImageUrl.isEmpty()))) {
            Glide.clear(imageToLoad);
            return;
        }

        DrawableRequestBuilder<Uri> thumbnailRequest;
        DrawableRequestBuilder<Uri> fullImageRequest;
        // Holds the caller's listener or, when that is null, the retrying listener built below.
        RequestListener requestListener = forcedListener;

        // Two builders are made so the small image can be attached as a thumbnail of the full
        // request; both keep the downloaded source data in the disk cache.
        thumbnailRequest = Glide.with(fragment)
                .from(Uri.class)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);

        fullImageRequest = Glide.with(fragment)
                .from(Uri.class)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);

        if (requestListener == null) {
            requestListener = new RequestListener<Uri, GlideDrawable>() {
                // Shared by both callbacks of this listener object. Retries pass this same object
                // back as forcedListener, so at most one retry happens per original call.
                boolean retryAvailable = true;

                @Override
                public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return handleException(e, model, target, isFirstResource);
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return handleResourceReady(resource, model, target, isFromMemoryCache, isFirstResource);
                }

                /**
                 * @return False if the target/listener should apply the placeholder
                 */
                public boolean handleException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                    if (e != null) {
                        HomerLogger.logException("Buy List Glide Error", e.getMessage(), e);
                    } else {
                        HomerLogger.logException("Buy List Glide Error", "e is null", new Exception());
                    }
                    //if exception occurs, try once again.
                    if (retryAvailable) {
                        // The retry passes this listener as forcedListener and null as
                        // imageLoadListener. It therefore skips the thumbnail, builds no new
                        // listener and never calls the load callback.
                        retryAvailable = false;
                        loadImageWithTopCrop(fragment, imageToLoad, this, smallImageRequired, showColorPlaceholder, bgColor, smallImageUrl, largeImageUrl, null, topCrop, topCropWidth, topCropHeight);
                    }
                    // Returning true tells Glide the failure is handled, so Glide does not put an
                    // error drawable on the target.
                    return true;
                }

                /**
                 * @return False if the target/listener should apply the drawable for the model/bitmap
                 */
                public boolean handleResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    boolean isRecycledBitmap = false;
                    // A recycled bitmap cannot be drawn, so such a result triggers the one retry
                    // instead of being shown.
                    if (resource instanceof GlideBitmapDrawable && ((GlideBitmapDrawable) resource).getBitmap().isRecycled()) {
                        Exception ex = new Exception("Glide sent a recycledBitmap for image:" + (model == null ? "" : model.toString()) + ", retrying");
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                        if (retryAvailable) {
                            retryAvailable = false;
                            loadImageWithTopCrop(fragment, imageToLoad, this, smallImageRequired, showColorPlaceholder, bgColor, smallImageUrl, largeImageUrl, null, topCrop, topCropWidth, topCropHeight);
                        }
                        isRecycledBitmap = true;
                    }
                    // Returning true keeps Glide from setting the recycled drawable on the view;
                    // false lets the target display the image normally.
                    return isRecycledBitmap;
                }
            };
        }

        int color;
        try {
            // bgColor is a hex string without "#"; for example, "FF0000" parses to opaque red.
            // Null, empty or malformed values throw, and the placeholder falls back to white.
            color = Color.parseColor("#" + bgColor);
        } catch (Exception ex) {
            color = Color.WHITE;
            Crashlytics.log("color parsing exception ");
        }
        // The placeholder goes only on the full request and is shown until the thumbnail or the
        // full image arrives.
        if (showColorPlaceholder) {
            fullImageRequest.placeholder(new ColorDrawable(color));
        }

        if (topCrop) {
            // Both requests are cropped to the same size so the thumbnail and the full image line
            // up.
            thumbnailRequest.bitmapTransform(new TopCropTransformation(fragment.getActivity(), topCropWidth, topCropHeight));
            fullImageRequest.bitmapTransform(new TopCropTransformation(fragment.getActivity(), topCropWidth, topCropHeight));
        }

        // With smallImageRequired, the large URL is the main load and the small URL only its
        // thumbnail. Otherwise the small URL is loaded alone and the large URL is ignored.
        if (smallImageRequired) {
            // The thumbnail is added only when no forcedListener is given, so retries, which
            // always carry one, load just the main image.
            if (forcedListener == null) {
                fullImageRequest.thumbnail(thumbnailRequest.load(Uri.parse(smallImageUrl)));
            }

            fullImageRequest.load(Uri.parse(largeImageUrl));
        } else {
            fullImageRequest.load(Uri.parse(smallImageUrl));
        }

        if (forcedListener != null) {
            fullImageRequest.listener(forcedListener);
        } else {
            fullImageRequest.listener(requestListener);
        }

        // With a load callback, a custom target shows the drawable through the normal ImageView
        // handling first and then calls onImageLoaded. Failures never call it.
        if (imageLoadListener == null) {
            fullImageRequest.into(imageToLoad);
        } else {

            fullImageRequest.into(new GlideDrawableImageViewTarget(imageToLoad) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                    super.onResourceReady(resource, animation);
                    imageLoadListener.onImageLoaded();
                }
            });
        }

    }

    /**
     * loads the suggestion tile image into a target view, retrying once on failure.
     *
     * @param activity : activity where image needs to be loaded.
     * @param product  : Model object from where the image url need to be fetched.
     * @param target   : ImageView where the image will be loaded.
     */
    public static void loadSuggestionTile(Activity activity, SuggestionTileParser product, final ImageView target) {

        // Unlike the fragment loaders, this assumes a non-null activity and only returns when it
        // is closing.
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }


        int color;
        try {
            // Parsed before the URL check; a missing or malformed color gives a white placeholder.
            color = Color.parseColor("#" + product.getColor());
        } catch (Exception ex) {
            color = Color.WHITE;
            Crashlytics.log("color parsing exception ");
        }
        // A missing image URL returns without clearing the view, so whatever it showed before
        // stays.
        if (product.getImg() == null || product.getImg().isEmpty()) {
            return;
        }

        // The tile is top-cropped to a 100 dp square, converted to pixels once so the retry uses
        // the same size.
        final int pixelsDimension = Utils.dpToPx(100);
        // color is assigned in both the try and the catch, so it is not effectively final; this
        // copy lets the anonymous listener use it.
        final int placeholderColor = color;
        Glide.with(activity)
                .load(product.getImg())
                .dontAnimate()
                .placeholder(new ColorDrawable(color))
                .bitmapTransform(new TopCropTransformation(activity, pixelsDimension, pixelsDimension))
                .listener(new RequestListener<String, GlideDrawable>() {
                    // Kept per listener object. The retry passes this same listener, so the image
                    // is requested at most twice.
                    boolean retryAvailable = true;

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> glideTarget, boolean isFirstResource) {
                        return handleException(e, model, glideTarget, isFirstResource);
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> glideTarget, boolean isFromMemoryCache, boolean isFirstResource) {
                        return handleResourceReady(resource, model, glideTarget, isFromMemoryCache, isFirstResource);
                    }

                    /**
                     * @return False if the target/listener should apply the placeholder
                     */
                    public boolean handleException(Exception e, String model, Target<GlideDrawable> glideTarget, boolean isFirstResource) {
                        if (e != null) {
                            HomerLogger.logException("Product Adapter Error", e.getMessage(), e);
                        } else {
                            HomerLogger.logException("Product Adapter Error", "e is null", new Exception());
                        }
                        //if exception occurs, try once again.
                        if (retryAvailable) {
                            retryAvailable = false;
                            // Rebuilds the same request as the first attempt, with this listener,
                            // into the same view.
                            Glide.with(activity)
                                    .load(product.getImg())
                                    .dontAnimate()
                                    .placeholder(new ColorDrawable(placeholderColor))
                                    .bitmapTransform(new TopCropTransformation(activity, pixelsDimension, pixelsDimension))
                                    .listener(this)
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(target);
                        }
                        // Returning true stops Glide from applying its own error handling to the
                        // target after a failure.
                        return true;
                    }


                    /**
                     * @return False if the target/listener should apply the drawable for the model/bitmap
                     */
                    public boolean handleResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> glideTarget, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Always false, so the loaded image is shown on the target.
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(target);
    }

    /**
     * loads the medium product image in a target view with a background color placeholder.
     *
     * @param product Model object from where the image url need to be fetched.
     * @param target  ImageView where the image will be loaded.
     */
    public static void loadProductThumb(Fragment fragment, ProductDetailModel product, final ImageView target) {
        // Same activity guard as the other fragment loaders. There is no URL check, so the medium
        // URL is handed to Glide as is.
        if (fragment.getActivity() == null ||
                fragment.getActivity().isDestroyed() || fragment.getActivity().isFinishing()) {
            return;
        }

        int color;
        try {
            color = Color.parseColor("#" + product.getBgColor());
        } catch (Exception ex) {
            color = Color.WHITE;
            Crashlytics.log("color parsing exception ");
        }

        // Loads only the medium image with the background color placeholder, with no listener and
        // no retry.
        Glide.with(fragment)
                .load(product.getMediumImg())
                .dontAnimate()
                .placeholder(new ColorDrawable(color))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(target);
    }

    /**
     * Image loader for every model which implements an image
     *
     * @param fragment           Parent that owns the ImageView
     * @param product            ProductDetailModel that stores product infos
     * @param imageToLoad        ImageView to put the image in
     * @param smallImageRequired boolean to indicate if a smallImage will be used in this case. can be
     *                           embedded with the call from case to case
     * @param section            Section object for sticky scroll images.
     */
    public static void loadStickyScrollImage(final Fragment fragment,
                                             ProductDetailModel product,
                                             ImageView imageToLoad,
                                             boolean smallImageRequired,
                                             final View stickyView,
                                             final Section section) {

        if (fragment.getActivity() == null ||
                fragment.getActivity().isDestroyed() || fragment.getActivity().isFinishing()) {
            return;
        }


        RequestListener requestListener;

        // On the first thumbnail arrival for a section, this invalidates stickyView so it redraws,
        // then records that on the section so later arrivals do not invalidate again. A null
        // section skips this.
        RequestListener thumbNailRequestListener = new RequestListener<Uri, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                return handleException(e, model, target, isFirstResource);
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return handleResourceReady(resource, model, target, isFromMemoryCache, isFirstResource);
            }

            /**
             * @return False if the target/listener should apply the placeholder
             */
            public boolean handleException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                // Returning true marks thumbnail failures as handled, so Glide applies no error
                // handling for them.
                return true;
            }

            /**
             * @return False if the target/listener should apply the drawable for the model/bitmap
             */
            public boolean handleResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                if (section != null && section.getmBoolIsThumbImgLoaded() == false) {
                    HomerLogger.logMessage("image_refresh: inside onResourceReady Thumbnail Image loaded not yet true");
                    stickyView.invalidate();
                    section.setmBoolIsThumbImgLoaded(true);
                }
                HomerLogger.logMessage("image_refresh: inside onResourceReady Thumbnail ");
                return false;
            }
        };

        // Invalidates stickyView only the first time the section's full image loads, then marks it
        // as loaded; failures are only logged.
        requestListener = new RequestListener<Uri, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                return handleException(e, model, target, isFirstResource);
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return handleResourceReady(resource, model, target, isFromMemoryCache, isFirstResource);
            }

            /**
             * @return False if the target/listener should apply the placeholder
             */
            public boolean handleException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                HomerLogger.logError("image_refresh: glide load failed sticky scroll");
                // Returning false lets Glide apply its normal failure handling to the view.
                return false;
            }

            /**
             * @return False if the target/listener should apply the drawable for the model/bitmap
             */
            public boolean handleResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                try {
                    HomerLogger.logMessage("image_refresh: inside onResourceReady");

                    if (section != null) {
                        if (section.getmBoolIsImaeLoaded() == false) {
                            stickyView.invalidate();
                        }
                        section.setmBoolIsImaeLoaded(true);
                        HomerLogger.logMessage("image_refresh: inside onResourceReady image loaded == true");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Always false, so the image is displayed.
                return false;

            }
        };

        int color;
        try {
            color = Color.parseColor("#" + product.getBgColor());
        } catch (Exception ex) {
            color = Color.WHITE;
            Crashlytics.log("color parsing exception ");
        }
        DrawableRequestBuilder<Uri> thumbnailRequest = null;
        DrawableRequestBuilder<Uri> fullImageRequest = null;

        thumbnailRequest = Glide.with(fragment).from(Uri.class)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);


        fullImageRequest = Glide.with(fragment)
                .from(Uri.class)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);

        // One placeholder drawable, used by whichever request receives it: the thumbnail when
        // smallImageRequired, otherwise the full request.
        ColorDrawable placeHolder = new ColorDrawable(color);

        // paneWidth receives the display density factor. Below 2, for example 1.5, the small and
        // medium images are used; at 2 or more, for example 3.0, the medium and large ones.
        float paneWidth = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
        if (paneWidth < 2) {
            // Medium image for 1x
            if (smallImageRequired) {
                // The small image is the thumbnail and the medium image the full image; here only
                // the thumbnail carries the placeholder.
                fullImageRequest
                        .thumbnail(thumbnailRequest.listener(thumbNailRequestListener)
                                .placeholder(placeHolder).load(Uri.parse(product.getSmallImg()))) //small for thumbnail
                        .load(Uri.parse(product.getMediumImg())) //medium for full image
                        .listener(requestListener)
                        .into(imageToLoad);
            } else {
                fullImageRequest
                        .load(Uri.parse(product.getMediumImg()))
                        .placeholder(placeHolder)
                        .listener(requestListener)
                        .into(imageToLoad);
            }
        } else {
            // Large image for retina
            if (smallImageRequired) {
                // Each size shifts up one step on these screens: the medium image is the thumbnail
                // and the large image the full image.
                fullImageRequest
                        .thumbnail(thumbnailRequest.listener(thumbNailRequestListener)
                                .placeholder(placeHolder).load(Uri.parse(product.getMediumImg())))//medium for thumbnail
                        .listener(requestListener)
                        .load(Uri.parse(product.getLargeImg())) // large for full image
                        .into(imageToLoad);
            } else {
                fullImageRequest
                        .load(Uri.parse(product.getLargeImg()))
                        .placeholder(placeHolder)
                        .listener(requestListener)
                        .into(imageToLoad);
            }
        }
    }

    /**
     * Downloads an image into the Glide cache in the background.
     *
     * @param imageUrl       url for the main image
     * @param expectedWidth  width to download the image at
     * @param expectedHeight height to download the image at
     */
    public static void downloadImage(final String imageUrl, final int expectedWidth, final int expectedHeight) {

        // Runs on the thread pool because get() blocks until the download finishes, and Glide does
        // not allow that wait on the main thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // downloadOnly fetches the image into Glide's disk cache without showing it
                    // anywhere. Failures are printed and otherwise ignored.
                    Glide.with(BaseApplication.getInstance())
                            .load(imageUrl)
                            .downloadOnly(expectedWidth, expectedHeight)
                            .get();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads imageUrl as a bitmap, falling back to finalImageUrl if the first load takes over
     * one second. The bitmap is written as a PNG under the app's files/images directory, and a
     * content Uri is reported on the main thread. The listener is called only when a bitmap was
     * obtained, so a blank imageUrl or a failed download produces no callback.
     */
    public static void saveImageAndGetUri(final String imageUrl, final String finalImageUrl, final ImageSaveListener imageSaveListener) {

        // Logs elapsed time when the background work starts and at each point where it stops.
        TimeLogger timeLogger = new TimeLogger("GlideUTILS::saveImageAndGetURL");
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            // Written in doInBackground and read in onPostExecute, which AsyncTask runs on the
            // main thread after the background work ends.
            Bitmap mBitmap;
            Uri returnedUri = null;

            @Override
            protected Void doInBackground(Void... voids) {
                timeLogger.logElapsed("starting bg task");
                if (imageUrl == null || imageUrl.isEmpty()) {
                    timeLogger.logElapsed("stopping bg task");
                } else {
                    try {
                        // Without a fallback URL the load waits as long as it takes; with one, it
                        // is given one second.
                        if (finalImageUrl == null || finalImageUrl.isEmpty()) {
                            mBitmap = Glide.with(BaseApplication.getInstance())
                                    .load(imageUrl)
                                    .asBitmap()
                                    .into(-1, -1)
                                    .get(); //no fallback url, so wait for the full download
                        } else {
                            mBitmap = Glide.with(BaseApplication.getInstance())
                                    .load(imageUrl)
                                    .asBitmap()
                                    .into(-1, -1)
                                    .get(1, TimeUnit.SECONDS);
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        // Failures other than a timeout are logged without trying finalImageUrl,
                        // leaving mBitmap null.
                        HomerLogger.logException("ImageDownload", "error", ex);
                    } catch (TimeoutException ex) {
                        try {
                            // On the one-second timeout, the fallback URL is loaded with no time
                            // limit; if that also fails, mBitmap stays null.
                            mBitmap = Glide.with(BaseApplication.getInstance())
                                    .load(finalImageUrl)
                                    .asBitmap()
                                    .into(-1, -1)
                                    .get();

                        } catch (InterruptedException | ExecutionException e) {
                            HomerLogger.logException("ImageDownload", "error", e);
                        }
                        ex.printStackTrace();
                    }


                    if (mBitmap == null) {
                        timeLogger.logElapsed("stopping bg task");
                    } else {

                        try {
                            Context context = BaseApplication.getInstance().getApplicationContext();
                            File imagePath = new File(context.getFilesDir(), "images");
                            imagePath.mkdirs();
                            // createTempFile adds a unique part to the name, so each call writes a
                            // new file rather than replacing an earlier one.
                            File newFile = File.createTempFile("share_image", ".png", imagePath);
                            newFile.mkdirs();

                            FileOutputStream stream = new FileOutputStream(newFile, false);
                            // PNG is lossless, so Android ignores the quality value 90 for this
                            // format.
                            mBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                            stream.close();

                            // The authority must match a FileProvider declared in the app manifest
                            // whose paths cover this images directory.
                            returnedUri = FileProvider.getUriForFile(context, "com.velsatia.app.provider", newFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        timeLogger.logElapsed("stopping bg task");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread, so the listener can update views.
                notifyListener();
            }

            protected void notifyListener() {
                // returnedUri can still be null here when the bitmap was downloaded but writing
                // the file failed.
                if (mBitmap != null) {
                    imageSaveListener.onImageSaved(returnedUri);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives the FileProvider content Uri of the saved PNG, or null when the file could not be
     * written.
     */
    public interface ImageSaveListener {
        void onImageSaved(Uri filePathOnDiskToForwardableIntent);
    }
}
