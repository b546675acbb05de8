// Stand-in for achartengine's PanListener: told when the chart has been panned.
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
