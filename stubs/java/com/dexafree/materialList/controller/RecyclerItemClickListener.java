// Stand-in for MaterialList's RecyclerItemClickListener: gives each row of a MaterialListView click and long-click listeners that report the card's row and position.
package com.dexafree.materialList.controller;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dexafree.materialList.model.CardItemView;

public class RecyclerItemClickListener implements RecyclerView.OnChildAttachStateChangeListener {
    private final RecyclerView recyclerView;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(CardItemView view, int position);

        void onItemLongClick(CardItemView view, int position);
    }

    public RecyclerItemClickListener(RecyclerView recyclerView, OnItemClickListener listener) {
        this.recyclerView = recyclerView;
        this.listener = listener;
    }

    /**
     * Each attached row gets its own click and long-click listeners in this stub, unlike
     * MaterialList, whose RecyclerItemClickListener is a RecyclerView.OnItemTouchListener reading
     * touch gestures.
     */
    @Override
    public void onChildViewAttachedToWindow(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick((CardItemView) view, recyclerView.getChildAdapterPosition(view));
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onItemLongClick((CardItemView) view, recyclerView.getChildAdapterPosition(view));
                return true;
            }
        });
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }
}
