/*
 * Built from XML through its two-argument constructor, which runs init to create one ListView
 * filling the frame; setAdapter and getListView both reach that same instance. init is final, so
 * no subclass override runs during construction, and listView is set before the constructor
 * returns.
 */
package com.landador.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Container of a ListView that shows a SectionAdapter. The ListView is kept even after a caller
 * moves it to another parent, so setAdapter still reaches it.
 */
public class HeaderListView extends FrameLayout {

    public ListView listView;

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        listView = new ListView(context);
        listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(listView);
    }

    public void setAdapter(SectionAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public ListView getListView() {
        return listView;
    }
}
