/*
 * Loads further pages of a ListView as the user scrolls. apply() finds the list and a footer view
 * in the activity and installs a scroll listener. When scrolling stops near the end, the listener
 * shows the footer and then either asks for the next page or removes the footer once the page
 * count from responseMeta is passed. currentPage is advanced inside the listener and carries over
 * between triggers.
 */
package com.landador.app.utils.pagination;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.landador.app.beans.APIResponseMeta;

public class Pagination {
    public int listViewId, footerViewId, currentPage;
    public FragmentActivity activity;
    public PaginationListener listener;
    public APIResponseMeta responseMeta;

    public Pagination(int listViewId,int footerViewId, int currentPage, FragmentActivity activity, APIResponseMeta responseMeta, PaginationListener listener) {
        this.listViewId = listViewId;
        this.footerViewId = footerViewId;
        this.currentPage = currentPage;
        this.activity = activity;
        this.listener = listener;
        this.responseMeta = responseMeta;
    }
    public void apply() {
        if(this.activity != null) {
            ListView listView = this.activity.findViewById(this.listViewId);
            final View footerView = this.activity.findViewById(this.footerViewId);

            if(listView != null) {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Fires within two rows of the end: with 20 adapter items and no headers
                        // or footers, a last visible position of 18 or more qualifies.
                        if ((scrollState == SCROLL_STATE_IDLE) && (listView.getLastVisiblePosition() - listView.getHeaderViewsCount() - listView.getFooterViewsCount()) >= (listView.getAdapter().getCount() - 2)) {
                            if(footerView != null) {
                                footerView.setVisibility(View.VISIBLE);
                            }
                            // currentPage grows on every qualifying stop, including stops past the
                            // page count.
                            if (++currentPage <= responseMeta.getPageCount()) {
                                listener.onScrollBottom(currentPage);
                            }
                            else{
                                listView.removeFooterView(footerView);
                            }
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
                });
            }
        }
    }
}
