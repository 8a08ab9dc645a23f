/*
 * Bean for one contacts row whose equality covers all four fields: two rows match only when id,
 * name, avatarUrl and phone all match, with null matching null. hashCode mixes exactly the same
 * fields, so it stays consistent with equals in hash sets and maps.
 */
package com.landador.app.beans;

import java.util.Objects;

/**
 * A row of the contacts screen: an app user (id, name, avatar), a contact not using the app
 * (name, phone) or a friend (name). Rows with the same values are equal, so a LinkedHashSet keeps
 * the first of them.
 */
public class UserContact {

    public String id;
    public String name;
    public String avatarUrl;
    public String phone;

    public UserContact() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getPhone() {
        return phone;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also answers false for null, and it lets a subclass instance compare equal.
        if (!(o instanceof UserContact)) return false;
        UserContact that = (UserContact) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(avatarUrl, that.avatarUrl) && Objects.equals(phone, that.phone);
    }

    @Override
    public int hashCode() {
        // Changing a field after the row is in a hash set changes this value and strands the row
        // there.
        return Objects.hash(id, name, avatarUrl, phone);
    }
}
