/*
 * Shows a search bar that expands into a list of categories and keyword suggestions, and turns a
 * typed query or a tapped row into a call on an OnSearchClickedListener. Suggestions are read from
 * the local keyword store on a background task into a static list shared by every instance. They
 * are then merged with the categories into one adapter that filters on the current text. Focus,
 * text and click callbacks drive expandSearch and collapseSearch, which swap the cancel text and
 * search icon, show or hide the list and tell a visibility listener. Searches and row taps first
 * ask the drawer to close, then run 250 ms later and end with resetSearch.
 */
package com.velsatia.app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.AboutActivity;
import com.velsatia.app.activities.ActivityBrowsable;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteDB;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteDataSyncIntentService;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteModel;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteRecyclerAdapter;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCorrectAsyncTask;
import com.velsatia.app.countersuggest.ActivityCounterSuggest;
import com.velsatia.app.models.CategoryModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.CartHelper;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.InvitationHelper;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.StringUtils;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.api.ApiResponseParser;
import com.velsatia.app.widgets.CustomEditText;
import com.velsatia.app.widgets.TextViewTypeFaced;
import com.velsatia.app.widgets.ViewHolderClickListener;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as text watcher, focus listener, editor-action listener, API response listener
 * and row-click listener, so each callback tells its source apart by comparing the view or
 * response key it receives.
 */
public class FragmentSearchBar extends FragmentBase implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener, ApiHelper.ResponseListener, ViewHolderClickListener {
    /**
     * Host that can close a drawer; searches and row taps ask it to close the END drawer with
     * forceShutDownShadow false before their delayed work runs.
     */
    public interface DrawerHolder {
        public void closeDrawer(int gravity, boolean forceShutDownShadow);
    }

    /**
     * Called with View.VISIBLE from expandSearch and View.GONE from collapseSearch, right after
     * the list's own visibility changes.
     */
    public interface SearchVisibilityChangedListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * When true, losing focus collapses the search; when false the list stays open after focus
     * leaves the box.
     */
    private boolean hideCancelTextOnFocusChanged = true;
    private SearchVisibilityChangedListener visibilityChangedListener;

    public void setSearchVisibilityChangedListener(SearchVisibilityChangedListener visibilityChangedListener) {
        this.visibilityChangedListener = visibilityChangedListener;
    }

    public int getSearchVisibility() {
        // Returns GONE until findViews has bound the list, so callers may ask at any time.
        return categoryList == null ? View.GONE : categoryList.getVisibility();
    }

    public void setmBoolHideCancelTextOnFocusChanged(boolean mBoolHideCancelTextOnFocusChanged) {
        this.hideCancelTextOnFocusChanged = mBoolHideCancelTextOnFocusChanged;
    }


    /**
     * Reads every keyword row off the main thread, sorts it and wraps each row as an adapter item;
     * onPostExecute publishes the result into the static suggestions list.
     */
    public class PopulateSuggestionsTask extends AsyncTask<Void, Integer, List<KeywordAutoCompleteRecyclerAdapter.AutoCompleteRecyclerItem>> {
        final TimeLogger timeLogger = new TimeLogger("FragmentSearchBar::PopulateSuggestionsTask");

