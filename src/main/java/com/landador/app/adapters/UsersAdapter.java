/*
 * Backs a checkbox list of users whose selection lives in a shared id list, not in the rows. The
 * constructor, checkNewUsers and notifyDataSetChanged keep that list in step with select-all mode
 * as pages arrive. getView binds each row from the list and toggles it on tap, and
 * updateSelectionViews then restyles the two select and deselect labels. getCheckedValue and
 * getCheckedName read the result.
 */
package com.landador.app.adapters;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.beans.User;
import com.landador.app.utils.Utils;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends to invite to an event, each row with a checkbox. Tapping a row checks or unchecks it.
 * The checked ids are kept in the list given as alreadyChecked, so a rebuilt adapter that gets the
 * same list keeps them.
 */
public class UsersAdapter extends BaseAdapter {

    /**
     * Used as the inflater context and for loading the fonts.
     */
    public MainActivity activity;
    /**
     * Shared with the caller; pages appended to it appear after notifyDataSetChanged.
     */
    public List<User> users;
    /**
     * Read by every checkNewUsers call. A tap that unchecks a row does not clear it, so later
     * pages are still checked automatically.
     */
    public boolean selectAll;
    public TextView selectAllView;
    public TextView deselectAllView;
    /**
     * The same list object the caller passed, so every toggle here also changes the caller's list.
     */
    public List<String> checkedIds;
    /**
     * Number of users already handled by the select-all mode. Users appended by a later page come
     * after it.
     */
    public int seenCount;

    /**
     * selectAll checks every user, deselectAll unchecks every id; otherwise the ids in
     * alreadyChecked (for example the guests already invited) start checked.
     */
    public UsersAdapter(MainActivity activity, List<User> users, boolean selectAll, boolean deselectAll,
                        TextView selectAllView, TextView deselectAllView, List<String> alreadyChecked) {
        this.activity = activity;
        this.users = users;
        this.selectAll = selectAll;
        this.selectAllView = selectAllView;
        this.deselectAllView = deselectAllView;
        this.checkedIds = alreadyChecked;
        if (deselectAll) {
            // Clears the caller's list in place. This runs before checkNewUsers, so selectAll and
            // deselectAll together still end with every loaded user checked.
            checkedIds.clear();
        }
        checkNewUsers();
    }

    /**
     * In select-all mode, checks the users not handled yet.
     */
    public final void checkNewUsers() {
        if (selectAll) {
            // Starts at seenCount. With 20 users seen and 20 more appended, only indices 20 to 39
            // are checked, so users unchecked by hand on the first page stay unchecked.
            for (int i = seenCount; i < users.size(); i++) {
                String id = users.get(i).getId();
                // The contains check keeps ids unique, so a later List.remove takes out the only
                // copy.
                if (!checkedIds.contains(id)) checkedIds.add(id);
            }
        }
        // Set even when selectAll is false, so turning selectAll on afterwards affects only users
        // added after this point.
        seenCount = users.size();
    }

    /**
     * Called after a later page was appended to users. In select-all mode the new rows start
     * checked too.
     */
    @Override
    public void notifyDataSetChanged() {
        // Runs before super, so the rows redrawn by the notification already see the new checks.
        checkNewUsers();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0. BaseAdapter's hasStableIds defaults to false, so the list does
        // not rely on these ids.
        return 0;
    }

    /**
     * Every checked id, including ids given in alreadyChecked whose user is not loaded yet.
     */
    public ArrayList<String> getCheckedValue() {
        // A new ArrayList, so callers can change the result without touching the selection.
        return new ArrayList<>(checkedIds);
    }

    /**
     * Names of the loaded users that are checked, in list order.
     */
    public ArrayList<String> getCheckedName() {
        ArrayList<String> names = new ArrayList<>();
        for (User user : users) {
            // Checked ids whose user is not in users are skipped, so this list can be shorter than
            // getCheckedValue.
            if (checkedIds.contains(user.getId())) names.add(user.getUsername());
        }
        return names;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        final UserHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // With a null parent, the row root's layout params are not resolved against the list.
            itemView = inflater.inflate(R.layout.user_item, null);
            holder = new UserHolder(itemView);
            itemView.setTag(holder);
        } else {
            // A recycled row reuses the holder stored by setTag above, which avoids repeating the
            // findViewById lookups.
            holder = (UserHolder) itemView.getTag();
        }
        final User user = users.get(position);
        holder.name.setText(user.getUsername());
        // The checkbox state comes from checkedIds on every bind, never from the recycled view.
        holder.checkBox.setChecked(checkedIds.contains(user.getId()));
        // A recycled row may show the letter of a failed avatar; the picture is shown again first.
        holder.picture.setVisibility(View.VISIBLE);
        holder.letter.setVisibility(View.GONE);
        final Image image = user.getImage();
        final UserHolder holderRef = holder;
        GlideApp.with(holder.picture.getContext()).load(image.getUrl())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .apply(RequestOptions.circleCropTransform())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Initials take the avatar's place, the metadata name first.
                        holderRef.picture.setVisibility(View.INVISIBLE);
                        holderRef.letter.setVisibility(View.VISIBLE);
                        Metadata metadata = image.getMetadata();
                        if (metadata != null) {
                            holderRef.letter.setText(metadata.getName());
                        } else {
                            holderRef.letter.setText(Utils.firstCharOfWords(user.getUsername()));
                        }
                        // Returning false lets Glide still run its own failure handling on the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide go on and set the drawable on the ImageView.
                        return false;
                    }
                })
                .into(holder.picture);
        // The listener is reset on every bind, so a recycled row toggles the user it shows.
        itemView.setOnClickListener(v -> {
            // The id is read at tap time from the user bound to this row.
            String id = user.getId();
            if (checkedIds.contains(id)) {
                checkedIds.remove(id);
                holderRef.checkBox.setChecked(false);
            } else {
                checkedIds.add(id);
                holderRef.checkBox.setChecked(true);
            }
            // Recounts all loaded users on every tap, so the label styles match the list after
            // each toggle.
            updateSelectionViews();
        });
        return itemView;
    }

    /**
     * After a single toggle, "select all" is bold only when every loaded user is checked and
     * "deselect all" only when none is.
     */
    public final void updateSelectionViews() {
        // With 3 loaded users, 3 checked makes "select all" bold, 0 checked makes "deselect all"
        // bold, and 1 or 2 leaves both regular. With no users loaded, 0 equals the size 0 and both
        // turn bold. Checked ids of users not yet loaded are not counted.
        int checkedCount = 0;
        for (User user : users) {
            if (checkedIds.contains(user.getId())) checkedCount++;
        }
        // Both fonts are resolved on every call, that is, on every tap.
        Typeface boldText = ResourcesCompat.getFont(activity, R.font.sf_ui_display_semibold);
        Typeface regularText = ResourcesCompat.getFont(activity, R.font.sf_ui_display_medium);
        selectAllView.setTypeface(checkedCount == users.size() ? boldText : regularText);
        deselectAllView.setTypeface(checkedCount == 0 ? boldText : regularText);
    }

    /**
     * Caches the four child views of one user_item row, so rebinding skips the lookups.
     */
    public static class UserHolder {
        public ImageView picture;
        public TextView name, letter;
        public CheckBox checkBox;

        public UserHolder(View view) {
            this.name = view.findViewById(R.id.user_name);
            this.letter = view.findViewById(R.id.user_letter);
            this.picture = view.findViewById(R.id.user_picture);
            this.checkBox = view.findViewById(R.id.user_checkbox);
        }
    }
}
