/*
 * Plain data holder describing a user's profile fields and notification counters. It has no logic
 * beyond getters and setters, so every value is whatever the caller or a mapper assigned. The
 * primitive int fields default to zero when unset, while the String, Boolean and Image fields stay
 * null. Code that reads isPhoneValid or updated must allow for null, since they are Boolean
 * objects rather than boolean.
 */
package com.landador.app.beans;

public class WifiRequest {

    public String id;
    public String email;
    public String facebookId;
    public String username;
    public String connectPlace;
    /**
     * Held as an int, so an unset location reads as 0 and cannot be told apart from a real 0.
     */
    public int location;
    public String deviceRegistrationToken;
    public String createdAt;
    public String updatedAt;
    /**
     * Boolean wrapper, so this can be null as well as true or false; unboxing a null here throws.
     */
    public Boolean isPhoneValid;
    /**
     * Stored as an int, not a date string like createdAt and updatedAt.
     */
    public int birthday;
    public String phone;
    public String avatarUrl;
    /**
     * The four notification counters are independent ints with no total kept here, and each starts
     * at 0.
     */
    public int noteNotificationsCount;
    public int inviteNotificationsCount;
    public int friendNotificationsCount;
    public int otherNotificationsCount;
    public Image image;
    /**
     * Boolean wrapper like isPhoneValid, so it is null until set.
     */
    public Boolean updated;


    /**
     * Leaves every reference field null and every int field zero.
     */
    public WifiRequest() {

    }

    /**
     * The name argument goes into username and mail into email; all other fields keep their
     * defaults.
     */
    public WifiRequest(String id, String facebookId, String name, String mail) {
        this.id = id;
        this.facebookId = facebookId;
        this.username = name;
        this.email = mail;
    }


    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getBirthday() {
        return birthday;
    }

    public String getConnectPlace() {
        return connectPlace;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDeviceRegistrationToken() {
        return deviceRegistrationToken;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public int getFriendNotificationsCount() {
        return this.friendNotificationsCount;
    }

    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public int getInviteNotificationsCount() {
        return this.inviteNotificationsCount;
    }

    public int getLocation() {
        return location;
    }

    public int getNoteNotificationsCount() {
        return this.noteNotificationsCount;
    }

    public int getOtherNotificationsCount() {
        return otherNotificationsCount;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Named without the "is" prefix, so it returns isPhoneValid as is, including null.
     */
    public Boolean getPhoneValid() {
        return isPhoneValid;
    }

    public Boolean getUpdated() {
        return updated;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getUsername() {
        return username;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setBirthday(int birthday) {
        this.birthday = birthday;
    }

    public void setConnectPlace(String connectPlace) {
        this.connectPlace = connectPlace;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDeviceRegistrationToken(String deviceRegistrationToken) {
        this.deviceRegistrationToken = deviceRegistrationToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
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

    public void setLocation(int location) {
        this.location = location;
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

    /**
     * Assigns the isPhoneValid field.
     */
    public void setPhoneValid(Boolean phoneValid) {
        isPhoneValid = phoneValid;
    }

    public void setUpdated(Boolean updated) {
        this.updated = updated;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
