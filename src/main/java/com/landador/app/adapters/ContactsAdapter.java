/*
 * Builds a sectioned contact list from Section objects, with each row showing a name and a
 * circular avatar, or initials when no avatar loads. Section and row counts come straight from the
 * sections list, and every row and header view is inflated anew instead of reused. Tapping add
 * calls FriendsRepository and, on success, logs an analytics event and refreshes the
 * FriendsPageFragment if it is present. Tapping invite opens an SMS app.
 */
package com.landador.app.adapters;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Section;
import com.landador.app.beans.UserContact;
import com.landador.app.fragments.friends.FriendsPageFragment;
import com.landador.app.repositories.friends.FriendsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.SectionAdapter;
import com.landador.app.utils.Utils;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import timber.log.Timber;

/**
 * Sectioned contact list. Section 0 offers "add" for users, section 1 offers "invite" by SMS, and
 * section 2 rows get no button.
 */
public class ContactsAdapter extends SectionAdapter {

    /**
     * Used as the inflater context, to start the SMS activity and to find FriendsPageFragment.
     */
    public MainActivity activity;
    public List<Section> sections;
    public FriendsRepository repository;

    public ContactsAdapter(MainActivity activity, List<Section> sections) {
        this.activity = activity;
        this.sections = sections;
        repository = new FriendsRepository(activity);
    }

    @Override
    public int numberOfSections() {
        // Each entry in sections yields one header plus its rows.
        return sections.size();
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public int numberOfRows(int section) {
        // Negative sections are counted as section 0, so -1 reads section 0's contacts; indexes
        // past the list end still throw.
        if (section < 1) section = 0;
        return sections.get(section).getContacts().size();
    }

    @Override
    public UserContact getRowItem(int section, int row) {
        // There is no clamping here, unlike numberOfRows, so section must be a valid index.
        return sections.get(section).getContacts().get(row);
    }


    /**
     * Adds a friend on the server; errors are only logged and no row is changed here.
     */
    public final void addFriend(String id) {
        repository.add(id, new DataObjectListener() {
            @Override
            public void onResponse(Object response) {
                String message = (String) response;
                // Logged with an empty Bundle, so the event carries no parameters.
                FirebaseAppAnalytics.logEvent(activity, "friend_addition", new Bundle());
                Timber.d(message);

                // Looked up by its tag string, so the fragment must have been added with the tag
                // "FriendsPageFragment" to be refreshed; when it is absent nothing is refreshed.
                FriendsPageFragment friendsPageFragment =
                        (FriendsPageFragment) activity.getSupportFragmentManager().findFragmentByTag("FriendsPageFragment");
                if (friendsPageFragment != null)
                    ((Application) activity.getApplication()).refreshFragment(activity, friendsPageFragment);
            }

            @Override
            public void onError(String error) {
                Timber.e(error);
            }
        });
    }

    @Override
    public View getRowView(int section, int row, View view, ViewGroup viewGroup) {
        // A new view is inflated on every call and the passed-in view is ignored, hence the
        // suppressed lint warning.
        @SuppressLint("ViewHolder")
        View views = LayoutInflater.from(activity).inflate(R.layout.item_contact, null);
        UserContact contact = getRowItem(section, row);
        ImageView contactPic = views.findViewById(R.id.contact_pic);
        TextView contactName = views.findViewById(R.id.contact_name);
        TextView contactLetter = views.findViewById(R.id.contact_letter);
        TextView contactButton = views.findViewById(R.id.contact_button);

        contactName.setText(contact.getName());
       
        // circleCropTransform crops the avatar to a circle before it is shown.
        GlideApp.with(activity).load(contact.getAvatarUrl())
                .apply(RequestOptions.circleCropTransform())
                .listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // INVISIBLE keeps the picture's space in the layout while the initials show in its
                // place.
                contactPic.setVisibility(View.INVISIBLE);
                contactLetter.setVisibility(View.VISIBLE);
                contactLetter.setText(Utils.firstCharOfWords(contact.getName()));
                // Returning false lets Glide continue its normal failure handling.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Hides the initials so only the loaded picture shows.
                contactLetter.setVisibility(View.INVISIBLE);
                contactPic.setVisibility(View.VISIBLE);
                return false;
            }
        }).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(contactPic);

        // Rows in sections other than 0 and 1 keep the layout's hidden button.
        if (section < 2) contactButton.setVisibility(View.VISIBLE);
        if (section == 0) {
            contactButton.setText(R.string.add);
            // The listener captures this row's contact, so each button adds the user it was bound
            // to.
            contactButton.setOnClickListener(v -> addFriend(contact.getId()));
        } else if (section == 1) {
            contactButton.setText(R.string.invite);
            contactButton.setOnClickListener(v -> {
                String number = contact.getPhone();
                // The smsto: URI addresses the contact's number, and "sms_body" prefills the text.
                // Without an app that handles ACTION_SENDTO (e.g. a tablet), an error is shown.
                Uri uri = Uri.parse("smsto:" + number);
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                // The prefilled text comes from the sms_body string resource.
                smsIntent.putExtra("sms_body", activity.getString(R.string.sms_body));
                try {
                    activity.startActivity(smsIntent);
                } catch (ActivityNotFoundException ex) {
                    Timber.e(ex);
                    ErrorMessage.display(activity);
                }
            });
        }

        return views;
    }

    @Override
    public View getSectionHeaderView(int section, View view, ViewGroup viewGroup) {
        @SuppressLint("ViewHolder")
        View headerView = LayoutInflater.from(activity).inflate(R.layout.title_contact, null);
        TextView title = headerView.findViewById(R.id.contact_title);
        switch (section) {
            case 0:
                title.setText(R.string.friend_user_contact_section);
                break;

            case 1:
                title.setText(R.string.friend_contact_section);
                break;

            case 2:
                title.setText(R.string.users_not_in_contacts);
                break;
            // Sections past 2 keep the layout's default title and log an info line.
            default:
                Timber.i("getSectionHeaderView default");
                break;
        }

        return headerView;
    }
}
