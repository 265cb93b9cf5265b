/*
 * Drives a search-bar dropdown list with two modes. In category mode it shows a fixed layout of
 * headings, added categories, filter names, an optional performance row and about items, all
 * computed from the position rather than stored. In suggestion mode it shows keyword suggestions
 * narrowed by SuggestionFilter. The filter matches the typed words and, when nothing matches
 * directly, auto-corrects them through KeywordAutoCorrectAsyncTask off the UI thread, then swaps
 * the result in under the shared lock. Callers load suggestions with addSuggestions and call
 * filterSuggestions on each input change; an empty input returns to category mode, and reset
 * clears everything.
 */
package com.velsatia.app.auto_complete.keyword;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.models.CategoryModel;
import com.velsatia.app.utilities.Glide.GlideUtils;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.widgets.TextViewTypeFaced;
import com.velsatia.app.widgets.ViewHolderClickListener;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class KeywordAutoCompleteRecyclerAdapter extends RecyclerView.Adapter<KeywordAutoCompleteRecyclerAdapter.AutoCompleteViewHolder> {

	private static final String[] aboutItems = {
			"My Picks", "Invite friends", "About us", "Rate us", "Contact us"
	};

	public  enum Type {
		CATEGORY,
		ABOUT_PAGE,
		HEADING,
		SUGGESTION,
		SEARCH_PHRASE,
		FILTER
	}
	private static final String[] filterNames = {
			"On Sale", "Popular", "What's New"
	};
	/**
	 * In suggestion mode suggestions holds the rows shown; once the filter has run it holds only
	 * the current filtered subset, while fullSuggestions keeps the whole pool.
	 */
	private ArrayList<AutoCompleteRecyclerItem> suggestions, categories;
	/**
	 * Null until the first filter pass copies suggestions into it; from then on addSuggestions
	 * adds here and the filter reads from it.
	 */
	private ArrayList<AutoCompleteRecyclerItem> fullSuggestions;
	private Type mode;
	private SuggestionFilter filter = new SuggestionFilter();
	/**
	 * Guards the lists and mode, which the filter's background pass and the UI thread both touch.
	 */
	private final Object lock = new Object();
	private final Fragment fragment;
	/**
	 * topCategoryId and categoryLookupFailed cache the most-picked-category lookup so it is not
	 * repeated on every keystroke; reset clears both.
	 */
	private Integer topCategoryId = null;
	private boolean categoryLookupFailed = false;
	/**
	 * Edit distance of the last auto-correction the filter accepted, or -1 when the query matched
	 * directly or no correction was accepted.
	 */
	private float distance = -1;
	/**
	 * Kept as 0 or 1 so it can be added straight into row counts and positions.
	 */
	private int showPerformance = 0;

	public float getDistance() {
		return this.distance;
	}

	private ViewHolderClickListener clickListener;

	public KeywordAutoCompleteRecyclerAdapter(ViewHolderClickListener clickListener, Fragment fragment, boolean showPerformance) {
		super();
		this.fragment = fragment;
		categories = new ArrayList<AutoCompleteRecyclerItem>();
		suggestions = new ArrayList<AutoCompleteRecyclerItem>();
		mode = Type.CATEGORY;
		this.clickListener = clickListener;
		this.showPerformance = (showPerformance ? 1 : 0);
	}

	public void filterSuggestions(CharSequence prefix) {
		filter.filter(prefix);
	}

	public int getSuggestionsSize() {
		// Once filtering has started, this counts the whole pool rather than the filtered rows.
		return (fullSuggestions!= null ? fullSuggestions.size() : suggestions.size());
	}

	public void reset() {
		synchronized (lock) {
			categories = new ArrayList<AutoCompleteRecyclerItem>();
			suggestions = new ArrayList<AutoCompleteRecyclerItem>();
			fullSuggestions = null;
			mode = Type.CATEGORY;
			// Dropping lastQuery makes the next filter pass search the full pool instead of
			// narrowing the previous result.
			filter.clearLastQuery();
			categoryLookupFailed = false;
			topCategoryId = null;
		}
		notifyDataSetChanged();
	}

	public void addCategory(CategoryModel category) {
		synchronized (lock) {
			categories.add(new AutoCompleteRecyclerItem(category));
		}
		notifyDataSetChanged();
	}

	public void addCategories(Collection<? extends CategoryModel> collection) {
		for (CategoryModel category : collection) {
			addCategory(category);
		}
	}

	public void addSuggestions(Collection<? extends AutoCompleteRecyclerItem> collection) {
		if (collection != null) {
			synchronized (lock) {
				// New items join the full pool; clearing lastQuery stops the next pass from
				// narrowing to the older filtered list, which lacks them.
				if (fullSuggestions != null) {
					fullSuggestions.addAll(collection);
					filter.clearLastQuery();
				} else {
					this.suggestions.addAll(collection);
				}
			}
			notifyDataSetChanged();
		}
	}

	public void setShowPerformance(boolean showPerformance) {
		//Don't add something that is already there.
		if (showPerformance && this.showPerformance == 1 || !showPerformance && this.showPerformance == 0) return;
		if (showPerformance) {
			this.showPerformance = 1;
			if (mode != Type.SUGGESTION) {
				// The performance row follows the "Others" heading: with 2 categories it goes
				// after 2 + 3 filter names + 2 headings, at position 7.
				notifyItemInserted(categories.size() + filterNames.length + 2);
			}
		} else {
			this.showPerformance = 0;
			if (mode != Type.SUGGESTION) {
				notifyItemRemoved(categories.size() + filterNames.length + 2);
			}
		}
	}

	public AutoCompleteRecyclerItem getItem(int position) {
		synchronized (lock) {
			// Category layout for 2 categories with the performance row on: 0 "Discover", 1-2
			// categories, 3-5 filter names, 6 "Others", 7 performance row titled from a stored
			// preference, 8-12 about items (index = position - 8). Rows other than categories are
			// built fresh on each call. In suggestion mode, position 0 is the "Search for" row
			// whenever showSearchPhrase holds, which shifts the suggestions down by one.
			return (mode == Type.SUGGESTION
							? (showSearchPhrase()
										 ? (position == 0
												   ? new AutoCompleteRecyclerItem(filter.lastQuery, Type.SEARCH_PHRASE)
												   : this.suggestions.get(position - 1))
										 : this.suggestions.get(position))
							: (position == 0
									   ? new AutoCompleteRecyclerItem("Discover", Type.HEADING)
									   : (position > 0 && position < categories.size() + 1
												  ? categories.get(position - 1)
												  : (position > categories.size() && position < categories.size() + filterNames.length + 1
															 ? new AutoCompleteRecyclerItem(filterNames[position - (categories.size() + 1)], Type.FILTER)
															 : (position == categories.size() + filterNames.length + 1
																		? new AutoCompleteRecyclerItem("Others", Type.HEADING)
																		: (position > categories.size() + filterNames.length + showPerformance + 1 && position <= categories.size() + filterNames.length + showPerformance + 2 + aboutItems.length
																				   ? new AutoCompleteRecyclerItem(aboutItems[position - (categories.size() + filterNames.length + showPerformance + 2)], Type.ABOUT_PAGE)
																				   : (this.showPerformance > 0 && position == categories.size() + filterNames.length + showPerformance + 1
																							  ? new AutoCompleteRecyclerItem(CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrPerformanceTitle", "Shop Performance"), Type.ABOUT_PAGE)
																							  : new AutoCompleteRecyclerItem("", Type.HEADING))))))));
		}
	}

	@Override
	public KeywordAutoCompleteRecyclerAdapter.AutoCompleteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int id;
		switch (viewType) {
			case 0:
				id = R.layout.layout_frag_search_bar_heading_cell;
				break;
			case 2:
				id = R.layout.layout_frag_search_bar_cell_w_icon;
				break;
			default:
				id = R.layout.layout_frag_search_bar_cell;
				break;
		}
		View top = LayoutInflater.from(parent.getContext())
								 .inflate(id, parent, false);
		// Only view type 2 gets the holder with an icon, which onBindViewHolder detects with
		// instanceof.
		return (viewType == 2 ? new AutoCompleteIconViewHolder(top) : new AutoCompleteViewHolder(top));
	}

	@Override
	public void onBindViewHolder(KeywordAutoCompleteRecyclerAdapter.AutoCompleteViewHolder holder, int position) {
		// Row text comes from the item's toString, so a search-phrase row shows the quoted query.
		String text = getItem(position).toString();
		holder.label.setText(text);
		if (getItem(position).getType() == Type.FILTER) {
			holder.label.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.hl_black));
		} else {
			holder.label.setTextColor(BaseApplication.getInstance().getResources().getColor(R.color.color_dark_grey_text));
		}
		if (holder instanceof AutoCompleteIconViewHolder) {
			// Icon rows are "My Picks" and the performance row; the performance image URL is read
			// from preferences and defaults to empty.
			if (text.equals("My Picks")) {
				((AutoCompleteIconViewHolder) holder).icon.setImageResource(R.drawable.ico_like_orange);
			} else {
				GlideUtils.loadImageWithListener(fragment, ((AutoCompleteIconViewHolder) holder).icon, null, false,
						false,
						"",
						CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrPerformanceImgUrl", ""), "",
						null);
			}
		}
	}

	private boolean showSearchPhrase() {
		// The "Search for" row appears only after filtering has started and while fewer than 6
		// suggestions are shown, including when none matched.
		return (fullSuggestions != null && suggestions.size() < 6);
	}

	@Override
	public int getItemCount() {
		synchronized (lock) {
			if (mode == Type.SUGGESTION) {
				int count = suggestions.size();
				if (showSearchPhrase()) count += 1;
				return count;
			}
			// 2 categories with the performance row on gives 2 + 3 + 2 + 5 + 1 = 13 rows.
			return categories.size() + filterNames.length + 2 + aboutItems.length + showPerformance;
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (mode != Type.SUGGESTION && (position < 1 || position == categories.size() + filterNames.length + 1)) {
			return 0; //Heading type
		} else if ((mode == Type.SUGGESTION || showPerformance <= 0 || position != categories.size() + filterNames.length + 1 + showPerformance) && !getItem(position).toString().equals("My Picks")) {
			return 1; //Regular type
		}
		return 2;
	}

	public class AutoCompleteViewHolder extends RecyclerView.ViewHolder {

		TextViewTypeFaced label;

		public AutoCompleteViewHolder(View view) {
			super(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reports the raw adapter position; when the search row is shown, position 0
					// is the search phrase rather than a suggestion.
					clickListener.onItemClick(getAdapterPosition());
				}
			});
			label = (TextViewTypeFaced) view.findViewById(R.id.tv_Text);
		}
	}

	public class AutoCompleteIconViewHolder extends AutoCompleteViewHolder {
		ImageView icon;

		public AutoCompleteIconViewHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.iv_icon);
		}
	}


	public static class AutoCompleteRecyclerItem {

		private String text;
		private CategoryModel category;
		private KeywordAutoCompleteModel suggestion;

		private Type type;

		public AutoCompleteRecyclerItem(String s, Type type) {
			text = s;
			this.type = type;
		}

		public AutoCompleteRecyclerItem(CategoryModel model) {
			category = model;
			type = Type.CATEGORY;
		}

		public AutoCompleteRecyclerItem(KeywordAutoCompleteModel suggestion) {
			this.suggestion = suggestion;
			type = Type.SUGGESTION;
		}

		public String getmString() {
			return text;
		}

		public Type getType() {
			return type;
		}

		public CategoryModel getCategory() {
			return category;
		}

		public KeywordAutoCompleteModel getSuggestion() {
			return suggestion;
		}

		@Override
		public String toString() {
			switch (type) {
				case CATEGORY:
					return category.getCategoryName();
				case SUGGESTION:
					return suggestion.toString();
				case SEARCH_PHRASE:
					return "Search for \"" + text + "\"";
				case HEADING:
				case ABOUT_PAGE:
				case FILTER:
					return text;
			}
			return null;
		}
	}

	/**
	 * Following android.widget.Filter, performFiltering runs on a worker thread and publishResults
	 * runs on the UI thread. lastQuery is the query behind the displayed list, and pendingQuery
	 * carries the new query between the two steps.
	 */
	private class SuggestionFilter extends Filter {

		private String lastQuery;
		private String pendingQuery;

		public void clearLastQuery() {
			lastQuery = null;
		}

		@Override
		protected Filter.FilterResults performFiltering(CharSequence prefix) {
			Filter.FilterResults results = new Filter.FilterResults();
			// The first pass freezes the loaded suggestions as the full pool that later passes
			// work against.
			if (fullSuggestions == null) {
				synchronized (lock) {
					fullSuggestions = new ArrayList<AutoCompleteRecyclerItem>(suggestions);
				}
			}
			if (prefix == null || prefix.length() == 0) {
				ArrayList<AutoCompleteRecyclerItem> list;
				synchronized (lock) {
					list = new ArrayList<AutoCompleteRecyclerItem>();
				}
				results.values = list;
				// A count of -1 tells publishResults to return to category mode instead of showing
				// an empty suggestion list.
				results.count = -1;
				pendingQuery = null;
				return results;
			}

			//Find the text matches based off the input query
			String queryString = prefix.toString().toLowerCase().replaceAll(" +", " ");
			ArrayList<AutoCompleteRecyclerItem> matches = findMatches(queryString, null);

			//Do some auto-correct if there were no direct matches found
			if (matches.size() < 1) {
				distance = -1;
				HashSet<String> matchedIds = new HashSet<String>();
				for (AutoCompleteRecyclerItem model : matches) {
					matchedIds.add(model.getSuggestion().getkId());
				}
				String[] parts = queryString.split(" ");
				for (int i = 0; i < parts.length; i++) {
					String oldPart = parts[i];
					KeywordAutoCorrectAsyncTask.AutoCorrectResult result = KeywordAutoCorrectAsyncTask.correct(oldPart);

					if (result.suggestions != null && !result.suggestions.isEmpty()
								&& result.suggestions.get(0) != null && !(result.suggestions.get(0).distance <= 0) && !(result.suggestions.get(0).distance > 5)) {
						distance = result.suggestions.get(0).distance;
						StringBuilder builder = new StringBuilder();
						for (int j = 0; j < parts.length; j++) {
							if (i == j) {
								builder.append(result.suggestions.get(0).word);
							} else {
								builder.append(parts[j]);
							}
							builder.append(" ");
						}
						ArrayList<AutoCompleteRecyclerItem> newMatches = findMatches(builder.toString().trim(), matchedIds);
						matches.addAll((newMatches));
						if (matches.size() > 5) {
							break;
						} else {
							for (AutoCompleteRecyclerItem model : newMatches) {
								matchedIds.add(model.getSuggestion().getkId());
							}
						}
					}
				}
			} else {
				distance = -1;
			}

			//Move up to two matches of the most picked category to the top of the list.
			if (topCategoryId == null && !categoryLookupFailed) {
				String temp = SWXmppDB.getMostPickedCategoryId(20);
				if (temp == null || temp.equals("")) {
					categoryLookupFailed = true;
				} else {
					topCategoryId = Integer.parseInt(temp);
				}
			}

			// sameCategory stays true when the first two matches already belong to the top
			// category, or when the lookup failed, and then no reordering happens.
			boolean sameCategory = true;
			if (!categoryLookupFailed) {
				for (int i = 0; i < 2 && i < matches.size(); i++) {
					sameCategory &= (matches.get(i).getSuggestion().getCategoryID() == topCategoryId);
				}
			}
			// Moves the first two top-category matches to the front in their order: with top
			// category 7, [A(1), B(2), C(7), D(7)] becomes [C, D, A, B].
			if (matches.size() > 1 && topCategoryId != null && !sameCategory) {
				ArrayList<AutoCompleteRecyclerItem> topMatches = new ArrayList<AutoCompleteRecyclerItem>();
				for (AutoCompleteRecyclerItem temp : matches) {
					if (temp.getSuggestion().getCategoryID() != topCategoryId) continue;
					topMatches.add(temp);
					if (topMatches.size() >= 2) break;
				}
				for (int i = 0; i < 2 && i < topMatches.size(); i++) {
					matches.remove(topMatches.get(i));
					matches.add(i, topMatches.get(i));
				}
			}
			results.values = matches;
			results.count = matches.size();
			// Held until publishResults moves it into lastQuery, so narrowing follows the list
			// actually shown.
			pendingQuery = queryString;
			return results;
		}

		private ArrayList<AutoCompleteRecyclerItem> findMatches(String query, HashSet<String> excluded) {
			ArrayList<AutoCompleteRecyclerItem> source;
			synchronized (lock) {
				//Try to search on a smaller result set for performance gained
				if (excluded != null || lastQuery == null || !query.startsWith(lastQuery)) {
					source = new ArrayList<AutoCompleteRecyclerItem>(fullSuggestions);
				} else {
					source = new ArrayList<AutoCompleteRecyclerItem>(suggestions);
				}
			}
			// If the query equals the one shown and there are no exclusions, the copied list is
			// returned unchanged.
			if (excluded != null || lastQuery == null || !query.equals(lastQuery)) {
				int sourceSize = source.size();
				ArrayList<AutoCompleteRecyclerItem> matches = new ArrayList<AutoCompleteRecyclerItem>();
				String[] queryItems = query.split(" ");
				int queryLength = queryItems.length;
				boolean found;
				boolean lastWordWrong;

				for (int i = 0; i < sourceSize; i++) {
					AutoCompleteRecyclerItem model = source.get(i);
					if (excluded != null && excluded.contains(model.getSuggestion().getkId())) {
						continue;
					}
					String string = model.getSuggestion().getKeyword().toLowerCase();
					// A keyword matches if it starts with the whole query. For a two-word keyword,
					// the swapped words must start with it instead. Otherwise every query word but
					// the last must equal a distinct keyword word, and the last may also be a
					// prefix of a leftover word: "dress re" matches "red summer dress".
					if (string.startsWith(query)) {
						matches.add(model);
						continue;
					}
					String[] stringItems = string.split(" ");
					//Otherwise match the query words against the keyword's words in any order
					if (stringItems.length != 2) {
						found = true;
						HashSet<String> remainingWords = new HashSet<String>(Arrays.asList(stringItems));
						lastWordWrong = false;
						for (int j = 0; j < queryLength; j++) {
							//If we don't find the word, it is auto fail.
							if (!remainingWords.contains(queryItems[j])) {
								//Check if we failed on the last word, otherwise nope.
								if (j >= queryLength - 1) {
									lastWordWrong = true;
								} else {
									found = false;
									break;
								}
							} else {
								remainingWords.remove(queryItems[j]);
							}
						}

						//Did we fail at the last word?
						//Then lets check if it is a starts-with match
						if (found && lastWordWrong) {
							found = false;
							for (String part : remainingWords) {
								if (part.startsWith(queryItems[queryLength - 1])) {
									found = true;
									break;
								}
							}
						}
						if (found) {
							matches.add(model);
						}

						//If we just have two words, consider the reverse.
						//E.g. "Rebel Black" would match "Black Rebel" even though order is different.
					} else {
						if ((stringItems[1] + " " + stringItems[0]).startsWith(query)) {
							matches.add(model);
						}
					}
				}
				source = matches;
			}
			return source;
		}

		@Override
		protected void publishResults(CharSequence prefix, Filter.FilterResults results) {
			synchronized (lock) {
				// A count of 0 still switches to suggestion mode with an empty list, leaving the
				// "Search for" row as the only row.
				if (results.count > 0) {
					suggestions = (ArrayList<AutoCompleteRecyclerItem>) results.values;
				} else {
					suggestions = new ArrayList<AutoCompleteRecyclerItem>();
				}
				if (results.count < 0) {
					mode = Type.CATEGORY;
				} else {
					mode = Type.SUGGESTION;
				}
				notifyDataSetChanged();
				// Set after the new list is in place, so the next findMatches narrows from exactly
				// this list.
				lastQuery = pendingQuery;
			}
		}
	}
}
