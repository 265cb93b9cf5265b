/*
 * Shows a row of four sort/filter tabs (new, popular, on sale, price) and keeps one Filter value
 * as the state behind them. Taps on the tab containers go through onClick, which picks the next
 * filter and passes it to setCurrentFilter. setCurrentFilter stores the value, tells the
 * registered FilterChangeListener, then redraws through updateSelection. Three tabs switch between
 * their own filter and FILTER_NONE. The price tab cycles through ascending, descending and none.
 * The view starts at FILTER_NONE with nothing selected.
 */
package com.velsatia.app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velsatia.app.R;
import com.velsatia.app.utilities.HomerLogger;

public class FilterHeaderView extends LinearLayout implements View.OnClickListener {

    /**
     * FILTER_NONE means no tab is selected. The two price values share one tab and differ only in
     * the arrow icon that updateSelection shows.
     */
    public enum Filter {
        FILTER_NEW, FILTER_POPULAR, FILTER_ON_SALE, FILTER_PRICE_ASC, FILTER_PRICE_DESC, FILTER_NONE
    }

    // filter change listener
    private FilterChangeListener filterChangeListener = null;

    // constructors
    public FilterHeaderView(Context context) {
        // Field initializers run after super() and before initView, so initView already sees
        // currentFilter as FILTER_NONE and the listener as null. This holds even though those
        // fields are declared further down.
        super(context);
        initView(context);
    }

    public FilterHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FilterHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FilterHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    // internal state
    private Filter currentFilter = Filter.FILTER_NONE;

    // ui elements
    private View newTab;
    private View popularTab;
    private View onSaleTab;
    private View priceTab;
    /**
     * The containers are the click targets. The tab views inside them only carry the selected
     * state. priceOrderIcon shows the price sort direction.
     */
    private View newContainer;
    private View popularContainer;
    private View onSaleContainer;
    private View priceContainer;

    private ImageView priceOrderIcon;

    private void initView(Context context) {
        // Inflating with this as the root adds the layout's children directly to this
        // LinearLayout. findViews must run next because setClickListeners and updateSelection
        // dereference the fields it fills.
        LayoutInflater.from(context).inflate(R.layout.layout_filter_header, this);
        findViews();
        setClickListeners();
        updateSelection();
    }

    private void findViews() {
        this.newTab         = findViewById(R.id.filter_new);
        this.popularTab     = findViewById(R.id.filter_popular);
        this.onSaleTab      = findViewById(R.id.filter_on_sale);
        this.priceTab       = findViewById(R.id.filter_price);
        this.priceOrderIcon = (ImageView) findViewById(R.id.filter_price_order);
        this.newContainer = findViewById(R.id.filter_new_container);
        this.popularContainer = findViewById(R.id.filter_popular_container);
        this.onSaleContainer = findViewById(R.id.filter_on_sale_container);
        this.priceContainer = findViewById(R.id.filter_price_container);
    }

    private void setClickListeners() {
        this.newContainer.setOnClickListener(this);
        this.popularContainer.setOnClickListener(this);
        this.onSaleContainer.setOnClickListener(this);
        this.priceContainer.setOnClickListener(this);
    }

