// Stand-in for the Samsung Health service SDK's TrackerTile: the content of one tracker tile.
package com.samsung.android.sdk.shealth.tracker;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * Setters only record values in package fields, with no check of the template or resource ids, and
 * return the tile for chaining; TrackerTileManager reads the tracker and tile ids when it is
 * posted.
 */
public class TrackerTile {
    final String trackerId;
    final String tileId;
    final int template;
    int titleResId;
    int iconResId;
    String contentValue;
    String contentUnit;
    int contentColor;
    int contentIntentType;
    Intent contentIntent;
    String buttonText;
    int buttonIntentType;
    Intent buttonIntent;
    Date date;

    public TrackerTile(Context context, String trackerId, String tileId, int template) {
        if (context == null || trackerId == null || tileId == null) throw new IllegalArgumentException("invalid tile");
        this.trackerId = trackerId;
        this.tileId = tileId;
        this.template = template;
    }

    public TrackerTile setTitle(int resId) {
        titleResId = resId;
        return this;
    }

    public TrackerTile setIcon(int resId) {
        iconResId = resId;
        return this;
    }

    public TrackerTile setContentValue(String value) {
        contentValue = value;
        return this;
    }

    public TrackerTile setContentUnit(String unit) {
        contentUnit = unit;
        return this;
    }

    public TrackerTile setContentColor(int color) {
        contentColor = color;
        return this;
    }

    public TrackerTile setContentIntent(int intentType, Intent intent) {
        contentIntentType = intentType;
        contentIntent = intent;
        return this;
    }

    public TrackerTile setButtonIntent(String text, int intentType, Intent intent) {
        buttonText = text;
        buttonIntentType = intentType;
        buttonIntent = intent;
        return this;
    }

    public TrackerTile setDate(Date date) {
        this.date = date;
        return this;
    }
}
