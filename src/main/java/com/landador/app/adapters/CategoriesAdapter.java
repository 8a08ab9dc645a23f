/*
 * Lists categories with a name, icon and check box, and toggles a category's selected flag when
 * its row is tapped. A tap also rewrites checkedStates so only the tapped position is marked, and
 * that array drives every check box on the next bind after notifyDataSetChanged. filterCheckedIds
 * is rebuilt on each tap and exposed through getFilterCheckedId.
 */
package com.landador.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Category;
import com.landador.app.utils.Utils;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class CategoriesAdapter extends BaseAdapter {

    public MainActivity activity;
    public List<Category> categories;
    /**
     * Holds one flag per position and is sized once from the list in the constructor, so the list
     * must not grow beyond that size while this adapter binds it.
     */
    public boolean[] checkedStates;
    /**
     * Null until the first tap; each tap replaces it with a new list.
     */
    public List<Integer> filterCheckedIds;
    public Realm realm;

    public List<Integer> getFilterCheckedId() {
        return filterCheckedIds;
    }

    public CategoriesAdapter(MainActivity activity, List<Category> categories) {
        this.activity = activity;
        this.categories = categories;
        checkedStates = new boolean[categories.size()];
        // The default Realm instance, used only to wrap each toggle in a transaction.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public static class CategoryViewHolder {
        public ImageView image;
        public TextView title;
        public RelativeLayout container;
        public CheckBox checkBox;

        public CategoryViewHolder(View view) {
            checkBox = view.findViewById(R.id.checkedCategory);
            title = view.findViewById(R.id.titleCategory);
            container = view.findViewById(R.id.container_category);
            image = view.findViewById(R.id.imageCategory);
        }
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        CategoryViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.category_item, null);
            holder = new CategoryViewHolder(view);
            view.setTag(holder);
        } else
            holder = (CategoryViewHolder) view.getTag();

        Category category = categories.get(i);
        holder.title.setText(category.getName());

        // A keyed tag holding the row view, stored beside the plain tag that holds the position.
        holder.checkBox.setTag(R.integer.btnplusview, view);
        holder.checkBox.setTag(i);

        holder.container.setOnClickListener(v -> {
            CategoryViewHolder vh;
            realm.beginTransaction();
            vh = holder;
            // Read at click time, so it is the position last bound to this recycled row.
            Integer tag = (Integer) vh.checkBox.getTag();
            // A fresh list on each tap, so afterwards it holds the one id just selected, or is
            // empty after a deselect.
            filterCheckedIds = new ArrayList<>();
            if (categories.get(tag).isSelected()) {
                vh.checkBox.setChecked(false);
                categories.get(tag).setSelected(false);
                filterCheckedIds.remove(Integer.valueOf(categories.get(tag).getId()));
            } else {
                vh.checkBox.setChecked(true);
                categories.get(tag).setSelected(true);
                filterCheckedIds.add(categories.get(tag).getId());
            }

            // Marks only position i, whether the tap selected or deselected it; for example,
            // tapping row 2 of 4 gives false, false, true, false.
            for (int index = 0; index < checkedStates.length; index++) {
                if (index == i)
                    checkedStates[index] = true;
                else
                    checkedStates[index] = false;
            }
            // The transaction begun above is cancelled, not committed.
            realm.cancelTransaction();
            notifyDataSetChanged();
        });
        // Set from checkedStates, which overrides the setChecked made in the click handler once
        // the list is redrawn.
        holder.checkBox.setChecked(checkedStates[i]);
        GlideApp.with(activity).load(Utils.getImageOfCategory(activity, category.getId())).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.image);

        return view;
    }
}