    public void setCurrentFilter(Filter curentFilter) {
        // Setting the value that is already current does nothing, so the listener is not called
        // for repeats. A null argument that differs from the current filter throws a
        // NullPointerException at name(). The initial FILTER_NONE is applied by initView without
        // notifying anyone.
        if (this.currentFilter != curentFilter) {
            // update the data
            HomerLogger.log(curentFilter.name() + "clicked");
            // The field is updated before the listener runs, so a listener that calls
            // getCurrentFilter sees the new value. The tabs are redrawn only after the listener
            // returns.
            this.currentFilter = curentFilter;

            // call the listener
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChanged(curentFilter);
            }

            // update the views
            updateSelection();
        }
    }

    public void setFilterChangeListener(FilterChangeListener listener) {
        this.filterChangeListener = listener;
    }

    /**
     * Returns the last value accepted by setCurrentFilter, or FILTER_NONE if none was set.
     */
    public Filter getCurrentFilter() {
        return currentFilter;
    }

    /**
     * Each case sets the selected flag on every tab, so exactly one tab, or none for FILTER_NONE,
     * stays selected whatever the previous state was. The price arrow is hidden in every non-price
     * case.
     */
    private void updateSelection() {
        switch (currentFilter) {
            case FILTER_NEW:
                newTab.setSelected(true);
                popularTab.setSelected(false);
                onSaleTab.setSelected(false);
                priceTab.setSelected(false);
                priceOrderIcon.setVisibility(View.GONE);
                break;
            case FILTER_POPULAR:
                newTab.setSelected(false);
                popularTab.setSelected(true);
                onSaleTab.setSelected(false);
                priceTab.setSelected(false);
                priceOrderIcon.setVisibility(View.GONE);
                break;
            case FILTER_ON_SALE:
                newTab.setSelected(false);
                popularTab.setSelected(false);
                onSaleTab.setSelected(true);
                priceTab.setSelected(false);
                priceOrderIcon.setVisibility(View.GONE);
                break;
            // Both price filters select the same price tab. Only the drawable on priceOrderIcon
            // tells ascending (up) from descending (down).
            case FILTER_PRICE_ASC:
                newTab.setSelected(false);
                popularTab.setSelected(false);
                onSaleTab.setSelected(false);
                priceTab.setSelected(true);
                priceOrderIcon.setImageResource(R.drawable.up);
                priceOrderIcon.setVisibility(View.VISIBLE);
                break;
            case FILTER_PRICE_DESC:
                newTab.setSelected(false);
                popularTab.setSelected(false);
                onSaleTab.setSelected(false);
                priceTab.setSelected(true);
                priceOrderIcon.setImageResource(R.drawable.down);
                priceOrderIcon.setVisibility(View.VISIBLE);
                break;
            case FILTER_NONE:
                newTab.setSelected(false);
                popularTab.setSelected(false);
                onSaleTab.setSelected(false);
                priceTab.setSelected(false);
                priceOrderIcon.setVisibility(View.GONE);
                break;
        }
    }

    /************************************************************************/
    /* On Click Listener
    /************************************************************************/
    @Override
    public void onClick(View v) {
        // Tapping the tab that is already active clears it to FILTER_NONE. Tapping any other tab
        // replaces the current filter. For example, from FILTER_NEW a tap on popular gives
        // FILTER_POPULAR.
        switch (v.getId()) {
            case R.id.filter_new_container:
                if (currentFilter == Filter.FILTER_NEW)
                    setCurrentFilter(Filter.FILTER_NONE);
                else
                    setCurrentFilter(Filter.FILTER_NEW);
                break;
            case R.id.filter_popular_container:
                if (currentFilter == Filter.FILTER_POPULAR)
                    setCurrentFilter(Filter.FILTER_NONE);
                else
                    setCurrentFilter(Filter.FILTER_POPULAR);
                break;
            case R.id.filter_on_sale_container:
                if (currentFilter == Filter.FILTER_ON_SALE)
                    setCurrentFilter(Filter.FILTER_NONE);
                else
                    setCurrentFilter(Filter.FILTER_ON_SALE);
                break;
            // The price tab cycles ASC to DESC to NONE. From any non-price filter it starts at
            // ASC, so three taps from FILTER_NEW give ASC, DESC, then NONE.
            case R.id.filter_price_container:
                if (currentFilter == Filter.FILTER_PRICE_ASC) {
                    setCurrentFilter(Filter.FILTER_PRICE_DESC);
                } else if (currentFilter == Filter.FILTER_PRICE_DESC) {
                    setCurrentFilter(Filter.FILTER_NONE);
                } else {
                    setCurrentFilter(Filter.FILTER_PRICE_ASC);
                }
                break;
        }
    }

    /************************************************************************/
    /* Listener
    /************************************************************************/
    public interface FilterChangeListener {
        /**
         * Called from setCurrentFilter only when the filter actually changes, with the new value.
         */
        void onFilterChanged(Filter filter);
    }
}
