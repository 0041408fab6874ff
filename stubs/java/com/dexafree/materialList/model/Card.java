// Stand-in for MaterialList's Card: one entry of a MaterialListView, with a tag and whether a swipe may dismiss it.
package com.dexafree.materialList.model;

import android.content.Context;

public abstract class Card {
    private final Context context;
    private Object tag;
    private boolean dismissible;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    /**
     * Fills the row that shows this card.
     */
    public abstract void build(CardItemView view);
}
