/*
 * Subclasses answer per section. Every ListView call (count, item, view type, view) is turned into
 * a section and row by scanning the sections from the first, so each lookup takes time linear in
 * the number of sections.
 */
package com.landador.app.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a sectioned list. Subclasses describe sections and rows; this class flattens them for
 * a ListView, each section being its header (when it has one) followed by its rows.
 */
public abstract class SectionAdapter extends BaseAdapter {

    public static final int VIEW_TYPE_HEADER = 0;
    /**
     * These two constants are the view types, and they must stay within 0 to getViewTypeCount() -
     * 1.
     */
    public static final int VIEW_TYPE_ROW = 1;

    public abstract int numberOfSections();

    public abstract boolean hasSectionHeaderView(int section);

    public abstract int numberOfRows(int section);

    public abstract Object getRowItem(int section, int row);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        // With section 0 having a header and 2 rows and section 1 having no header and 3 rows, the
        // count is 1 + 2 + 3 = 6.
        int count = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            if (hasSectionHeaderView(section)) count++;
            count += numberOfRows(section);
        }
        return count;
    }

    /**
     * Returns {section, row} for a list position, with row -1 for a section header.
     */
    public int[] sectionAndRow(int position) {
        int start = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            if (hasSectionHeaderView(section)) {
                if (position == start) return new int[]{section, -1};
                start++;
            }
            int rows = numberOfRows(section);
            // Tracing position 3 with those sections: the header takes position 0 and start
            // becomes 1; 3 is not below 1 + 2, so start becomes 3. Section 1 has no header, and 3
            // is below 3 + 3, giving {1, 0}.
            if (position < start + rows) return new int[]{section, position - start};
            start += rows;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }

    @Override
    public Object getItem(int position) {
        int[] sectionAndRow = sectionAndRow(position);
        // A header has no item.
        if (sectionAndRow[1] < 0) return null;
        return getRowItem(sectionAndRow[0], sectionAndRow[1]);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows are added or removed above.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Separate types let the ListView recycle headers and rows apart, so the convertView
        // handed to getSectionHeaderView or getRowView is null or a view of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionAndRow(position)[1] < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] sectionAndRow = sectionAndRow(position);
        if (sectionAndRow[1] < 0) {
            return getSectionHeaderView(sectionAndRow[0], convertView, parent);
        }
        return getRowView(sectionAndRow[0], sectionAndRow[1], convertView, parent);
    }
}
