// Plain stand-in for the AChartEngine chart library (org.achartengine), which no registry serves:
// only what the app's scores package calls, drawing what the app hands it.
package org.achartengine.renderer;

/**
 * Renderer of an XY series; adds the width of the line a line chart draws.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private float mLineWidth = 1;

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }
}
