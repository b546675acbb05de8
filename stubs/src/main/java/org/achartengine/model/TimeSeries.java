// Stand-in for achartengine's TimeSeries: (date millis, value) points kept sorted by date.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
    /**
     * The title is kept but, unlike achartengine's series with their getTitle, this stub gives no
     * way to read it.
     */
    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public synchronized void add(Date x, double y) {
        double t = x.getTime();
        int i = points.size();
        while (i > 0 && points.get(i - 1)[0] > t) {
            i--;
        }
        points.add(i, new double[]{t, y});
    }

    public synchronized void clear() {
        points.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    // Empty series: Double.MAX_VALUE, as the library's unset range.
    public synchronized double getMinY() {
        double min = Double.MAX_VALUE;
        for (double[] p : points) {
            min = Math.min(min, p[1]);
        }
        return min;
    }

    public synchronized double getMaxY() {
        double max = -Double.MAX_VALUE;
        for (double[] p : points) {
            max = Math.max(max, p[1]);
        }
        return max;
    }
}