        @Override
        protected List<KeywordAutoCompleteRecyclerAdapter.AutoCompleteRecyclerItem> doInBackground(Void... params) {
            timeLogger.logElapsed("Background Start Time");

            // The list returned by getAll is sorted in place below.
            List<KeywordAutoCompleteModel> mSuggestions = KeywordAutoCompleteDB.getAll();

            Collections.sort(mSuggestions, new Comparator<KeywordAutoCompleteModel>() {
                @Override
                public int compare(KeywordAutoCompleteModel lhs, KeywordAutoCompleteModel rhs) {
                    // Rows with fewer spaces, meaning fewer words, come first; for example "sofa"
                    // (0 spaces) sorts before "sofa bed" (1 space) whatever their weights.
                    // Trimming keeps leading or trailing spaces out of the count.
                    int c = StringUtils.countChar(lhs.getKeyword().trim(), ' ') - StringUtils.countChar(rhs.getKeyword().trim(), ' ');
                    // Ties are broken by weight, highest first, since rhs minus lhs is negative
                    // when lhs is heavier: weights 9 and 5 give 5 - 9 = -4, so the 9 comes first.
                    if (c == 0) c = rhs.getWeight() - lhs.getWeight();
                    return c;
                }
            });

            List<KeywordAutoCompleteRecyclerAdapter.AutoCompleteRecyclerItem> items = new ArrayList<>();

            for (KeywordAutoCompleteModel model : mSuggestions) {
                items.add(new KeywordAutoCompleteRecyclerAdapter.AutoCompleteRecyclerItem(model));
            }

            timeLogger.logElapsed("Background End Time");
            return items;
        }

        @Override
        protected void onPostExecute(List<KeywordAutoCompleteRecyclerAdapter.AutoCompleteRecyclerItem> autoCompleteRecyclerItems) {
            timeLogger.logElapsed("PostExecute Start Time");
            super.onPostExecute(autoCompleteRecyclerItems);

            // An empty store with no sync running queues a data load through the application
            // context, which does not depend on this fragment still being attached.
            if (autoCompleteRecyclerItems.size() == 0 && !KeywordAutoCompleteDataSyncIntentService.isRunning()) {
                KeywordAutoCompleteDataSyncIntentService.enqueueLoad(BaseApplication.getInstance());
            }

            suggestions = autoCompleteRecyclerItems;
            // Clearing the task lets getSuggestions start a new load later; refreshSuggestions
            // then calls getSuggestions again, which re-checks the new size against the stored
            // sync count.
            populateSuggestionsTask = null;

            refreshSuggestions();
            timeLogger.logElapsed("PostExecute End Time");
        }
    }

    /**
     * Static, so at most one load runs for all instances at once; non-null means a load is in
     * flight.
     */
    private static PopulateSuggestionsTask populateSuggestionsTask;
    /**
     * Set by requestSuggestionRefresh and cleared only when getSuggestions actually starts a load,
     * so a request made while a load is running survives and triggers the next one.
     */
    private static boolean forceSuggestionRefresh = false;

    public static void requestSuggestionRefresh() {
        forceSuggestionRefresh = true;
    }

    /**
     * Shared cache for all instances; null before the first load finishes and after
     * clearSuggestions.
     */
    private static List<KeywordAutoCompleteRecyclerAdapter.AutoCompleteRecyclerItem> suggestions = null;


    /**
     * Defaults to true and is replaced by the ShowBackButton argument in readArguments.
     */
    private Boolean showBackButton = true;

    /**
     * A no-op default lets every search path call onSearch without a null check until
     * setmSearchClickListener installs a real listener.
     */
    private OnSearchClickedListener searchClickListener = new OnSearchClickedListener() {
        @Override
        public void onSearch(String query, int comeFrom, CategoryModel categoryModel, String searchTerm, boolean searchedCuratedString, float distance) {
        }
    };

    private View searchBarView;

    private RelativeLayout categoryListHolder;

    public void setDrawerHolder(DrawerHolder drawerHolder) {
        this.drawerHolder = drawerHolder;
    }

    private DrawerHolder drawerHolder;

