/*
 * Gets the previous and the newly picked day; the previous one may be null.
 */
package com.seltavio.widget.picker;

import org.joda.time.LocalDate;

public interface OnDateChangeListener {

    void onDateChanged(LocalDate oldDate, LocalDate newDate);
}
