/*
 * Carries two int counters, one for campaigns and one for notifications; the no-argument form
 * starts both at zero.
 */
package com.landador.app.beans;

public class BottomBar {

    public int campaignsCount;
    public int notificationsCount;

    /**
     * Stores the counts as given, with no check that they are non-negative.
     */
    public BottomBar(int campaignsCount, int notificationsCount) {
        this.campaignsCount = campaignsCount;
        this.notificationsCount = notificationsCount;
    }

    public BottomBar() {

    }

    public int getCampaignsCount() {
        return campaignsCount;
    }

    public int getNotificationsCount() {
        return notificationsCount;
    }

    public void setCampaignsCount(int campaignsCount) {
        this.campaignsCount = campaignsCount;
    }

    public void setNotificationsCount(int notificationsCount) {
        this.notificationsCount = notificationsCount;
    }
}
