/*
 * Holds three separate int counters for invite, friend and other notifications; nothing here sums
 * them or keeps them non-negative.
 */
package com.landador.app.beans;

public class NotificationCount {

    public int inviteNotificationsCount;
    public int friendNotificationsCount;
    public int otherNotificationsCount;

    /**
     * All three counters start at 0.
     */
    public NotificationCount() {
    }

    public int getFriendNotificationsCount() {
        return friendNotificationsCount;
    }

    public int getInviteNotificationsCount() {
        return inviteNotificationsCount;
    }

    public int getOtherNotificationsCount() {
        return otherNotificationsCount;
    }

    public void setFriendNotificationsCount(int friendNotificationsCount) {
        this.friendNotificationsCount = friendNotificationsCount;
    }

    public void setInviteNotificationsCount(int inviteNotificationsCount) {
        this.inviteNotificationsCount = inviteNotificationsCount;
    }

    public void setOtherNotificationsCount(int otherNotificationsCount) {
        this.otherNotificationsCount = otherNotificationsCount;
    }

    /**
     * The argument order is invite, friend, other, which differs from the order of the getters and
     * setters, so calls must match positions. For example, new NotificationCount(2, 5, 0) gives 2
     * invite, 5 friend and 0 other notifications.
     */
    public NotificationCount(int inviteNotificationsCount, int friendNotificationsCount, int otherNotificationsCount) {
        this.inviteNotificationsCount = inviteNotificationsCount;
        this.friendNotificationsCount = friendNotificationsCount;
        this.otherNotificationsCount = otherNotificationsCount;
    }
}
