// Plain stand-in for the AChartEngine chart library (org.achartengine), which no registry serves:
// only what the app's scores package calls, drawing what the app hands it.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The series renderers of a chart, the size of its labels and its margins.
 */
public class DefaultRenderer {

    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();
    private float mLabelsTextSize = 10;
    // Top, left, bottom, right, in pixels.
    private int[] mMargins = { 20, 30, 10, 20 };

    public synchronized void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public synchronized void addSeriesRenderer(int index, SimpleSeriesRenderer renderer) {
        mRenderers.add(index, renderer);
    }

    public synchronized SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public synchronized int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public synchronized SimpleSeriesRenderer[] getSeriesRenderers() {
        return mRenderers.toArray(new SimpleSeriesRenderer[0]);
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    /**
     * The margins array itself (top, left, bottom, right); callers change it and set it back.
     */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }
}
