/*
 * Splits a contacts response into three sections: app users, phone numbers not on the app, and
 * friends. Numbers not on the app are named from the device contact list through getContactName.
 * Each section's list is deduplicated and sorted by name, ignoring case, before the sections are
 * returned in a fixed order.
 */
package com.landador.app.deserializer;

import android.content.Context;
import android.text.TextUtils;

import com.landador.app.beans.Contact;
import com.landador.app.beans.Section;
import com.landador.app.beans.UserContact;
import com.landador.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDeserializer {

    /**
     * Scans listContacts in order and returns the name of the first contact whose number, after
     * Utils.setCountryCode with googleIDC, equals phoneNumber ignoring case. Null entries and
     * entries with an empty number are skipped. A null or empty list, or no match, falls back to
     * returning phoneNumber itself, so a number is shown when no contact matches.
     */
    public final String getContactName(final String phoneNumber,

                                        List<Contact> listContacts, String googleIDC) {


        if (listContacts != null && !listContacts.isEmpty()) {
            for (int i = 0; i < listContacts.size(); i++) {
                if (listContacts.get(i) != null) {
                    if (!TextUtils.isEmpty(listContacts.get(i).getNumber())) {
                        String contactNumber = Utils.setCountryCode(listContacts.get(i).getNumber(),
                                googleIDC);
                        if (contactNumber.equalsIgnoreCase(phoneNumber)) {
                            return listContacts.get(i).getName();
                        }
                    }
                }
            }
        }

        String contactName;

        if (TextUtils.isEmpty(contactName = "")) {
            contactName = phoneNumber;
        }

        return contactName;
    }

    /**
     * Reads the "appUsers", "notAppUsers" and "friends" arrays from object. If any of them is
     * missing or not an array, the exception is handed to Utils.handleError and an empty list
     * comes back, because sections are added only at the end. On success the result always has
     * three sections: app users, then non-users, then friends.
     */
    public List<Section> getContactFromDATA(Context context, JSONObject object,
                                            List<Contact> listContact, String countryCode) {
        List<Section> listSection = new ArrayList<>();
        List<UserContact> listAppUsers = new ArrayList<>();
        List<UserContact> listNotAppUsers = new ArrayList<>();
        List<UserContact> contactsFriends = new ArrayList<>();
        Section sectionFriendContacts = new Section();
        Section sectionNoAppUsers = new Section();
        Section sectionAppUsers = new Section();
        JSONArray noApplicationUsers;
        JSONArray applicationUsers;
        JSONArray friendsUsers;
        try {
            int i = 0;
            applicationUsers = object.getJSONArray("appUsers");
            noApplicationUsers = object.getJSONArray("notAppUsers");
            friendsUsers = object.getJSONArray("friends");
            while (i < applicationUsers.length()) {
                // Keys missing from a user object leave the matching UserContact fields unset,
                // except the name, which the sort and the search read: it is then empty.
                JSONObject userObject = applicationUsers.getJSONObject(i);
                UserContact userContact = new UserContact();
                if (userObject.has("id")) {
                    userContact.setId(userObject.getString("id"));
                }
                if (userObject.has("avatarUrl")) {
                    userContact.setAvatarUrl(userObject.getString("avatarUrl"));
                }
                if (userObject.has("username")) {
                    userContact.setName(userObject.getString("username"));
                } else {
                    userContact.setName("");
                }
                listAppUsers.add(userContact);
                i++;
            }
            List<String> stringList = new ArrayList<>();
            if (noApplicationUsers != null) {
                // A failure in one element stops the copy but keeps the numbers read so far; the
                // method then goes on with them.
                try {
                    for (int j = 0; j < noApplicationUsers.length(); j++) {
                        stringList.add(noApplicationUsers.getString(j));
                    }
                } catch (JSONException ex) {
                    Utils.handleError(context, ex);
                }
            }

            // Passing the numbers through a HashSet drops repeated numbers but loses their order.
            // For example, ["111", "111", "222"] gives two contacts, and the name sort below
            // restores a stable order.
            HashSet<String> uniqueNumbers = new HashSet<>();
            uniqueNumbers.addAll(stringList);
            stringList.clear();
            stringList.addAll(uniqueNumbers);
            for (int g = 0; g < stringList.size(); g++) {
                String number = stringList.get(g);
                String name = getContactName(number, listContact, countryCode);
                UserContact usercontact = new UserContact();
                usercontact.setName(name);
                usercontact.setPhone(number);
                listNotAppUsers.add(usercontact);
            }

            for (int k = 0; k < friendsUsers.length(); k++) {
                // The element's toString becomes the name, so a non-string element is used as its
                // JSON text.
                String name = friendsUsers.get(k).toString();

                UserContact usercontact = new UserContact();
                usercontact.setName(name);
                contactsFriends.add(usercontact);
            }


            if (!listAppUsers.isEmpty()) {
                // The LinkedHashSet keeps the first of each group that UserContact's equals treats
                // as the same, in the order seen, before the sort.
                Set<UserContact> listSet = new LinkedHashSet<>(listAppUsers);
                listAppUsers.clear();
                listAppUsers.addAll(listSet);
                // The comparator calls getName on both users, which is why app users without a
                // username get an empty name above.
                Collections.sort(listAppUsers, (usera, userb) -> usera.getName().compareToIgnoreCase(userb.getName()));
            }
            if (!listNotAppUsers.isEmpty()) {
                Set<UserContact> listSet = new LinkedHashSet<>(listNotAppUsers);
                listNotAppUsers.clear();
                listNotAppUsers.addAll(listSet);
                Collections.sort(listNotAppUsers, (usera, userb) -> usera.getName().compareToIgnoreCase(userb.getName()));
            }
            if (!contactsFriends.isEmpty()) {
                Set<UserContact> listSet = new LinkedHashSet<>(contactsFriends);
                contactsFriends.clear();
                contactsFriends.addAll(listSet);
                Collections.sort(contactsFriends, (usera, userb) -> usera.getName().compareToIgnoreCase(userb.getName()));
            }


            sectionAppUsers.setContacts(listAppUsers);
            sectionNoAppUsers.setContacts(listNotAppUsers);
            sectionFriendContacts.setContacts(contactsFriends);
            // Callers rely on this order: app users, non-app users, friends.
            listSection.add(sectionAppUsers);
            listSection.add(sectionNoAppUsers);
            listSection.add(sectionFriendContacts);
        } catch (JSONException e) {

            Utils.handleError(context, e);

        }

        return listSection;
    }



}
