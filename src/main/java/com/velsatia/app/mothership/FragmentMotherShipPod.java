package com.velsatia.app.mothership;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.adapters.SuggestionTileAdapter;
import com.velsatia.app.fragments.FragmentBase;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.parsers.SuggestionTileParser;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.Utils;

import java.util.ArrayList;

/**
 * Base of the body fragments shown in ActivityMotherShip. Product, category and store clicks and
 * suggestion tile clicks open their pages in the mothership, and the resumed pod receives the
 * search drawer's events.
 */
public class FragmentMotherShipPod extends FragmentBase implements ProductListingRecyclerAdapter.OnProductClickedListener,
        SuggestionTileAdapter.SuggestionTileClickListener, DrawerLayout.DrawerListener {

    /**
     * Null while the fragment is not attached.
     */
    public ActivityMotherShip getActivityMotherShip() {
        return (ActivityMotherShip) getActivity();
    }

    public int getLogSrc() {
        return 0;
    }

    protected String getSearchText() {
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity keeps a single drawer listener, so the pod resumed last receives the events.
        getActivityMotherShip().setDrawerListener(this);
    }

    /**
     * Products open their detail page, categories and stores a listing of type 3 or 4. The view
     * holder is not used and may be null.
     */
    @Override
    public void onProductClicked(int position, ProductDetailModel product, ProductListingRecyclerAdapter.ClickType clickType,
                                 RecyclerView.ViewHolder viewHolder) {
        if (product == null || getActivityMotherShip() == null)
            return;
        switch (clickType) {
            case CLICK_TYPE_PRODUCT:
                getActivityMotherShip().showProductDetail(product.getProductName(), "", product.getProductId(), 6, 0, product, getLogSrc(), null);
                break;
            case CLICK_TYPE_CATEGORY:
                getActivityMotherShip().openListing(product.getCategoryName(), null, product.getCategoryId(), null, 3, 7, getLogSrc(), false, -1.0F, null, false);
                break;
            case CLICK_TYPE_STORE:
                getActivityMotherShip().openListing(product.getStoreName(), null, product.getStoreId(), null, 4, 7, getLogSrc(), false, -1.0F, null, false);
                try {
                    GACustomVariables cVar = new GACustomVariables();
                    Utils.fillAnalyticsVariables(cVar, "");
                    cVar.setmStrPId(product.getProductId());
                    cVar.addPinfoTriple(product.getProductId(), product.getCategoryName(), product.getStoreName());
                    GATracker.sendBrowseFunnel("STORE_CLICKED", "", 1L, cVar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A "shop" tile opens a shop listing, a "cat" tile a category listing and any other tile a
     * search, each with the tile's metadata as the query.
     */
    @Override
    public void onSuggestionTileClicked(int suggestionIndex, ArrayList<SuggestionTileParser> suggestions) {
        if (suggestions.size() <= suggestionIndex || getActivityMotherShip() == null)
            return;
        SuggestionTileParser suggestion = suggestions.get(suggestionIndex);
        try {
            GACustomVariables analyticsVariables = new GACustomVariables();
            Utils.fillAnalyticsVariables(analyticsVariables, "");
            analyticsVariables.addPinfo("clicked_tile=" + suggestion.getTitle());
            analyticsVariables.addPinfo("search_query=" + getSearchText());
            analyticsVariables.addPinfo("clicked/total=" + (suggestionIndex + 1) + "/" + suggestions.size());
            analyticsVariables.addPinfo("cs=" + false);
            GATracker.sendBrowseFunnel("SUGGESTION_TILE_CLICKED", "", 1, analyticsVariables);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int dataType;
        switch (suggestion.getType()) {
            case "shop":
                dataType = 4; break;
            case "cat":
                dataType = 3; break;
            default:
                dataType = 2; break;
        }
        getActivityMotherShip().openListing(suggestion.getTitle(), null, null, suggestion.getMeta(), dataType, 7, getLogSrc(), false, -1.0F, null, false);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
