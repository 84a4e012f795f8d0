/*
 * Stand-in for the CWAC MergeAdapter library, which no registry serves: a small working
 * replacement, written for this project, with the members AdvancedMenu calls.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its pieces one after another: the rows of each added adapter, through that adapter, and
 * each added view as it is. Changes of the adapters it holds are passed on to its own observers.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> pieces = new ArrayList<>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        pieces.add(new SingleViewAdapter(view));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getCount();
        }
        return count;
    }

    /**
     * The piece that shows the given row; local[0] is set to the row's position within it.
     */
    private ListAdapter pieceAt(int position, int[] local) {
        for (ListAdapter piece : pieces) {
            if (position < piece.getCount()) {
                local[0] = position;
                return piece;
            }
            position -= piece.getCount();
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        ListAdapter piece = pieceAt(position, local);
        return piece == null ? null : piece.getItem(local[0]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        ListAdapter piece = pieceAt(position, local);
        return piece == null ? null : piece.getView(local[0], convertView, parent);
    }

    /**
     * Each piece gets its own view types, so a row view is only handed back to the piece that
     * made it.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] local = new int[1];
        ListAdapter piece = pieceAt(position, local);
        if (piece == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int type = piece.getItemViewType(local[0]);
        int typeOffset = 0;
        for (ListAdapter before : pieces.subList(0, pieces.indexOf(piece))) {
            typeOffset += before.getViewTypeCount();
        }
        return type < 0 ? type : typeOffset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        ListAdapter piece = pieceAt(position, local);
        return piece != null && piece.isEnabled(local[0]);
    }

    /**
     * One added view: a single row that is not tapped and holds no item.
     */
    private static class SingleViewAdapter extends BaseAdapter {
        private final View view;

        SingleViewAdapter(View view) {
            this.view = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
