/*
 * Supplies rows for an Android list or spinner of countries, showing each entry's name and code
 * from the list given to the constructor; getView reuses recycled rows through a holder stored as
 * the view's tag.
 */
package com.velsatia.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.models.Country;

import java.util.List;

public class CountryListAdapter extends BaseAdapter {

    List<Country> countries;
    LayoutInflater inflater;
    private Context context;

    public CountryListAdapter(Context context, List<Country> objects) {
        this.context = context;

        this.countries = objects;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.countries.size();
    }

    /**
     * Always null here, and getItemId always gives 0, so callers must map a selected position back
     * to their own list.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryRowHolder holder;
        Country country = this.countries.get(position);

        // A new row is inflated from R.layout.row without a parent, so layout parameters on that
        // layout's root are not applied; its two text views are cached in the holder kept as the
        // tag.
        if (convertView == null) {

            holder = new CountryRowHolder();
            convertView = inflater.inflate(R.layout.row, null);

            holder.countryName = (TextView) convertView.findViewById(R.id.countryName);
            holder.countryCode = (TextView) convertView.findViewById(R.id.countryCode);
            convertView.setTag(holder);

        } else {
            holder = (CountryRowHolder) convertView.getTag();
        }
        holder.countryName.setText(country.getName());
        holder.countryCode.setText(country.getCode());

        return convertView;
    }

    /**
     * Caches the row's two text views so rebinding a recycled row skips findViewById.
     */
    static class CountryRowHolder {
        public TextView countryName, countryCode;
    }
}
