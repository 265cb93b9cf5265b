/*
 * Checks CountryPickerActivity against the countries.json asset. The list must hold every entry,
 * sorted by name. Typed text must filter the list. A tap must finish the activity and return the
 * chosen name and dialling code as its result.
 */
package com.velsatia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountryPickerActivityTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	/**
	 * Asks the adapter for a fresh row view at the position, so names can be read without the list
	 * being laid out.
	 */
	private static String name(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.countryName)).getText().toString();
	}

	@Test
	public void listsTheAssetCountriesFiltersByTypedTextAndReturnsThePick() throws Exception {
		CountryPickerActivity picker = Robolectric.buildActivity(CountryPickerActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.country_picker_listview);
		int all = new JSONArray(CountryPickerActivity.readAssetFile("countries.json")).length();
		assertTrue(all > 200);
		assertEquals(all, list.getAdapter().getCount());
		// String.compareTo is case-sensitive, so each adjacent pair must be in plain character
		// order.
		for (int i = 1; i < all; i++)
			assertTrue(name(list, i - 1).compareTo(name(list, i)) <= 0);

		((EditText) picker.findViewById(R.id.country_picker_search)).setText("  INDIA\n");
		// The leading spaces, trailing newline and upper case of the typed text must all be
		// ignored. Two country names contain india.
		assertEquals(2, list.getAdapter().getCount()); // British Indian Ocean Territory, India
		assertEquals("India", name(list, 1));

		// The index is a position in the filtered list, where India is second.
		shadowOf(list).performItemClick(1);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("India", shadowOf(picker).getResultIntent().getStringExtra("name"));
		assertEquals("+91", shadowOf(picker).getResultIntent().getStringExtra("code"));
	}
}
