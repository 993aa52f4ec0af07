// Plain stand-in for the AChartEngine chart library (org.achartengine), which no registry serves:
// only what the app's scores package calls, drawing what the app hands it.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;

/**
 * How one series is drawn: its colour and its value labels.
 */
public class SimpleSeriesRenderer {

    private int mColor = Color.BLUE;
    private boolean mDisplayBoundingPoints = true;
    private boolean mDisplayChartValues;
    private float mChartValuesTextSize = 10;
    private float mChartValuesSpacing = 5;
    private Paint.Align mChartValuesTextAlign = Paint.Align.CENTER;
    private NumberFormat mChartValuesFormat;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /**
     * This stand-in draws no legend, so there is no legend item to hide.
     */
    public void setShowLegendItem(boolean showLegend) {
    }

    /**
     * Whether the nearest point outside the visible x range on each side is drawn too.
     */
    public boolean isDisplayBoundingPoints() {
        return mDisplayBoundingPoints;
    }

    public void setDisplayBoundingPoints(boolean display) {
        mDisplayBoundingPoints = display;
    }

    public boolean isDisplayChartValues() {
        return mDisplayChartValues;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public float getChartValuesTextSize() {
        return mChartValuesTextSize;
    }

    public void setChartValuesTextSize(float textSize) {
        mChartValuesTextSize = textSize;
    }

    /**
     * The gap between a value label and its point or bar, in pixels.
     */
    public float getChartValuesSpacing() {
        return mChartValuesSpacing;
    }

    public void setChartValuesSpacing(float spacing) {
        mChartValuesSpacing = spacing;
    }

    public Paint.Align getChartValuesTextAlign() {
        return mChartValuesTextAlign;
    }

    public void setChartValuesTextAlign(Paint.Align align) {
        mChartValuesTextAlign = align;
    }

    /**
     * The format of the value labels; null prints plain numbers.
     */
    public NumberFormat getChartValuesFormat() {
        return mChartValuesFormat;
    }

    public void setChartValuesFormat(NumberFormat format) {
        mChartValuesFormat = format;
    }
}
