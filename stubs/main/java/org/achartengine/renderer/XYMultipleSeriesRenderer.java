// Plain stand-in for the AChartEngine chart library (org.achartengine), which no registry serves:
// only what the app's scores package calls, drawing what the app hands it.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Axis ranges, labels, grid switch and margin colour of an XY chart. An axis bound left unset (NaN)
 * follows the data.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private double mXAxisMin = Double.NaN;
    private double mXAxisMax = Double.NaN;
    private double mYAxisMin = Double.NaN;
    private double mYAxisMax = Double.NaN;
    private int mXLabels = 5;
    private final Map<Double, String> mXTextLabels = new LinkedHashMap<>();
    private float mXLabelsAngle;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private Paint.Align mYLabelsAlign = Paint.Align.RIGHT;
    private int mXLabelsColor = Color.LTGRAY;
    private int[] mYLabelsColor = { Color.LTGRAY };
    private boolean mShowGrid;
    // Drawn outside the plot area unless fully transparent.
    private int mMarginsColor = Color.TRANSPARENT;
    private double mBarSpacing;

    public double getXAxisMin() {
        return mXAxisMin;
    }

    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    public double getXAxisMax() {
        return mXAxisMax;
    }

    public void setXAxisMax(double max) {
        mXAxisMax = max;
    }

    public double getYAxisMin() {
        return mYAxisMin;
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    public double getYAxisMax() {
        return mYAxisMax;
    }

    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    /**
     * The number of numeric x labels; 0 leaves only the text labels.
     */
    public int getXLabels() {
        return mXLabels;
    }

    public void setXLabels(int xLabels) {
        mXLabels = xLabels;
    }

    public synchronized void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public synchronized void clearXTextLabels() {
        mXTextLabels.clear();
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new LinkedHashMap<>(mXTextLabels);
    }

    /**
     * Clockwise rotation of the x labels, in degrees.
     */
    public float getXLabelsAngle() {
        return mXLabelsAngle;
    }

    public void setXLabelsAngle(float angle) {
        mXLabelsAngle = angle;
    }

    public Paint.Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return mYLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        return mYLabelsColor[scale];
    }

    /**
     * Colour of the y labels of a scale; the charts here have one scale, 0.
     */
    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor[scale] = color;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean showGrid) {
        mShowGrid = showGrid;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    /**
     * The gap between neighbouring bars, as a ratio of the bar width.
     */
    public double getBarSpacing() {
        return mBarSpacing;
    }

    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    /**
     * This stand-in's view has no touch handling, so it never pans: nothing to switch.
     */
    public void setPanEnabled(boolean enabledX, boolean enabledY) {
    }

    /**
     * This stand-in's view has no touch handling, so it never zooms: nothing to switch.
     */
    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
    }
}
