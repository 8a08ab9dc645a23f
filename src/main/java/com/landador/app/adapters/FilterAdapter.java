/*
 * Lists categories with a checkbox each and keeps the checked state in the default Realm rather
 * than in the list items. getView looks up the stored Category with the same id and shows its
 * name, its checked state and a category image loaded with Glide. Tapping a row counts the checked
 * categories inside a Realm write transaction, then toggles the stored flag and the checkbox. An
 * alert dialog refuses the tap instead when three categories are already checked.
 */
package com.landador.app.adapters;

import android.app.AlertDialog;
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

import java.util.List;

public class FilterAdapter extends BaseAdapter {

    /**
     * Number of categories checked in Realm, recomputed on each tap before the limit test.
     */
    public int checkedCount;
    public List<Category> categories;
    public MainActivity activity;
    /**
     * Default Realm opened in the constructor and used for every row lookup and every tap.
     */
    public Realm realm;

    public FilterAdapter(MainActivity activity, List<Category> categories) {
        this.categories = categories;
        this.activity = activity;
        checkedCount = 0;
        realm = Realm.getDefaultInstance();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        final CategoryHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            itemView = inflater.inflate(R.layout.category_item, null);
            holder = new CategoryHolder(itemView);
            itemView.setTag(holder);
        } else {
            holder = (CategoryHolder) itemView.getTag();
        }
        Category category = categories.get(position);
        // The row shows the Realm object matched by id rather than the list item, so the checked
        // flag reflects what is stored. A stored category with this id must exist, since its name
        // is read straight away.
        final Category dbCategory = realm.where(Category.class).equalTo("id", category.getId()).findFirst();
        final CheckBox box = itemView.findViewById(R.id.checkedCategory);
        holder.title.setText(dbCategory.getName());
        // The checkbox is set both ways, so a recycled row does not keep an earlier state.
        if (dbCategory.isChecked()) {
            box.setChecked(true);
        } else {
            box.setChecked(false);
        }
        itemView.setOnClickListener(v -> {
            // The count and the change run inside one write transaction, which Realm requires
            // before setChecked can change a managed object.
            realm.beginTransaction();
            checkedCount = realm.where(Category.class).equalTo("isChecked", true).findAll().size();
            if (!dbCategory.isChecked()) {
                // With three already checked, tapping a fourth only shows the alert and changes
                // nothing; with two checked, the tapped one becomes the third.
                if (checkedCount == 3) {
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    TextView t = inflater.inflate(R.layout.titlebar, null).findViewById(R.id.title_alert);
                    // The title view is detached from its inflated parent before it becomes the
                    // dialog's custom title, because a view can have only one parent.
                    if (t.getParent() != null)
                        ((ViewGroup) t.getParent()).removeView(t);
                    t.setText(R.string.title_ops);
                    AlertDialog.Builder alertadd = new AlertDialog.Builder(activity);
                    alertadd.setCustomTitle(t).setMessage(R.string.limit_filter).setCancelable(false)
                            .setNeutralButton("Ok", (dialog, which) -> dialog.dismiss()).show();
                } else {
                    dbCategory.setChecked(true);
                    box.setChecked(true);
                }
            } else {
                // Unchecking has no limit and always clears both the stored flag and the checkbox.
                dbCategory.setChecked(false);
                box.setChecked(false);
                if (checkedCount < 0) {
                    checkedCount = 0;
                }
            }
            // The commit runs after both branches, including the refused one, so each tap closes
            // its transaction.
            realm.commitTransaction();
        });
        // The image is resolved from the category id through Utils and cached on disk
        // automatically.
        GlideApp.with(this.activity).load(Utils.getImageOfCategory(this.activity, dbCategory.getId()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.image);
        return itemView;
    }

    /**
     * Caches the title and image views of a category row, found once at inflation.
     */
    public static class CategoryHolder {
        public TextView title;
        public ImageView image;


        public CategoryHolder(View view) {
            this.title = view.findViewById(R.id.titleCategory);
            RelativeLayout container_category = view.findViewById(R.id.container_category);
            this.image = view.findViewById(R.id.imageCategory);
        }
    }

}
