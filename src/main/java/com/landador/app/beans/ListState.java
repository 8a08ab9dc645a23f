/*
 * Bundles an index, a top value, a count and a type String, all set at construction; there is no
 * no-argument form.
 */
package com.landador.app.beans;

public class ListState {

    public int index;
    public int top;
    public int count;

    public String type;

    /**
     * Stores the four values without checks, so negative index, top or count values are kept as
     * given.
     */
    public ListState(int index, int top, int count, String type) {
        this.index = index;
        this.top = top;
        this.count = count;
        this.type = type;
    }


    public int getCount() {
        return count;
    }

    public int getIndex() {
        return index;
    }

    public int getTop() {
        return top;
    }

    public String getType() {
        return type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setType(String type) {
        this.type = type;
    }
}
