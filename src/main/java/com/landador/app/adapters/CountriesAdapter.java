/*
 * Lists countries with flag text, name and phone code, and reports the tapped country's phone code
 * and flag to the CountryCallBack given at construction. Views are recycled through a holder kept
 * in the view's tag.
 */
package com.landador.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landador.app.R;
import com.landador.app.beans.Country;

import java.util.List;

public class CountriesAdapter extends BaseAdapter {
    public Context context;

    public interface CountryCallBack {
        /**
         * Receives the phone code and the flag string of the tapped country.
         */
        void getCountryCode(String phoneCode, String flagResId);
    }

    public List<Country> countries;
    public CountryCallBack callback;

    public CountriesAdapter(Context context, List<Country> countries, CountryCallBack callback) {
        this.context = context;
        this.countries = countries;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Country getItem(int i) {
        return countries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so rows are identified only by position.
        return 0;
    }

    public static class CountryViewHolder {
        public TextView flag;
        public TextView countryName;
        public TextView countryId;

        public CountryViewHolder(View view) {
            flag = view.findViewById(R.id.flag);
            countryName = view.findViewById(R.id.country_name);
            countryId = view.findViewById(R.id.country_id);
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CountryViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.country_item, null);
            holder = new CountryViewHolder(view);
            view.setTag(holder);
        } else
            holder = (CountryViewHolder) view.getTag();

        final Country country = countries.get(i);

        holder.countryName.setText(country.getName());
        // The flag value is a String shown as text, not loaded as an image resource.
        holder.flag.setText(country.getFlagResID());
        // Wraps the phone code in parentheses, so 33 gives "(33)".
        holder.countryId.setText(new StringBuilder("(").append(country.getPhoneCode()).append(")").toString());

        // Replaced on each bind; the inner class captures the final country, so a recycled row
        // reports the country it now shows.
        view.findViewById(R.id.country_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.getCountryCode(country.getPhoneCode(), country.getFlagResID());
            }
        });

        return view;
    }
}
