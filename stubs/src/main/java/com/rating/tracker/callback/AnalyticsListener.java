// Stand-in for com.rating.tracker's AnalyticsListener: the choices a user makes in the rating prompt.
package com.rating.tracker.callback;

public interface AnalyticsListener {
    void onFeedbackOnExit();

    void onFeedback();

    void onRate();

    void onIgnore();
}
