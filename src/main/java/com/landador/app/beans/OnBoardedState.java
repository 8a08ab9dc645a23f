/*
 * Pairs a String id with an onboarded flag; the no-argument form leaves id null and the flag
 * false.
 */
package com.landador.app.beans;

public class OnBoardedState {

    public String id;
    public boolean onBoarded;

    public OnBoardedState(String id, boolean onBoarded) {
        this.id = id;
        this.onBoarded = onBoarded;
    }

    public OnBoardedState() {
    }

    public String getId() {
        return id;
    }

    public boolean isOnBoarded() {
        return onBoarded;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOnBoarded(boolean onBoarded) {
        this.onBoarded = onBoarded;
    }
}
