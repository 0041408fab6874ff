// Stand-in for MaterialList's SmallImageCard: a card with a small image beside a title and a description, its views built in code.
package com.dexafree.materialList.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dexafree.materialList.model.Card;
import com.dexafree.materialList.model.CardItemView;

public class SmallImageCard extends Card {
    private String title;
    private String description;
    private Drawable drawable;

    public SmallImageCard(Context context) {
        super(context);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void build(CardItemView view) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(padding, padding, padding, padding);

        ImageView image = new ImageView(getContext());
        image.setImageDrawable(drawable);
        image.setPadding(0, 0, padding, 0);
        view.addView(image);

        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(titleView);
        TextView descriptionView = new TextView(getContext());
        descriptionView.setText(description);
        texts.addView(descriptionView);
        view.addView(texts);
    }
}
