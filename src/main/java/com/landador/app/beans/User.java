/*
 * Models a user stored in Realm that also serves as a ProfileEntity. Besides identity and contact
 * strings, it keeps four separate notification counts and three flags: isSelected, updated and
 * isPhoneValid. All state sits in public fields that the getters and setters read and write
 * directly, so a change made through either route is seen by the other.
 */
package com.landador.app.beans;

import com.landador.app.fragments.profile.ProfileEntity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class User extends RealmObject implements ProfileEntity {
    /**
     * Realm allows one stored user per id.
     */
    @PrimaryKey
    public String id;

    public String username;
    public String email;
    public String phone;
    public String avatarUrl;
    public String createdAt;
    public String updatedAt;
    public String status;

    public Image image;

    /**
     * Each count is a plain int with no bounds check, so the setters accept any value, including
     * negative ones.
     */
    public int otherNotificationsCount;
    public int friendNotificationsCount;
    public int inviteNotificationsCount;
    public int noteNotificationsCount;

    /**
     * These flags start as false and change only through their setters; this class derives none of
     * them from other fields.
     */
    public boolean isSelected;
    public boolean updated;
    public boolean isPhoneValid;

    public User() {
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getEmail() {
        return email;
    }

    public int getFriendNotificationsCount() {
        return friendNotificationsCount;
    }

    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public int getInviteNotificationsCount() {
        return inviteNotificationsCount;
    }

    public int getNoteNotificationsCount() {
        return noteNotificationsCount;
    }

    public int getOtherNotificationsCount() {
        return otherNotificationsCount;
    }

    public String getPhone() {
        return phone;
    }

    public String getStatus() {
        return status;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getUsername() {
        return username;
    }

    // The server sends only picture URLs: no picture file on the device (ProfileEntity).
    public String getLocalImagePath() {
        // Always null, whatever avatarUrl or image hold.
        return null;
    }

    /**
     * isSelected() and isPhoneValid() share their names with fields, which Java allows because
     * fields and methods have separate namespaces.
     */
    public boolean isSelected() {
        return isSelected;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFriendNotificationsCount(int friendNotificationsCount) {
        this.friendNotificationsCount = friendNotificationsCount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setInviteNotificationsCount(int inviteNotificationsCount) {
        this.inviteNotificationsCount = inviteNotificationsCount;
    }

    public void setNoteNotificationsCount(int noteNotificationsCount) {
        this.noteNotificationsCount = noteNotificationsCount;
    }

    public void setOtherNotificationsCount(int otherNotificationsCount) {
        this.otherNotificationsCount = otherNotificationsCount;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isPhoneValid() {
        return isPhoneValid;
    }

    public void setPhoneValid(boolean phoneValid) {
        isPhoneValid = phoneValid;
    }

    /**
     * Sets id, username, phone and the four counts in the order other, friend, invite, note. All
     * four counts are ints, so swapping them still compiles. Email, avatarUrl, the timestamps,
     * status and image stay null, and the three flags stay false.
     */
    public User(String id, String username, String phone, int otherNotificationsCount, int friendNotificationsCount, int inviteNotificationsCount, int noteNotificationsCount) {
        this.id = id;
        this.username = username;
        this.phone = phone;
        this.otherNotificationsCount = otherNotificationsCount;
        this.friendNotificationsCount = friendNotificationsCount;
        this.inviteNotificationsCount = inviteNotificationsCount;
        this.noteNotificationsCount = noteNotificationsCount;
    }
}
