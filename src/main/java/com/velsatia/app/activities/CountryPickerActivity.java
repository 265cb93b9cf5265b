/*
 * Lets the user pick a country: the list is parsed once from the countries.json asset, sorted by
 * name, and shown through CountryListAdapter. Typing in the search field narrows filteredCountries
 * in place by a case-insensitive name match. Tapping a row finishes the activity with RESULT_OK,
 * passing the country's name and dial code as the extras name and code. allCountries holds the
 * full sorted list and filteredCountries the rows on screen.
 */
package com.velsatia.app.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.adapters.CountryListAdapter;
import com.velsatia.app.models.Country;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class CountryPickerActivity  extends BaseActivity implements Comparator {

	private EditText searchField;
	private ListView listView;
	
	private CountryListAdapter adapter;
	
	private List<Country> allCountries;
	private List<Country> filteredCountries;
	
	/**
	 * Orders countries by name with String.compareTo, which is case-sensitive by character code,
	 * so a name starting with uppercase "Z" sorts before one starting with lowercase "a".
	 */
	@Override
	public int compare(Object first, Object second) {
		return compareCountries((Country)first, (Country) second);
	}
	
	/**
	 * Loads only while allCountries is still null and then fills both lists. Every later call, and
	 * any parse failure, returns null, and onCreate ignores the return value. Each JSON element
	 * must have the string fields dial_code and name.
	 */
	private List<Country> loadCountries() {
		if (allCountries == null) {
			try {
				allCountries = new ArrayList<Country>();

				String country = readAssetFile("countries.json");
				Log.d("CountryPickerFragment", "country: " + country);


				JSONArray jsonArray = new JSONArray(country);
				for (int i = 0; i < jsonArray.length(); i++) {

					Country con = new Country();
					con.setCode(jsonArray.getJSONObject(i).getString("dial_code"));
					con.setName(jsonArray.getJSONObject(i).getString("name"));

					allCountries.add(con);
				}
				
				
				
				Collections.sort(allCountries, this);
				
				filteredCountries = new ArrayList<Country>();
				// filteredCountries starts as a full copy, so the list shows every country before
				// any search.
				filteredCountries.addAll(allCountries);
				
				return allCountries;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}
		return null;
	}

	/**
	 * Reads an asset through the application's resources and joins its lines without separators,
	 * which is harmless for JSON. Read errors are swallowed, so it returns whatever was read so
	 * far, possibly an empty string.
	 */
	public static String readAssetFile(String fileName) {
		StringBuilder stringBuilder = new StringBuilder();
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;

		try {
			inputStream = BaseApplication.getInstance().getResources().getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
			inputStreamReader = new InputStreamReader(inputStream);
			reader = new BufferedReader(inputStreamReader);

			String line = null;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}

		} catch (Exception e) {
			e.getMessage();

		} finally {
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
		return stringBuilder.toString();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.country_picker);
		
		loadCountries();
		
		searchField = (EditText) findViewById(R.id.country_picker_search);
		listView = (ListView) findViewById(R.id.country_picker_listview);
		
		adapter = new CountryListAdapter(this, filteredCountries);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes filteredCountries, the list currently shown, not allCountries.
				Country country = filteredCountries.get(position);
				
				Intent intent = new Intent();
				intent.putExtra("name", country.getName());
				intent.putExtra("code", country.getCode());
				
				CountryPickerActivity.this.setResult(RESULT_OK, intent);
				CountryPickerActivity.this.finish();
			}
		});
		
		searchField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Normalises the text before filtering: newlines become spaces, runs of spaces
				// collapse and the ends are trimmed, e.g. "  new   zea " becomes "new zea".
				filterCountries(s.toString().replaceAll("\n"," ").replaceAll(" +"," ").trim());
			}
		});	
		
		
		
	      // Obtain the shared Tracker instance.
       BaseApplication application = (BaseApplication) getApplication();
       application.getTracker(BaseApplication.TrackerName.APP_TRACKER);
		
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		trackScreen("CountryPicker Page");
	}
	
	@Override
	protected void onStop() {
		super.onStop();	
	}
	
	
	/**
	 * Method that performs now a search on country List
	 * 
	 * @param query
	 */
	@SuppressLint("DefaultLocale")
	private void filterCountries(String query) {
		// Clears and refills the same list that was handed to the adapter instead of replacing it,
		// then notifies the adapter. Matching is a lower-case substring test under Locale.ENGLISH,
		// and an empty query matches every country.
		filteredCountries.clear();
		
		String newQuery = query.toLowerCase(Locale.ENGLISH);
		for (Country country : allCountries) {
			boolean match = country.getName().toLowerCase(Locale.ENGLISH).contains(newQuery);
			if (match) {
				filteredCountries.add(country);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	
	public int compareCountries( Country p1, Country p2) {
		return p1.getName().compareTo(p2.getName());
	}

}
