/*
 * Called with the page number to load when a list is scrolled near its end.
 */
package com.landador.app.utils.pagination;

public interface PaginationListener {
    public void onScrollBottom(int nextPageNumber);
}
