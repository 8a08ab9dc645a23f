/*
 * Shows the device's phone contacts that the server matches, grouped into titled sections in a
 * header list. getDataFromServer checks the contacts permission: with it, the device contacts are
 * read on a background task, awaited with get(), and passed to uploadContacts; without it, a
 * dialog offers to request the permission. uploadContacts sends the numbers to FriendsRepository
 * and keeps the returned sections, which getSearchedValue later filters in memory. onCreateView
 * must set countryCode and the views before the first load. It also moves the header list's
 * ListView into a SwipeRefreshLayout so pulling down reloads.
 */
package com.landador.app.fragments.friends;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.ContactsAdapter;
import com.landador.app.beans.Contact;
import com.landador.app.beans.Section;
import com.landador.app.beans.UserContact;
import com.landador.app.repositories.friends.FriendsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.GetContactsFromLocale;
import com.landador.app.utils.HeaderListView;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FriendsContactFragment extends Fragment {

    public View rootView;
    public HeaderListView headerListView;

    public String countryCode;
    /**
     * The last server result, kept so getSearchedValue can filter it without another request; null
     * until the first response arrives.
     */
    public List<Section> sections;
    public ProgressBar progressBar;
    public FriendsRepository repository;
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Callers pass rootView as view, the panel that receives the empty state. The repository gets
     * both the JSON payload and the raw contacts list, including any contacts skipped below.
     */
    public final void uploadContacts(List<Contact> contacts, final View view) {

        JSONArray data = new JSONArray();

        for (int i = 0; i < contacts.size(); i++) {
            // Null contacts and null or empty numbers are skipped. For example, three contacts
            // where one has an empty number give a two-entry array.
            if (contacts.get(i) != null && contacts.get(i).getNumber() != null && !contacts.get(i).getNumber().isEmpty()) {
                String number = contacts.get(i).getNumber();
                // Each number goes through Utils.setCountryCode with the phone code read in
                // onCreateView, so countryCode must be set before this runs.
                data.put(Utils.setCountryCode(number, countryCode));
            }
        }

        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("contacts", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        repository.sendContacts(jsonParams, contacts, countryCode, new DataObjectListener() {
            @Override
            public void onError(String message) {
                // An error hides both the spinner and the list, and shows the standard message
                // inside rootView.
                progressBar.setVisibility(View.GONE);
                Timber.e(message);
                swipeRefreshLayout.setRefreshing(false);
                headerListView.setVisibility(View.GONE);
                UtilsView.handleStandardMessage(rootView, getActivity(), true);
            }

            @Override
            public void onResponse(Object object) {
                // The result is cast unchecked to a list of sections. It replaces sections, so
                // later searches filter this newest result.
                List<Section> contacts = (List)object;

                sections = contacts;

                progressBar.setVisibility(View.GONE);
                if (contacts.isEmpty()) {
                    // getResources and getString need an attached fragment, so the empty state is
                    // skipped when the response arrives after detaching.
                    if (isAdded()) {
                        UtilsView.handleEmptyData(view, getResources().getDrawable(R.drawable.no_friends), getString(R.string.empty_state_friends_title), getString(R.string.empty_state_friends_message), "", false,true);
                    }
                }  else {
                    // The cast requires the host activity to be MainActivity.
                    headerListView.setAdapter(new ContactsAdapter((MainActivity) getActivity(), contacts));
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Dexter asks for READ_CONTACTS. When the permission is granted, the contacts are loaded and
     * uploaded the same way as in getDataFromServer.
     */
    public final void requestContactsPermission() {

        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.READ_CONTACTS)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        AsyncTask<Void, Void, List<Contact>> getContactsFromLocale = new GetContactsFromLocale(getActivity());

                        List<Contact> contacts = null;
                        try {
                            // execute() runs the read on a background thread, but get() blocks the
                            // calling thread until the list is ready.
                            contacts = getContactsFromLocale.execute().get();
                            uploadContacts(contacts, rootView);
                        } catch (ExecutionException | InterruptedException e) {
                            Utils.handleLog(e);
                            // Restores the interrupt flag that get() cleared when it was
                            // interrupted.
                            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // check for permanent denial of permission
                        if (response.isPermanentlyDenied()) {
                            // A plain denial does nothing here; the spinner is already hidden by
                            // getDataFromServer's no-permission branch.
                            UtilsView.showSettingsDialog(getActivity());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Lets the system permission prompt appear without showing a custom
                        // rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }


    /**
     * Shows the spinner first. The success path hides it in the repository callback; every other
     * path hides it here.
     */
    public void getDataFromServer(){
        progressBar.setVisibility(View.VISIBLE);

        if (Utils.checkReadContactsPermission(getActivity())) {
            AsyncTask<Void, Void, List<Contact>> getContactsFromLocale = new GetContactsFromLocale(getActivity());

            List<Contact> contacts = null;
            try {
                contacts = getContactsFromLocale.execute().get();
                uploadContacts(contacts, rootView);
            } catch (ExecutionException exc) {
                Utils.handleLog(exc);
                progressBar.setVisibility(View.GONE);
            } catch (InterruptedException exc) {
                Utils.handleLog(exc);
                // Restores the interrupt flag that get() cleared before the spinner is hidden.
                Thread.currentThread().interrupt();
                progressBar.setVisibility(View.GONE);
            }

        } else {
            progressBar.setVisibility(View.GONE);
            // The dialog item index follows this array: 0 requests the permission and 1 only
            // dismisses the dialog.
            final CharSequence[] options = { getString(R.string.permission_accept), getString(R.string.permission_cancel)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.permission_access_contacts));
            builder.setItems(options, (dialog, item) -> {
                switch (item) {
                    case 0:
                        requestContactsPermission();
                        break;
                    case 1:
                        dialog.dismiss();
                        break;
                }
            });

            builder.show();
        }
    }

    /**
     * Every section is kept, even one left with no matches. For example, filter "an" over section
     * A holding Anna and Bob gives section A with only Anna. If nothing has loaded yet, the list
     * is given an empty adapter.
     */
    public void getSearchedValue(String filter){
        int length = filter.length();
        List<Section> filteredData = new ArrayList<>();

        if (sections != null && !sections.isEmpty()) {
            for (int i = 0; i < sections.size(); i++) {
                Section section = sections.get(i);
                List<UserContact> filteredContacts = new ArrayList<>();
                for (UserContact contact : section.getContacts()) {
                    // Names shorter than the filter are rejected before the case-insensitive
                    // substring test.
                    if (length <= contact.getName().length() &&
                            contact.getName().toLowerCase().contains(filter.toLowerCase())) {
                        filteredContacts.add(contact);
                    }
                }
                filteredData.add(new Section(section.getTitle(), filteredContacts));
            }
        }

        headerListView.setAdapter(new ContactsAdapter((MainActivity) getActivity(), filteredData));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository is created before onCreateView, which starts the first load.
        repository = new FriendsRepository(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contacts_friends, container, false);

        Bundle bundle = BundleParameters.getSceneName("friends_contacts");

        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundle);

        headerListView = rootView.findViewById(R.id.header_list_view);
        progressBar = rootView.findViewById(R.id.progress);
        // Read before getDataFromServer below, because uploadContacts prefixes numbers with it.
        countryCode = Utils.getPhoneCode(getActivity());

        getDataFromServer();
        // swipeRefreshLayout
        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow,
                R.color.android_green,
                R.color.honeycombish_blue,
                R.color.RedLight);

        // A view can have only one parent, so the ListView is removed from the header list before
        // it is added to the swipe layout. That layout then drives pull-to-refresh for it.
        ListView listView = headerListView.getListView();
        headerListView.removeView(listView);
        swipeRefreshLayout.addView(listView);

        RelativeLayout rl = rootView.findViewById(R.id.container_friends);
        rl.addView(swipeRefreshLayout);

        // Retry and pull-to-refresh both rerun the full permission check, read and upload.
        rootView.findViewById(R.id.empty_data_button_retry).setOnClickListener(view -> getDataFromServer());

        swipeRefreshLayout.setOnRefreshListener(this::getDataFromServer);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UtilsView.setupUI(view, getActivity());
    }
}
