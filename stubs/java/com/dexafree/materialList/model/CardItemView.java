// Stand-in for MaterialList's CardItemView: the row showing one card, tagged with the card's tag.
package com.dexafree.materialList.model;

import android.content.Context;
import android.widget.LinearLayout;

public class CardItemView extends LinearLayout {

    public CardItemView(Context context) {
        super(context);
    }

    public void build(Card card) {
        removeAllViews();
        setTag(card.getTag());
        card.build(this);
    }
}
