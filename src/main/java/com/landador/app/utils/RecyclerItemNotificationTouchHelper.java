/*
 * ItemTouchHelper calls onSwiped once a row has been swiped away, and this callback forwards the
 * event with the row's adapter position. The allowed directions are whatever the constructor
 * receives.
 */
package com.landador.app.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe callback of the place notifications list. Rows are not dragged; a swipe is handed to the
 * listener with the row's adapter position.
 */
public class RecyclerItemNotificationTouchHelper extends ItemTouchHelper.SimpleCallback {

    public RecyclerItemTouchHelperListener listener;

    public RecyclerItemNotificationTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning false means a drag, if dragDirs enables one, never moves a row.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position can be RecyclerView.NO_POSITION (-1) while the adapter has pending changes,
        // so the listener must check it before indexing.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
