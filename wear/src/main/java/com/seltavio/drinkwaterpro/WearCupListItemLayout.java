/*
 * Row view for the watch cup list. WearableListView calls it as the row moves into or out of the
 * centre, so the centred cup is drawn larger and with opaque text.
 */
package com.seltavio.drinkwaterpro;

import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A cup row whose circle grows and whose text goes fully opaque in onCenterPosition(), and which
 * shrinks and fades in onNonCenterPosition().
 */
public class WearCupListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {
    private CircledImageView circleImage;
    private TextView capacityText;
    /**
     * The integer resource is a percentage, so 40 gives an alpha of 0.4. These initializers run
     * after the super constructor on every constructor path, so getResources is available.
     */
    private final float fadeTextAlpha = (float)this.getResources().getInteger(R.integer.cup_list_fade_text_alpha) / 100;
    private final float normalRadius = this.getResources().getDimension(R.dimen.normal_radius);
    private final float selectedRadius = this.getResources().getDimension(R.dimen.selected_radius);

    public WearCupListItemLayout(Context context) {
        this(context, null);
    }

    public WearCupListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearCupListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The position callbacks depend on these two views, so a row must be inflated from a
        // layout that contains cup_image and cup_capacity.
        this.circleImage = (CircledImageView) this.findViewById(R.id.cup_image);
        this.capacityText = (TextView) this.findViewById(R.id.cup_capacity);
    }

    @Override
    public void onCenterPosition(boolean enabled) {
        this.capacityText.setAlpha(1.0f);
        this.circleImage.setCircleRadius(selectedRadius);
        // The pressed radius is set to the same value so that pressing a row does not change its
        // circle's size.
        this.circleImage.setCircleRadiusPressed(selectedRadius);
    }

    @Override
    public void onNonCenterPosition(boolean enabled) {
        this.capacityText.setAlpha(fadeTextAlpha);
        this.circleImage.setCircleRadius(normalRadius);
        this.circleImage.setCircleRadiusPressed(normalRadius);
    }
}
