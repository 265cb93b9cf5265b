/*
 * Full-screen preview of a product image that zooms from a thumbnail's on-screen rect into place.
 * A replica ImageView carries the enter and exit animations, and a PhotoView shows the zoomable
 * result once the enter animation ends. onCreateView reads the arguments, then bindView drives
 * findViews, setListeners and setUpFrag. setUpFrag wires the swipe-down dismiss, loads both images
 * and hides everything. Callers then use showExpandedImage to open the preview, and the close
 * button or a completed swipe closes it. The rect, height, animateFromRect flag and the closed
 * flag are shared state between the show, enter and exit steps.
 */
package com.velsatia.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daimajia.swipe.SwipeLayout;
import com.velsatia.app.R;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.Glide.GlideUtils;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.widgets.HackySwipeLayout;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class FragmentProductPreview extends FragmentBase {

	public static String TAG = "FragmentProductPreview";

	private PhotoView expandedImage;
	private ImageView closeButton;
	private ImageView ogImgReplica;
	private RelativeLayout rootContentView;

	private HackySwipeLayout swipeLayout;
	private RelativeLayout bgFadeLayout;

	/**
	 * Keys for the arguments Bundle written in newInstance and read in loadArguments.
	 */
	private static String argDataKey = "ARG_DATA";
	private static String argOgImgHeightKey = "ARG_OG_IMG_HEGIHT";
	private ProductDetailModel productDetail;
	private Mode mode = Mode.DEFAULT;

	/**
	 * Becomes the replica's layout height and is used to centre the replica vertically during the
	 * enter animation.
	 */
	private int ogImgHeight = 0;
	/**
	 * The source thumbnail's rect: the start of the enter animation and the target of the exit
	 * animation. It is the zero rect until showExpandedImage supplies one.
	 */
	private Rect ogImgRect = new Rect(0, 0, 0, 0);
	private boolean animateFromRect = false;

	/**
	 * Gates showExpandedImage, which only opens while this is true.
	 */
	private boolean closed = true;

	/**
	 * Setting false is always undone 50 ms later. After a swipe opens, showExpandedImage is
	 * therefore blocked only briefly.
	 */
	public void setmBoolClosed(boolean closed) {
		this.closed = closed;
		if (!this.closed) {
			// A Handler created without a Looper posts to the calling thread's looper, which here
			// is the main thread running the swipe callbacks.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					try {
						FragmentProductPreview.this.closed = true;
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}, 50);
		}
	}

	/**
	 * In applyMode the mode only decides whether the close button is shown.
	 */
	public static enum Mode {
		PROD_DETAILS, CHAT, COUNTER_SUGGEST, DEFAULT
	}

	/**
	 * applyMode tolerates a null close button, so this can be called before the view exists;
	 * showExpandedImage applies the mode again.
	 */
	public void setmMode(Mode mode) {
		this.mode = mode;
		applyMode();
	}

	public static FragmentProductPreview newInstance(
			ProductDetailModel productDetailsV2, int defaultPictureHeight,
			int ogImgHeight) {
		FragmentProductPreview fr = new FragmentProductPreview();
		Bundle bundle = new Bundle();
		// A null model is left out of the Bundle, so productDetail stays null and both image loads
		// skip.
		if (productDetailsV2 != null) {
			bundle.putParcelable(argDataKey, productDetailsV2);
		}
		bundle.putInt(argOgImgHeightKey, ogImgHeight);
		fr.setArguments(bundle);
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Arguments must be read before bindView, because setUpFrag uses productDetail and
		// ogImgHeight.
		loadArguments();
		View v = inflater.inflate(R.layout.aprodp_fl, container, false);
		bindView(v);
		return v;
	}

	/**
	 * Missing keys leave the defaults: null model and height 0.
	 */
	private void loadArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey(argDataKey)) {
				productDetail = bundle.getParcelable(argDataKey);
			}

			if (bundle.containsKey(argOgImgHeightKey)) {
				ogImgHeight = bundle.getInt(argOgImgHeightKey);
			}
		}
	}

	@Override
	public void findViews(View v) {
		super.findViews(v);
		expandedImage = (PhotoView) v
				.findViewById(R.id.aprodp_fl_iv_Expandedimage);
		closeButton = (ImageView) v.findViewById(R.id.aprodp_fl_iv_cancelBtn);
		ogImgReplica = (ImageView) v
				.findViewById(R.id.aprodp_fl_iv_OgImgReplica);
		swipeLayout = (HackySwipeLayout) v
				.findViewById(R.id.aprodp_fl_cvswipel_RootView);
		rootContentView = (RelativeLayout) v
				.findViewById(R.id.aprodp_fl_rl_RootContentView);
		bgFadeLayout = (RelativeLayout) v
				.findViewById(R.id.aprodp_fl_rl_BgFadeInFadeOut);
	}

	/**
	 * Reloading applies the new height. loadReplicaImage returns early if the views are not found
	 * yet.
	 */
	public void setmIntImageOgHeight(int ogImgHeight) {
		this.ogImgHeight = ogImgHeight;
		loadReplicaImage();
	}

	@Override
	public void setListeners(View v) {
		super.setListeners(v);

		rootContentView.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	@Override
	public void setUpFrag(View v) {
		super.setUpFrag(v);

		// Dragging reveals bottom_wrapper. A swipe that fully opens is treated as a dismiss in
		// onOpen.
		swipeLayout.addDrag(SwipeLayout.DragEdge.Bottom,
				v.findViewById(R.id.bottom_wrapper));
		swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
			@Override
			public void onStartOpen(SwipeLayout layout) {
			}

			@Override
			public void onOpen(SwipeLayout layout) {
				setmBoolClosed(false);
				hideViews();
			}

			@Override
			public void onStartClose(SwipeLayout layout) {
			}

			@Override
			public void onClose(SwipeLayout layout) {
				setmBoolClosed(true);
			}

			@Override
			public void onUpdate(SwipeLayout layout, int i1, int i2) {
				// The second offset is divided by 1000 and made positive, then used as the fade.
				// For example, -250 gives 0.25 and alpha 0.75. The background is fully transparent
				// at 1000 px.
				float i1MappedValue = i2 / (1000f);
				if (i1MappedValue < 0)
					i1MappedValue = -i1MappedValue;

				float result = 1 - i1MappedValue;
				HomerLogger.debug("i1 ==" + i2);
				HomerLogger.debug("i1MappedValue ==" + i1MappedValue);
				HomerLogger.debug("result ==" + result);

				bgFadeLayout.setAlpha(result);
			}

			@Override
			public void onHandRelease(SwipeLayout layout, float arg1, float arg2) {
			}
		});
		// All layers start hidden until showExpandedImage.
		swipeLayout.setVisibility(View.GONE);
		rootContentView.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);

		// Images are loaded up front so they are ready when the preview opens.
		loadReplicaImage();
		setupZoomableImage();

		hideViews();
	}

	private void loadReplicaImage() {
		// Needs the medium and large image URLs and the replica view; otherwise it logs and does
		// nothing.
		if (productDetail == null || productDetail.getMediumImg() == null
				|| productDetail.getLargeImg() == null || ogImgReplica == null) {
			HomerLogger.log("setUpReplicaImageView", "preview not ready");
			return;
		}
		android.view.ViewGroup.LayoutParams params = ogImgReplica
				.getLayoutParams();
		// The layout params are changed in place to the source image height, and the top is taken
		// from the current rect.
		params.height = ogImgHeight;
		ogImgReplica.invalidate();
		ogImgReplica.setTop(ogImgRect.top);
		GlideUtils.loadProductImage(this, productDetail, ogImgReplica, true,
				false);
	}

	/**
	 * A tap toggles the close button. Near scale 1 the swipe layout intercepts touches so
	 * swipe-down dismiss works; when zoomed, touches go to PhotoView for panning. For example,
	 * scale 1.05 intercepts and 2.0 does not. Any exception is printed and swallowed.
	 */
	private void setupZoomableImage() {
		try {
			if (getActivity() == null || productDetail == null
					|| expandedImage == null) {
				HomerLogger.log("setUpZoomableImageView", "preview not ready");
			} else {
				expandedImage.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

					@Override
					public void onViewTap(View arg0, float arg1, float arg2) {
						toggleVisibility(closeButton);
					}
				});
				expandedImage
						.setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {

							@Override
							public void onScaleChange(float arg0, float arg1,
									float arg2) {
								if (expandedImage.getScale() <= 1.1) {
									swipeLayout
											.setmBoolShouldInterceptTouchEvent(true);
								} else {
									swipeLayout
											.setmBoolShouldInterceptTouchEvent(false);
								}
							}
						});
				GlideUtils.loadProductImage(this, productDetail, expandedImage,
						true, false);
			}
			// The zoomable image stays invisible until the enter animation finishes.
			if (expandedImage != null) {
				expandedImage.setVisibility(View.INVISIBLE);
			} else {
				HomerLogger.log("setUpZoomableImageView2", "preview not ready");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void setmProductDetailModel(ProductDetailModel productDetail) {
		this.productDetail = productDetail;
		setupZoomableImage();
	}

	/**
	 * Only GONE counts as hidden, so an INVISIBLE view becomes GONE.
	 */
	public void toggleVisibility(View v) {
		if (v.getVisibility() == View.GONE) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	public void showExpandedImage(Rect ogImgRect, boolean animateFromRect) {
		// The scale is reset to 1 so a previous zoom does not carry over. The close button is
		// hidden first, then applyMode may show it.
		if (closed && ogImgReplica != null) {
			this.ogImgRect = ogImgRect;
			this.animateFromRect = animateFromRect;
			swipeLayout.setVisibility(View.VISIBLE);
			bgFadeLayout.setVisibility(View.VISIBLE);
			rootContentView.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
			expandedImage.setScale(1f);
			ogImgReplica.setVisibility(View.VISIBLE);
			applyMode();
			performEnterAnims();
		} else {
			HomerLogger.log("showExpandedImage", "preview not ready");
		}
	}

	public void performEnterAnims() {
		// Without an activity, view, model or medium height, the animation is skipped and the
		// zoomable image is shown directly.
		if (getActivity() == null || getView() == null
				|| productDetail == null
				|| productDetail.getMediumHeight() == null) {
			HomerLogger.log("performEnterAnims", "preview not ready");
			try {
				ogImgReplica.setVisibility(View.GONE);
				expandedImage.setVisibility(View.VISIBLE);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return;
		}

		// Compares view height × 300 ÷ medium height with view width. For example, 1000 × 300 ÷
		// 400 = 750 ≥ 600 is true. The medium height must be numeric text, or parseFloat throws.
		boolean imageMatchesWidth = getView().getHeight()
				* 300
				/ Float.parseFloat(productDetail.getMediumHeight()) >= getView()
					.getWidth();

		float scale;
		if (animateFromRect) {
			// The start scale is the rect width over the view width, or the rect height over the
			// view height. For example, 300 / 600 gives 0.5.
			if (imageMatchesWidth) {
				scale = (ogImgRect.right - ogImgRect.left)
						/ (float) (getView().getWidth());
			} else {
				scale = (ogImgRect.bottom - ogImgRect.top)
						/ (float) (getView().getHeight());
			}

			// Scaling happens around the view centre, so the translation compensates. With scale
			// 0.5, transX is 0.5; a rect with left 100 and width 300 gives x = 100 - 150 = -50.
			float transX = (1 - scale) / (2 * scale);
			ogImgReplica.setScaleX(scale);
			ogImgReplica.setScaleY(scale);

			float x = (((ogImgRect.left) - ((ogImgRect.right - ogImgRect.left) * transX)));
			// Here scale is reused to hold the unscaled width (rect width / scale). x then shifts
			// left by half its difference from the view width.
			if (imageMatchesWidth == false) {
				int finalImageHeight = getView().getWidth();
				scale = (ogImgRect.right - ogImgRect.left) / scale;
				x -= (finalImageHeight - scale) / 2;
			}
			ogImgReplica.setTranslationX(x);
			ogImgReplica
					.setTranslationY(((ogImgRect.top) - ((ogImgRect.bottom - ogImgRect.top) * transX)));
		} else {
			// Without a rect, only the vertical position is taken from the rect top.
			ogImgReplica.setTranslationY(ogImgRect.top);
		}

		expandedImage.setVisibility(View.INVISIBLE);
		// Centres the replica vertically using integer division. For example, (1000 - 400) / 2 =
		// 300; otherwise the target is 0.
		float toMoveY = (expandedImage != null && imageMatchesWidth) ? (getView()
				.getHeight() - ogImgHeight) / 2
				: 0;

		// A single-value ofFloat animates from the property's current value to that target.
		ObjectAnimator bgAnim = ObjectAnimator.ofFloat(bgFadeLayout, "alpha",
				new float[] { 1.0f });
		ObjectAnimator transitionAnim = ObjectAnimator.ofFloat(ogImgReplica,
				"translationY", new float[] { toMoveY });
		AnimatorSet s = new AnimatorSet();
		// With a rect, the animation restores position and scale. Otherwise only the fade plays,
		// plus the vertical centring when the image matches width.
		if (animateFromRect) {
			s.playTogether(
					bgAnim,
					ObjectAnimator.ofFloat(ogImgReplica, "translationX",
							new float[] { 0f }),
					transitionAnim,
					ObjectAnimator.ofFloat(ogImgReplica, "scaleX",
							new float[] { 1.0f }),
					ObjectAnimator.ofFloat(ogImgReplica, "scaleY",
							new float[] { 1.0f }));
		} else if (imageMatchesWidth) {
			s.playTogether(bgAnim, transitionAnim);
		} else {
			s.playTogether(bgAnim);
		}
		s.setDuration(200);
		s.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			// The replica is swapped for the zoomable image, and the alpha is forced to 1 in case
			// the animation stopped short.
			@Override
			public void onAnimationEnd(Animator arg0) {
				ogImgReplica.setVisibility(View.GONE);
				expandedImage.setVisibility(View.VISIBLE);
				bgFadeLayout.setAlpha(1);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		s.start();
	}

	public void closeExpandedImage() {
		performExitAnims();
	}

	/**
	 * The swipe layout is closed without animation so the next open starts closed. Alpha 0 makes
	 * the next enter fade in from transparent.
	 */
	public void hideViews() {
		try {
			rootContentView.setVisibility(View.GONE);
			swipeLayout.setVisibility(View.GONE);
			bgFadeLayout.setVisibility(View.GONE);
			if (swipeLayout.getOpenStatus() != SwipeLayout.Status.Close) {
				swipeLayout.close(false);
			}
			bgFadeLayout.setAlpha(0);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors the enter animation, but sizes the target from PhotoView's current display rect, so
	 * a zoomed or panned image shrinks back correctly.
	 */
	private void performExitAnims() {

		if (getActivity() == null || productDetail == null
				|| productDetail.getMediumHeight() == null) {
			hideViews();
			return;
		}

		expandedImage.setVisibility(View.INVISIBLE);
		ogImgReplica.setVisibility(View.VISIBLE);

		ObjectAnimator bgAnim = ObjectAnimator.ofFloat(bgFadeLayout, "alpha",
				new float[] { 0.0f });
		AnimatorSet s = new AnimatorSet();
		View v = getView();
		// With no view, nothing animates and the layers stay as they are.
		if (v != null) {
			boolean imageMatchesWidth = v.getHeight()
					* 300
					/ Float.parseFloat(productDetail.getMediumHeight()) >= v
						.getWidth();
			float scale;

			if (animateFromRect) {
				RectF displayRect = expandedImage.getDisplayRect();
				if (displayRect == null) {
					hideViews();
					return;
				}
				float scaleX = ((ogImgRect.right - ogImgRect.left) / (displayRect.right - displayRect.left));
				float scaleY = ((ogImgRect.bottom - ogImgRect.top) / (displayRect.bottom - displayRect.top));
				// The larger ratio is used. For example, a 300×200 rect over a 600×500 display
				// gives 0.5 and 0.4, so 0.5.
				scale = Math.max(scaleX, scaleY);
				float transX = (1 - scale) / (2 * scale);
				float x = (((ogImgRect.left) - ((ogImgRect.right - ogImgRect.left) * transX)));

				if (imageMatchesWidth == false) {
					int finalImageHeight = v.getWidth();
					// The same horizontal adjustment as the enter animation, computed inline.
					x -= (finalImageHeight - (ogImgRect.right - ogImgRect.left) / scale) / 2;
				}

				s.playTogether(
						bgAnim,
						ObjectAnimator.ofFloat(ogImgReplica, "translationX",
								new float[] { x }),
						ObjectAnimator.ofFloat(ogImgReplica, "translationY",
								new float[] { ((ogImgRect.top) - ((ogImgRect.bottom - ogImgRect.top) * transX)) }),
						ObjectAnimator.ofFloat(ogImgReplica, "scaleX",
								new float[] { scale }),
						ObjectAnimator.ofFloat(ogImgReplica, "scaleY",
								new float[] { scale }));
			} else {
				s.playTogether(
						bgAnim,
						ObjectAnimator.ofFloat(ogImgReplica, "translationY",
								new float[] { ogImgRect.top }));
			}
			s.setDuration(200);
			s.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {

				}

				@Override
				public void onAnimationRepeat(Animator arg0) {

				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					hideViews();
				}

				@Override
				public void onAnimationCancel(Animator arg0) {

				}
			});
			s.start();
		}
	}

	/**
	 * Only DEFAULT hides the close button; the other three modes show it.
	 */
	private void applyMode() {
		switch (mode) {
		case PROD_DETAILS:
			if (closeButton != null) {
				closeButton.setVisibility(View.VISIBLE);
			}
			break;

		case CHAT:
			if (closeButton != null) {
				closeButton.setVisibility(View.VISIBLE);
			}
			break;

		case COUNTER_SUGGEST:
			if (closeButton != null) {
				closeButton.setVisibility(View.VISIBLE);
			}
			if (closeButton != null) {
				closeButton.setVisibility(View.VISIBLE);
			}
			break;

		case DEFAULT:
			if (closeButton != null) {
				closeButton.setVisibility(View.GONE);
			}
			break;
		}
	}

	public boolean isContentVisible() {
		return rootContentView != null
				&& rootContentView.getVisibility() == View.VISIBLE;
	}

	/**
	 * A tap on the background toggles the close button, and the close button runs the exit
	 * animation. The external listener is told about every click afterwards.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v == rootContentView) {
			toggleVisibility(closeButton);
		} else if (v == closeButton) {
			closeExpandedImage();
		}

		if (getmInterfaceOnClickListeners() != null) {
			getmInterfaceOnClickListeners().onFragmentClick(this, v);
		}
	}

}
