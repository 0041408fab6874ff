// Stand-in for MaterialList's OnDismissCallback: told which card a swipe removed from a MaterialListView, and where it was.
package com.dexafree.materialList.controller;

import com.dexafree.materialList.model.Card;

public interface OnDismissCallback {
    void onDismiss(Card card, int position);
}