    /**
     * Built lazily and only once, so the performance flag is fixed at creation: it is true only
     * when isMotherShip is set and the stored preference is true.
     */
    public KeywordAutoCompleteRecyclerAdapter getmLacAdapter() {
        if (adapter == null) {
            adapter = new KeywordAutoCompleteRecyclerAdapter(this, this, isMotherShip && CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolShouldShowPerformance", false));
        }
        return adapter;
    }

    private KeywordAutoCompleteRecyclerAdapter adapter;

    private LinearLayout rootLayout;

    private RecyclerView categoryList;
    private CustomEditText searchBox;
    private ImageView searchIcon;
    private TextViewTypeFaced cancelText;

    /**
     * True when the back button comes from this fragment's own layout and so gets its click
     * listener here; false when it was taken from the host activity.
     */
    private boolean isBackButtonInView;

    /**
     * Defaults to true; the mStrKeyBoolIsMotherShip argument may override it in readArguments.
     */
    private boolean isMotherShip = true;

    private ImageView backButton;

    /**
     * When true, collapseSearch leaves the list visible and resetSearch also empties the text.
     */
    private Boolean alwaysShowList = false;

    public void setBoolAlwaysShowList(Boolean alwaysShowList) {
        this.alwaysShowList = alwaysShowList;
    }

    public static void clearSuggestions() {
        // The next getSuggestions call sees null and starts a fresh load.
        FragmentSearchBar.suggestions = null;
    }

    /**
     * Returns the current cache at once, which may be null or stale; any reload is asynchronous
     * and reaches the adapter through PopulateSuggestionsTask.onPostExecute calling
     * refreshSuggestions. For example, a cache of 120 items against a stored sync count of 130
     * starts a load and still returns the 120.
     */
    public List<KeywordAutoCompleteRecyclerAdapter.AutoCompleteRecyclerItem> getSuggestions() {
        // reload when the cached list is missing, out of sync or a refresh was requested
        if (suggestions == null || suggestions.size() != CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteSyncCount", 0) || forceSuggestionRefresh) {
            // Guards against starting a second load while one is already running.
            if (populateSuggestionsTask == null) {
                forceSuggestionRefresh = false;
                // The auto-correct task runs on the thread-pool executor while
                // PopulateSuggestionsTask uses execute(), so the two can run at the same time.
                new KeywordAutoCorrectAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                populateSuggestionsTask = new PopulateSuggestionsTask();
                populateSuggestionsTask.execute();
            }
        }
        return suggestions;
    }

    public Boolean getmBoolShowBackButton() {
        return showBackButton;
    }

    public void setmBoolShowBackButton(Boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    /**
     * Fills the shared AppConstants.categories from SWXmppDB when it is null or empty; a failing
     * read is logged and swallowed, so the shared list is returned as it stands, possibly still
     * null.
     */
    public List<CategoryModel> getArrListCategories() {
        try {
            if (AppConstants.categories == null || AppConstants.categories.size() <= 0) {
                AppConstants.categories = SWXmppDB.getAllCategories();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return AppConstants.categories;
    }

    public void setmSearchClickListener(OnSearchClickedListener mSearchClickListener) {
        this.searchClickListener = mSearchClickListener;
    }

    public static FragmentSearchBar newInstance(Boolean mBoolShowBackButton, Boolean mStrIsMotherShip) {
        // A null mStrIsMotherShip becomes true; mBoolShowBackButton must be non-null, because
        // putBoolean unboxes it.
        mStrIsMotherShip = mStrIsMotherShip == null ? true : mStrIsMotherShip;
        FragmentSearchBar fragment = new FragmentSearchBar();
        Bundle args = new Bundle();
        args.putBoolean("ShowBackButton", mBoolShowBackButton);
        args.putBoolean("mStrKeyBoolIsMotherShip", mStrIsMotherShip);
        fragment.setArguments(args);
        return fragment;
    }

    public CustomEditText getmCetSearchBox() {
        return searchBox;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.layout_frag_search_bar, container, false);
        // Arguments are read before bindView, so showBackButton and isMotherShip hold their final
        // values for the view setup that follows.
        readArguments();
        bindView(view);

        rootView = view;

        return view;
    }

    @Override
    public void notifyUiLoaded(View rootView, LayoutInflater inflater) {
        super.notifyUiLoaded(rootView, inflater);

        if (getArrListCategories().size() <= 0) {
            ApiHelper.fetchCategories(this);
        } else {
            setupRecyclerView();
        }

        if (getmBoolShowBackButton()) {
            showBackButtonView();
        } else {
            hideBackButton();
        }
    }

    /**
     * A missing key keeps the field's default; if there are no arguments at all, the exception is
     * printed and every default stays.
     */
    public void readArguments() {
        try {
            if (getArguments().containsKey("ShowBackButton")) {
                setmBoolShowBackButton(getArguments().getBoolean("ShowBackButton"));
            }

            if (getArguments().containsKey("mStrKeyBoolIsMotherShip")) {
                isMotherShip = getArguments().getBoolean("mStrKeyBoolIsMotherShip");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the adapter contents that onPause emptied.
        refreshSuggestions();
    }

    /**
     * Attaches the adapter only on the first call; later calls just rebuild its contents.
     */
    private void setupRecyclerView() {
        if (categoryList.getAdapter() == null)
            categoryList.setAdapter(getmLacAdapter());

        refreshSuggestions();
    }

    public void setBackIconClose() {
        if (backButton != null) {
            backButton.setImageResource(R.drawable.ico_close);
        }
    }

    @Override
    public void setListeners(View rootView) {
        super.setListeners(rootView);

        searchIcon.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        searchBox.setOnFocusChangeListener(this);
        searchBox.addTextChangedListener(this);
        // Only a back button found in this fragment's layout gets this fragment as its click
        // listener.
        if (isBackButtonInView && backButton != null) {
            backButton.setOnClickListener(this);
        }

        searchBox.setOnEditorActionListener(this);

        // Giving the root layout focus keeps the search box from starting focused, which would
        // fire onFocusChange and expand the list.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
    }

    @Override
    public void findViews(View rootView) {
        categoryList = (RecyclerView) rootView.findViewById(R.id.lfsb_Lv_CategoryList);
        categoryList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        searchBox = (CustomEditText) rootView.findViewById(R.id.editTextSearch);
        searchIcon = (ImageView) rootView.findViewById(R.id.imageViewSearch);
        cancelText = (TextViewTypeFaced) rootView.findViewById(R.id.lsb_tv_cancel);

        // Default is null
        if (getActivity() != null && getActivity() instanceof ActivityCounterSuggest) {
            backButton = (ImageView) getActivity().findViewById(R.id.imageViewBack);
        }

        // Falls back to the fragment's own back button and makes it visible; this relies on
        // onDestroyView having set the field back to null.
        if (backButton == null) {
            backButton = (ImageView) rootView.findViewById(R.id.imageViewBack);
            backButton.setVisibility(View.VISIBLE);
            isBackButtonInView = true;
        } else {
            isBackButtonInView = false;
        }
        rootLayout = (LinearLayout) rootView.findViewById(R.id.lfsb_ll_Root);
        categoryListHolder = (RelativeLayout) rootView.findViewById(R.id.lfsb_rl_CatListHolder);

        //find search bar view
        this.searchBarView = rootView.findViewById(R.id.search_bar);
    }

    /**
     * Returns early when detached; the cancel text replaces the search icon and the list is shown
     * before the listener is told. Any exception is printed and reported to the crash reporter.
     */
    public void expandSearch() {
        try {
            if (getActivity() == null) return;
            cancelText.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
            categoryList.setVisibility(View.VISIBLE);
            if (visibilityChangedListener != null) {
                visibilityChangedListener.onVisibilityChanged(View.VISIBLE);
            }
            categoryListHolder.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public int getSearchBarBottom(){
        // Bottom edge in the parent's coordinates; it is 0 until the view has been laid out.
        return searchBarView.getBottom();
    }

    /**
     * The cancel text and search icon are always swapped back, but the list is hidden and the
     * listener told only when alwaysShowList is false.
     */
    public void collapseSearch() {
        cancelText.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        if (!alwaysShowList) {
            categoryList.setVisibility(View.GONE);
            if (null != visibilityChangedListener)
                visibilityChangedListener.onVisibilityChanged(View.GONE);
            categoryListHolder.setVisibility(View.GONE);
        }
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == searchBox) {
            // On gaining focus the adapter is rebuilt only when its suggestion count differs from
            // the stored sync count or a refresh was requested, and the current text is then
            // applied as a filter.
            if (hasFocus) {
                expandSearch();
                if (getmLacAdapter().getSuggestionsSize() != CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteSyncCount", 0) || forceSuggestionRefresh) {
                    refreshSuggestions();
                    adapter.filterSuggestions(searchBox.getText().toString().trim());
                }
            } else {
                // On losing focus the search collapses only if hideCancelTextOnFocusChanged is
                // set; the newly focused view's class is then logged.
                if (hideCancelTextOnFocusChanged) {
                    collapseSearch();
                }

                View current = getActivity().getCurrentFocus();
                if (current != null) {
                    HomerLogger.log("FOCUS LOST YOO", current.getClass().getName());
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit: the suggestions are rebuilt if they are out of sync, and the list is
        // filtered by the trimmed text.
        if (getmLacAdapter().getSuggestionsSize() != CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteSyncCount", 0) || forceSuggestionRefresh) {
            refreshSuggestions();
        }
        // Text that is empty or only spaces does not expand the search; it does not collapse it
        // either.
        if (!s.toString().trim().equals("")) {
            expandSearch();
        }
        getmLacAdapter().filterSuggestions(s.toString().trim());
    }

    public void setSearchText(String mStr) {
        // Setting text fires afterTextChanged, so the list is filtered and, for non-blank text,
        // expanded.
        if (searchBox != null) {
            searchBox.setText(mStr);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            // Cancel resets the search, back forwards to the host's onBackPressed, and the search
            // icon focuses the box, which also expands through onFocusChange, before expanding it
            // directly.
            if (v == cancelText) {
                resetSearch();
            } else if (v == backButton) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            } else if (v == searchIcon) {
                searchBox.requestFocus();
                expandSearch();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public interface OnSearchClickedListener {
        public void onSearch(String query, int comeFrom, CategoryModel categoryModel, String searchTerm, boolean searchedCuratedString, float distance);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed, returning true even when blank text only shows a
        // toast; any other action returns false so default handling goes on.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!searchBox.getText().toString().trim().equals("")) {
                if (drawerHolder != null)
                    drawerHolder.closeDrawer(Gravity.END, false);
                // Runs 250 ms after the drawer close is requested; the box text and adapter state
                // are read when the runnable runs, not at key press.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GACustomVariables gaCustomVariablePreFilled = getGaCustomVariablePreFilled();

                        gaCustomVariablePreFilled.addPinfo(searchBox.getText().toString().trim());
                        gaCustomVariablePreFilled.addPinfo(adapter.getItemCount() + "");
                        gaCustomVariablePreFilled.addPinfo(adapter.getSuggestionsSize() + "");
                        GATracker.sendSearchFunnel("SEARCHED_PRODUCTS", "", 1L, gaCustomVariablePreFilled);

                        // Counts as a curated search when there are at least two rows and the
                        // first is a SEARCH_PHRASE or SUGGESTION. With a SEARCH_PHRASE first the
                        // term comes from row 1, otherwise from row 0; for example [SEARCH_PHRASE,
                        // SUGGESTION "sofa bed"] yields "sofa bed" with searchedCuratedString
                        // true.
                        if (adapter.getItemCount() >= 2 && (adapter.getItem(0).getType() == KeywordAutoCompleteRecyclerAdapter.Type.SEARCH_PHRASE || adapter.getItem(0).getType() == KeywordAutoCompleteRecyclerAdapter.Type.SUGGESTION)) {
                            String mStrSearchedTerm = adapter.getItem(0).getType() == KeywordAutoCompleteRecyclerAdapter.Type.SEARCH_PHRASE ? adapter.getItem(1).getSuggestion().toString() : adapter.getItem(0).getSuggestion().toString();
                            searchClickListener.onSearch(searchBox.getText().toString().trim(), 2, null, mStrSearchedTerm, true, adapter.getDistance());
                        } else {
                            // Without a curated match the raw query is sent with no search term
                            // and searchedCuratedString false.
                            searchClickListener.onSearch(searchBox.getText().toString().trim(), 2, null, null, false, adapter.getDistance());
                        }
                        resetSearch();
                    }
                }, 250);
            } else {
                Toast.makeText(getActivity(), "Whoops! Please enter text.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }


    /**
     * The text is emptied only when alwaysShowList is set, otherwise it stays in the box.
     * collapseSearch is called directly because the collapse from clearFocus depends on
     * hideCancelTextOnFocusChanged; focus then moves to the search icon.
     */
    public void resetSearch() {
        if (alwaysShowList) {
            searchBox.setText("");
        }
        Utils.hideKeyboard(getActivity());
        searchBox.clearFocus();
        collapseSearch();
        searchIcon.requestFocus();
    }

    @Override
    public void onItemClick(int mIntPos) {
        // Out-of-range positions are ignored, which also covers an empty adapter.
        if (mIntPos < 0 || mIntPos >= adapter.getItemCount()) return;
        final KeywordAutoCompleteRecyclerAdapter.AutoCompleteRecyclerItem item = adapter.getItem(mIntPos);
        //headings are not clickable
        if (item == null || item.getType() == KeywordAutoCompleteRecyclerAdapter.Type.HEADING) {
            return;
        }
        if (drawerHolder != null) {
            drawerHolder.closeDrawer(Gravity.END, false);
        }
        // The item was taken at tap time and is final, so the delayed run acts on that row even if
        // the adapter changes within the 250 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    //handling for the about section
                    if (item.getType() == KeywordAutoCompleteRecyclerAdapter.Type.ABOUT_PAGE) {
                        Context context = getActivity();
                        if (context == null)
                            return;
                        GACustomVariables gaCustomVariables = new GACustomVariables();
                        Utils.fillAnalyticsVariables(gaCustomVariables, null);
                        switch (item.toString().trim()) {
                            case "Invite friends" : {
                                InvitationHelper.shareText((Activity) context);
                                // The inner try keeps an analytics failure from reaching the outer
                                // catch, which would skip resetSearch.
                                try {
                                    GATracker.sendInviteFunnel("SEARCH_INVITE_FRIENDS_CLICKED", "", 1L, gaCustomVariables);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }break;
                            case "About us" : {
                                Intent intent = new Intent(getActivity(), AboutActivity.class);
                                intent.putExtra("url", "http://www.furnishop.example/about_mobileapp");
                                context.startActivity(intent);
                                GATracker.sendBrowseFunnel("SEARCH_PRIVACY_CLICKED", "", 1L, gaCustomVariables);
                            }break;
                            case "Contact us" : {
                                InvitationHelper.dialPhone((Activity) context, null);
                                GATracker.sendBrowseFunnel("SEARCH_CONTACT_US_CLICKED", "", 1L, gaCustomVariables);
                            }break;
                            case "Rate us" : {
                                final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                                // Opens this app's store details page in a new task.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                GATracker.sendBrowseFunnel("SEARCH_RATE_US_CLICKED", "", 1L, gaCustomVariables);
                            }break;
                            case "My Cart" : {
                                // Assumes the host activity is an ActivityBrowsable; a failed cast
                                // is caught by the outer handler.
                                CartHelper.openProductInBrowser(((ActivityBrowsable) getActivity()), null, null);
                                GATracker.sendBrowseFunnel("EARNINGS_SEARCH_SHOW_CART", "", 1L, gaCustomVariables);
                            }break;
                            case "My Picks" : {
                                // Acts only when the host is ActivityMotherShip; otherwise the tap
                                // just resets the search.
                                if (getActivity() instanceof ActivityMotherShip)
                                    ((ActivityMotherShip) getActivity()).onPicksClicked();
                            }break;
                            default: {
                                // Any other label is compared with the stored performance title,
                                // "Shop Performance" when unset; a label that matches nothing does
                                // nothing.
                                if (item.toString().trim().equals(CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrPerformanceTitle", "Shop Performance"))) {
                                    GATracker.sendBrowseFunnel("SEARCH_HARVEST_CLICKED", "", 1L, gaCustomVariables);
                                    // Uses a custom tab with the host's session when available;
                                    // otherwise an ACTION_VIEW intent is pinned to one browser
                                    // package, and if that is not installed the package is cleared
                                    // so any handler can open the URL.
                                    if (((ActivityBrowsable) FragmentSearchBar.this.getActivity()).getCustomTabsAvailable()) {
                                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(((ActivityBrowsable) FragmentSearchBar.this.getActivity()).getChromeCustomTabSession()).build();
                                        customTabsIntent.launchUrl(FragmentSearchBar.this.getActivity(), Uri.parse(ApiHelper.getShopPerformanceURL()));
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.getShopPerformanceURL()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setPackage("com.android.chrome");
                                        try {
                                            FragmentSearchBar.this.startActivity(intent);
                                        } catch (ActivityNotFoundException ex) {
                                            intent.setPackage(null);
                                            FragmentSearchBar.this.startActivity(intent);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    } else if (item.getType() == KeywordAutoCompleteRecyclerAdapter.Type.CATEGORY) {
                        GACustomVariables gaCustomVariablePreFilled = getGaCustomVariablePreFilled();
                        gaCustomVariablePreFilled.addPinfo(searchBox.getText().toString().trim());
                        GATracker.sendSearchFunnel("SEARCHED_CATEGORIES", "", 1L, gaCustomVariablePreFilled);

                        CategoryModel category = item.getCategory();
                        searchClickListener.onSearch(category.getCategoryName(), 3, category, null, false, adapter.getDistance());
                    } else if (item.getType() == KeywordAutoCompleteRecyclerAdapter.Type.SEARCH_PHRASE) {
                        GACustomVariables gaCustomVariablePreFilled = getGaCustomVariablePreFilled();
                        gaCustomVariablePreFilled.addPinfo(item.toString());
                        gaCustomVariablePreFilled.addPinfo(adapter.getItemCount() + "");
                        gaCustomVariablePreFilled.addPinfo(adapter.getSuggestionsSize() + "");
                        GATracker.sendSearchFunnel("SEARCHED_USING_SEARCH_FOR", "", 1L, gaCustomVariablePreFilled);
                        searchClickListener.onSearch(item.getmString(), 2, null, null, false, adapter.getDistance());
                    } else if (item.getType() == KeywordAutoCompleteRecyclerAdapter.Type.FILTER) {
                        GACustomVariables gaCustomVariablePreFilled = getGaCustomVariablePreFilled();
                        gaCustomVariablePreFilled.addPinfo(searchBox.getText().toString().trim());
                        // Only the three listed filter labels start a search; any other label just
                        // resets.
                        switch (item.toString()){
                            case "On Sale" : {
                                GATracker.sendSearchFunnel("SEARCH_ONSALE_CLICKED", "", 1L, gaCustomVariablePreFilled);
                                searchClickListener.onSearch(item.toString(), 15, null, null, false, adapter.getDistance());
                            }break;
                            case "Popular" : {
                                GATracker.sendSearchFunnel("SEARCH_POPULAR_CLICKED", "", 1L, gaCustomVariablePreFilled);
                                searchClickListener.onSearch(item.toString(), 16, null, null, false, adapter.getDistance());
                            }break;
                            case "What's New" : {
                                GATracker.sendSearchFunnel("SEARCH_WHATSNEW_CLICKED", "", 1L, gaCustomVariablePreFilled);
                                searchClickListener.onSearch(item.toString(), 17, null, null, false, adapter.getDistance());
                            }break;
                        }
                    } else {
                        GACustomVariables gaCustomVariablePreFilled = getGaCustomVariablePreFilled();
                        gaCustomVariablePreFilled.addPinfo(searchBox.getText().toString().trim());
                        gaCustomVariablePreFilled.addPinfo(item.toString());
                        gaCustomVariablePreFilled.addPinfo(adapter.getItemCount() + "");
                        gaCustomVariablePreFilled.addPinfo(adapter.getSuggestionsSize() + "");
                        GATracker.sendSearchFunnel("SEARCHED_AUTO_COMPLETE_SUGGESTION", "", 1L, gaCustomVariablePreFilled);
                        searchClickListener.onSearch(item.toString(), 2, null, searchBox.getText().toString().trim(), false, adapter.getDistance());
                    }
                    // Reached after every branch unless an exception occurs or the detached check
                    // returns early; in those cases the search stays expanded.
                    resetSearch();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 250);
    }

    /**
     * Rebuilds in a fixed order: empty the adapter, add categories, add suggestions, then re-apply
     * the current text filter. getSuggestions may hand back null or a stale list and start a load
     * that calls this method again when done. Errors are reported and the adapter may be left
     * part-filled.
     */
    public void refreshSuggestions() {
        try {
            getmLacAdapter().reset();
            getmLacAdapter().addCategories(getArrListCategories());
            getmLacAdapter().addSuggestions(getSuggestions());
            if (searchBox != null) {
                getmLacAdapter().filterSuggestions(searchBox.getText().toString().trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void setVisibility(int visibility) {
        try {
            // Before findViews, rootLayout is null and the exception is only printed.
            rootLayout.setVisibility(visibility);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideBackButton() {
        hideView(backButton);
    }

    public void showBackButtonView() {
        showView(backButton);
    }

    public void hideView(View v) {
        // Null-safe, so hiding or showing the back button before findViews, or after
        // onDestroyView, does nothing.
        if (v != null) {
            try {
                v.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showView(View v) {
        if (v != null) {
            try {
                v.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(Object mObjResponse, int mIntResponseKey, String TAG) {
        // Only response key 0 is handled; its body is converted to JSON and saved, and a
        // conversion error is printed without attaching the list.
        if (mIntResponseKey == 0) {
            try {
                addCategoriesInBackground(ApiHelper.toJsonObject(mObjResponse));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the "categories" array off the main thread. A missing array is printed and nothing is
     * saved, but onPostExecute still attaches the adapter, whose refresh calls
     * getArrListCategories, which re-reads the database while the shared list is null or empty.
     */
    public void addCategoriesInBackground(final JSONObject jsonObject) {
        final TimeLogger timeLogger = new TimeLogger("FragmentSearchBar::addCategoriesToDatabaseInBg");
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                timeLogger.logElapsed("Background Start Time");
                try {
                    ApiResponseParser.saveCategories(jsonObject.getJSONArray("categories"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                timeLogger.logElapsed("Background End Time");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                timeLogger.logElapsed("PostExecute Start Time");
                super.onPostExecute(aVoid);
                // Skips view work when the fragment has detached while the save ran.
                if (getActivity() != null)
                    setupRecyclerView();
                timeLogger.logElapsed("PostExecute End Time");
            }
        }.execute();
    }

    @Override
    public void onError(VolleyError error, int mIntResponseKey) {
    }

    @Override
    public void onPause() {
        // Empties the adapter while paused; onResume refills it through refreshSuggestions.
        adapter.reset();
        super.onPause();
    }

    /**
     * A new object on each call, so the addPinfo values of one event never carry into the next.
     */
    public GACustomVariables getGaCustomVariablePreFilled() {
        GACustomVariables gaCustomVariables = new GACustomVariables();
        Utils.fillAnalyticsVariables(gaCustomVariables, null);
        return gaCustomVariables;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the listener and reference so the next findViews looks the back button up again
        // rather than reusing a view from the destroyed layout.
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        backButton = null;
    }

}
