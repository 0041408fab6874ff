// Stand-in for MaterialList's MaterialListView: a RecyclerView of cards, a dismissible one removed by a swipe through ItemTouchHelper.
package com.dexafree.materialList.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dexafree.materialList.controller.OnDismissCallback;
import com.dexafree.materialList.controller.RecyclerItemClickListener;
import com.dexafree.materialList.model.Card;
import com.dexafree.materialList.model.CardItemView;

import java.util.ArrayList;
import java.util.List;

public class MaterialListView extends RecyclerView {
    private final List<Card> cards = new ArrayList<Card>();
    private final CardAdapter adapter = new CardAdapter();
    private OnDismissCallback onDismissCallback;

    public MaterialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, ViewHolder viewHolder) {
                return cards.get(viewHolder.getAdapterPosition()).isDismissible() ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                Card card = cards.remove(position);
                adapter.notifyItemRemoved(position);
                if (onDismissCallback != null) {
                    onDismissCallback.onDismiss(card, position);
                }
            }
        }).attachToRecyclerView(this);
    }

    public void add(Card card) {
        cards.add(card);
        adapter.notifyItemInserted(cards.size() - 1);
    }

    public void clear() {
        cards.clear();
        adapter.notifyDataSetChanged();
    }

    public void setOnDismissCallback(OnDismissCallback callback) {
        onDismissCallback = callback;
    }

    public void addOnItemTouchListener(RecyclerItemClickListener.OnItemClickListener listener) {
        addOnChildAttachStateChangeListener(new RecyclerItemClickListener(this, listener));
    }

    private class CardAdapter extends Adapter<CardHolder> {
        @Override
        public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CardItemView view = new CardItemView(parent.getContext());
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return new CardHolder(view);
        }

        @Override
        public void onBindViewHolder(CardHolder holder, int position) {
            ((CardItemView) holder.itemView).build(cards.get(position));
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }
    }

    private static class CardHolder extends ViewHolder {
        CardHolder(CardItemView view) {
            super(view);
        }
    }
}
