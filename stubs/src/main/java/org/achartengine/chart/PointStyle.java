// Stand-in for achartengine's PointStyle: the marker drawn at each point of a series.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE, DIAMOND
}
