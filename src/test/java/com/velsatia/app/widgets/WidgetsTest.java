/*
 * Robolectric tests of CountdownChronometer, FilterHeaderView, RelativeLayoutSubHeader,
 * CircularImageView and CustomImageView. Each builds the view directly and drives it with clicks,
 * touch events, measure calls or the main looper's clock. The servers start once per class and
 * settle after each test.
 */
package com.velsatia.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.utilities.CustomImageView;
import com.velsatia.app.widgets.FilterHeaderView.Filter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CountdownChronometer, FilterHeaderView, RelativeLayoutSubHeader and CircularImageView. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@After
	public void settle() throws Exception {
		Servers.settle();
	}

	@Test
	public void countdownCountsDownToItsBaseAndCompletesOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CountdownChronometer chrono = new CountdownChronometer(activity, null);
		activity.setContentView(chrono);
		AtomicInteger completed = new AtomicInteger();
		chrono.setOnCompleteListener(c -> completed.incrementAndGet());

		// the arguments are the whole days, hours, minutes and seconds left (VerifyActivity uses %4$02d)
		chrono.setCustomChronoFormat("%1$d|%2$d|%3$d|%4$d");
		// The base lies 2 days, 3 h, 4 min and 5 s ahead. The format arguments are running totals,
		// not remainders: 2 days, 2×24+3 = 51 hours, 51×60+4 = 3064 minutes and 3064×60+5 = 183845
		// seconds.
		chrono.setBase(System.currentTimeMillis() + ((2 * 24 + 3) * 3600 + 4 * 60 + 5) * 1000L);
		chrono.start();
		assertTrue(chrono.isRunning());
		assertEquals("2|51|3064|183845", chrono.getText().toString());
		chrono.stop();
		assertFalse(chrono.isRunning());

		chrono.setCustomChronoFormat("code in %4$02d seconds");
		// With 50 ms left, the display shows "01", so a part second left is rounded up to a whole
		// second.
		chrono.setBase(System.currentTimeMillis() + 50);
		chrono.start();
		assertEquals("code in 01 seconds", chrono.getText().toString());
		// The base was taken from System.currentTimeMillis, so a real sleep is needed to pass it;
		// idling the looper then runs the posted tick that reaches zero.
		Thread.sleep(60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("code in 00 seconds", chrono.getText().toString());
		assertEquals(1, completed.get());
		assertFalse(chrono.isRunning());
		// Five more seconds of looper time bring no second completion, because the chronometer
		// stopped at zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, completed.get());
	}

	@Test
	public void filterTabsAreExclusiveAndPriceCyclesAscendingDescendingOff() {
		FilterHeaderView header = new FilterHeaderView(RuntimeEnvironment.getApplication());
		List<Filter> changes = new ArrayList<>();
		header.setFilterChangeListener(changes::add);
		View price = header.findViewById(R.id.filter_price_container);
		View priceIcon = header.findViewById(R.id.filter_price_order);
		// The price order arrow stays hidden until price is the chosen tab.
		assertEquals(View.GONE, priceIcon.getVisibility());

		header.findViewById(R.id.filter_new_container).performClick();
		assertTrue(header.findViewById(R.id.filter_new).isSelected());
		// Selecting one tab clears the others; clicking the selected tab again clears it and
		// reports FILTER_NONE.
		header.findViewById(R.id.filter_popular_container).performClick();
		assertFalse(header.findViewById(R.id.filter_new).isSelected());
		assertTrue(header.findViewById(R.id.filter_popular).isSelected());
		header.findViewById(R.id.filter_popular_container).performClick();
		assertFalse(header.findViewById(R.id.filter_popular).isSelected());
		header.findViewById(R.id.filter_on_sale_container).performClick();
		// The first click on price sorts ascending and shows the arrow. The next two clicks give
		// descending and then off, which hides the arrow again.
		price.performClick();
		assertTrue(header.findViewById(R.id.filter_price).isSelected());
		assertFalse(header.findViewById(R.id.filter_on_sale).isSelected());
		assertEquals(View.VISIBLE, priceIcon.getVisibility());
		price.performClick();
		price.performClick();
		assertFalse(header.findViewById(R.id.filter_price).isSelected());
		assertEquals(View.GONE, priceIcon.getVisibility());

		assertEquals(Arrays.asList(Filter.FILTER_NEW, Filter.FILTER_POPULAR, Filter.FILTER_NONE, Filter.FILTER_ON_SALE,
				Filter.FILTER_PRICE_ASC, Filter.FILTER_PRICE_DESC, Filter.FILTER_NONE), changes);
		// Setting the filter the header already has adds nothing to the list of reported changes.
		header.setCurrentFilter(Filter.FILTER_NONE);
		assertEquals(7, changes.size());
	}

	@Test
	public void subHeaderTextsReportTheirActions() {
		RelativeLayoutSubHeader header = new RelativeLayoutSubHeader(RuntimeEnvironment.getApplication());
		List<String> actions = new ArrayList<>();
		// Each report joins the action string and the id of the clicked view, so the order and the
		// source of clicks can both be checked.
		header.setmOnSubHeaderClickListener((RelativeLayoutSubHeader.OnSubHeaderClickListener<View>) (action, v) -> actions.add(action + "@" + v.getId()));
		int[] ids = {R.id.shfl_tv_leftAnchor, R.id.shfl_tv_leftAnchorValue, R.id.shfl_tv_rightAnchor, R.id.shfl_tv_rightAnchorValue,
				R.id.shfl_tv_centeredtext, R.id.shfl_tv_centeredsubtext};
		// Six views are clicked but only five actions come back: the centred subtext reports
		// nothing.
		for (int id : ids)
			header.findViewById(id).performClick();
		assertEquals(Arrays.asList("mStrValueSubHeaderClickedLeftAnchor@" + ids[0], "mStrValueSubHeaderClickedLeftAnchorValue@" + ids[1],
				"mStrValueSubHeaderClickedRightAnchor@" + ids[2], "mStrValueSubHeaderClickedRightAnchorValue@" + ids[3],
				"mStrValueSubHeaderClickedCenterBlackTextAnchorValue@" + ids[4]), actions);
		// pages clear the listener (ActivityMotherShip.setTitle): clicks are then ignored
		header.setmOnSubHeaderClickListener(null);
		// With the listener cleared, a click throws nothing and reports nothing.
		header.findViewById(R.id.shfl_tv_leftAnchor).performClick();
		assertEquals(5, actions.size());
	}

	@Test
	public void circularImageIsSquareSizedByWidthOrByHeight() {
		Context context = RuntimeEnvironment.getApplication();
		CircularImageView byWidth = new CircularImageView(context);
		// Both views are measured at exactly 120 by 80. The default sizes from the width, giving
		// 120 by 120, and civ_sizeFrom "height" sizes from the height, giving 80 by 80.
		byWidth.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
		assertEquals(120, byWidth.getMeasuredWidth());
		assertEquals(120, byWidth.getMeasuredHeight());
		CircularImageView byHeight = new CircularImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.civ_sizeFrom, "height").build());
		byHeight.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
		assertEquals(80, byHeight.getMeasuredWidth());
		assertEquals(80, byHeight.getMeasuredHeight());
	}

	@Test
	public void pressedImageShrinksAndComesBackOnRelease() {
		CustomImageView image = new CustomImageView(RuntimeEnvironment.getApplication(), null);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The looper is idled for a second so that the press animation can run before the scale is
		// read; release brings it back to exactly 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(image.getScaleX() < 1f && image.getScaleY() < 1f);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1f, image.getScaleX(), 0f);
	}
}
