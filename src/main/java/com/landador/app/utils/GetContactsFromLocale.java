/*
 * Background task that reads phone entries from the device contacts and returns, as Contact
 * objects, those with a name and a number of an accepted shape. Numbers have dashes and spaces
 * stripped before the pattern check. The list is then passed through a HashSet, so duplicates
 * collapse by Contact's equals and hashCode and the original order is lost.
 */
package com.landador.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.landador.app.beans.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetContactsFromLocale extends AsyncTask<Void, Void, List<Contact>> {

    public Context context;

    public GetContactsFromLocale(Context context) {
        this.context = context;
    }

    @Override
    public List<Contact> doInBackground(Void... param) {
        List<Contact> contacts = new ArrayList<>();
        List<Contact> contactList = new ArrayList<>();


        Uri addressBookContentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Cursor phones = context.getContentResolver().query(addressBookContentUri, null, null, null, null);

        // an empty cursor has no first row to read
        if (phones != null && phones.moveToFirst()) {

            do {

                int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                // Rows where the cursor has no display name column are skipped.
                if (nameIndex != -1) {
                    String name = phones.getString(nameIndex);
                    String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String cleaned = phone.replace("-", "").replace(" ", "");

                    // Accepts an optional +, three digits in optional parentheses, then three
                    // digits and four to six digits: "(555) 123-4567" cleans to "(555)1234567" and
                    // matches, while "555-1234" cleans to seven digits and fails.
                    Pattern pattern = Pattern.compile("^[+]?[(]?[0-9]{3}[)]?[-\\\\.]?[0-9]{3}[-\\\\.]?[0-9]{4,6}$");
                    Matcher matcher = pattern.matcher(cleaned);
                    Contact contact = null;
                    if (matcher.matches() && name != null && !name.isEmpty() && cleaned != null && !cleaned.isEmpty()) {
                        contact = new Contact(name, cleaned);
                    }

                    contacts.add(contact);
                }

            } while (phones.moveToNext());
        }
        Set<Contact> setContacts = new HashSet<>(contacts);
        contactList.clear();
        contactList.addAll(setContacts);
        return contactList;
    }

    @Override
    public void onPostExecute(List<Contact> contacts) {
        super.onPostExecute(contacts);
    }
}
