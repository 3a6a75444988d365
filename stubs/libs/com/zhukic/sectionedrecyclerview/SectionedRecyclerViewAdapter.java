// Stand-in for SectionedRecyclerView's adapter (com.zhukic.sectionedrecyclerview, not served
// here): a RecyclerView adapter over a flat item list that puts a subheader before the first item
// and between every two items where onPlaceSubheaderBetweenItems says so. The sections are worked
// out again on notifyDataChanged(); until its first call the adapter is empty.
package com.zhukic.sectionedrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedRecyclerViewAdapter<SH extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /** Adapter position of each subheader; section i starts at item sectionStarts.get(i). */
    private final List<Integer> headerPositions = new ArrayList<>();
    private final List<Integer> sectionStarts = new ArrayList<>();
    private int itemSize = 0;

    /** True when a subheader goes between the item at position and the one after it. */
    public abstract boolean onPlaceSubheaderBetweenItems(int position);

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract SH onCreateSubheaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(VH holder, int itemPosition);

    /** nextItemPosition is the position of the first item below the subheader. */
    public abstract void onBindSubheaderViewHolder(SH holder, int nextItemPosition);

    public abstract int getItemSize();

    public void notifyDataChanged() {
        computeSections();
        notifyDataSetChanged();
    }

    /**
     * Call after the item at itemPosition was removed from the list. Its row goes away with an
     * animation; when the removal also changes the subheaders, everything is redrawn.
     */
    public void notifyItemRemovedAtPosition(int itemPosition) {
        int sectionsBefore = sectionStarts.size();
        int adapterPosition = itemPosition;
        for (int start : sectionStarts) {
            if (start <= itemPosition) adapterPosition++;
        }
        computeSections();
        if (sectionStarts.size() == sectionsBefore) {
            notifyItemRemoved(adapterPosition);
        } else {
            notifyDataSetChanged();
        }
    }

    private void computeSections() {
        headerPositions.clear();
        sectionStarts.clear();
        itemSize = getItemSize();
        for (int item = 0; item < itemSize; item++) {
            if (item == 0 || onPlaceSubheaderBetweenItems(item - 1)) {
                headerPositions.add(item + sectionStarts.size());
                sectionStarts.add(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemSize + sectionStarts.size();
    }

    @Override
    public int getItemViewType(int position) {
        return headerPositions.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_HEADER ? onCreateSubheaderViewHolder(parent, viewType) : onCreateItemViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int section = sectionIndex(position);
        if (headerPositions.get(section) == position) {
            onBindSubheaderViewHolder((SH) holder, sectionStarts.get(section));
        } else {
            onBindItemViewHolder((VH) holder, getItemPositionForViewHolder(position));
        }
    }

    /** The item list position shown at an adapter position that holds an item. */
    private int getItemPositionForViewHolder(int position) {
        int section = sectionIndex(position);
        return sectionStarts.get(section) + (position - headerPositions.get(section) - 1);
    }

    /** The section whose subheader is at or before the adapter position. */
    private int sectionIndex(int position) {
        int section = 0;
        while (section + 1 < headerPositions.size() && headerPositions.get(section + 1) <= position) {
            section++;
        }
        return section;
    }
}
