// Plain stand-in for the AChartEngine chart library (org.achartengine), which no registry serves:
// only what the app's scores package calls, drawing what the app hands it.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws an XY chart: margins, grid, the series (through drawSeries of the chart type), their value
 * labels, the axes and the axis labels. Axis bounds the renderer leaves unset follow the data.
 */
public abstract class XYChart {

    private static final int Y_LABELS = 5;
    private static final int AXES_COLOR = Color.LTGRAY;
    private static final int GRID_COLOR = Color.argb(75, 200, 200, 200);
    private static final float LABELS_PADDING = 4;

    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;

    // Plot area (pixels) and visible ranges of the current draw.
    private float mLeft;
    private float mTop;
    private float mRight;
    private float mBottom;
    private double mMinX;
    private double mMaxX;
    private double mMinY;
    private double mMaxY;
    // Smallest x distance between neighbouring points: the room of one bar.
    private double mXStep;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    /**
     * Unlike AChartEngine, this stub draws no chart title, axis titles or legend, whatever the
     * renderer sets.
     */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        calcRanges();

        int[] margins = mRenderer.getMargins();
        float labelsSize = mRenderer.getLabelsTextSize();
        paint.setTextSize(labelsSize);
        Map<Double, String> xLabels = getXLabels();
        mLeft = x + margins[1];
        mTop = y + margins[0];
        mRight = x + width - margins[3];
        mBottom = y + height - margins[2] - getXLabelsHeight(xLabels.values(), paint);
        if (mRight <= mLeft || mBottom <= mTop) {
            return;
        }

        int marginsColor = mRenderer.getMarginsColor();
        if (Color.alpha(marginsColor) != 0) {
            paint.setColor(marginsColor);
            canvas.drawRect(x, y, x + width, mTop, paint);
            canvas.drawRect(x, mBottom, x + width, y + height, paint);
            canvas.drawRect(x, mTop, mLeft, mBottom, paint);
            canvas.drawRect(mRight, mTop, x + width, mBottom, paint);
        }

        // This stub always uses five y labels, while AChartEngine takes the count from the
        // renderer's y labels setting.
        List<Double> yLabels = getTicks(mMinY, mMaxY, Y_LABELS);
        if (mRenderer.isShowGrid()) {
            // The grid colour is fixed here, while AChartEngine takes it from the renderer.
            paint.setColor(GRID_COLOR);
            for (double value : yLabels) {
                float sy = toScreenY(value);
                canvas.drawLine(mLeft, sy, mRight, sy, paint);
            }
            for (double value : xLabels.keySet()) {
                float sx = toScreenX(value);
                canvas.drawLine(sx, mTop, sx, mBottom, paint);
            }
        }

        float yAxisValue = Math.max(mTop, Math.min(mBottom, toScreenY(0)));
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            drawSeriesAt(canvas, paint, i, yAxisValue);
        }

        // This stub always draws axes and labels, in a fixed axes colour, while AChartEngine
        // follows the renderer's show axes, show labels and axes colour settings.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AXES_COLOR);
        canvas.drawLine(mLeft, mBottom, mRight, mBottom, paint);
        canvas.drawLine(mLeft, mTop, mLeft, mBottom, paint);

        paint.setTextSize(labelsSize);
        paint.setTextAlign(mRenderer.getYLabelsAlign());
        float yLabelsX = mRenderer.getYLabelsAlign() == Paint.Align.LEFT ? mLeft + LABELS_PADDING
                : mRenderer.getYLabelsAlign() == Paint.Align.RIGHT ? mLeft - LABELS_PADDING : mLeft;
        for (double value : yLabels) {
            paint.setColor(mRenderer.getYLabelsColor(0));
            drawText(canvas, getLabel(null, value), yLabelsX, toScreenY(value) - LABELS_PADDING / 2,
                    paint, 0);
        }
        paint.setTextAlign(mRenderer.getXLabelsAlign());
        for (Map.Entry<Double, String> label : xLabels.entrySet()) {
            paint.setColor(mRenderer.getXLabelsColor());
            drawText(canvas, label.getValue(), toScreenX(label.getKey()),
                    mBottom + LABELS_PADDING + labelsSize, paint, mRenderer.getXLabelsAngle());
        }
    }

    private void drawSeriesAt(Canvas canvas, Paint paint, int seriesIndex, float yAxisValue) {
        XYSeries series = mDataset.getSeriesAt(seriesIndex);
        XYSeriesRenderer renderer = (XYSeriesRenderer) mRenderer.getSeriesRendererAt(seriesIndex);
        int count = series.getItemCount();
        int start = 0;
        while (start < count && series.getX(start) < mMinX) {
            start++;
        }
        int end = start;
        while (end < count && series.getX(end) <= mMaxX) {
            end++;
        }
        if (renderer.isDisplayBoundingPoints()) {
            start = Math.max(0, start - 1);
            end = Math.min(count, end + 1);
        }
        if (start >= end) {
            return;
        }
        List<Float> points = new ArrayList<>();
        for (int k = start; k < end; k++) {
            points.add(toScreenX(series.getX(k)));
            points.add(toScreenY(series.getY(k)));
        }
        canvas.save();
        canvas.clipRect(mLeft, mTop, mRight, mBottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getColor());
        drawSeries(canvas, paint, points, renderer, yAxisValue, seriesIndex, start);
        canvas.restore();
        if (renderer.isDisplayChartValues()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getColor());
            paint.setTextSize(renderer.getChartValuesTextSize());
            paint.setTextAlign(renderer.getChartValuesTextAlign());
            drawChartValuesText(canvas, series, renderer, paint, points, seriesIndex, start);
        }
    }

    /**
     * Draws one series; points holds the screen x and y of each point from startIndex on, and
     * yAxisValue is the screen y of the value 0 (kept inside the plot).
     */
    public abstract void drawSeries(Canvas canvas, Paint paint, List<Float> points,
            XYSeriesRenderer renderer, float yAxisValue, int seriesIndex, int startIndex);

    /**
     * Draws the value labels of a series above its points, in the paint set up from the series
     * renderer (colour, text size and alignment).
     */
    protected void drawChartValuesText(Canvas canvas, XYSeries series, XYSeriesRenderer renderer,
            Paint paint, List<Float> points, int seriesIndex, int startIndex) {
        // This stub labels every point, while AChartEngine skips a label closer than the
        // renderer's chart values distance to the last one drawn.
        for (int i = 0; i + 1 < points.size(); i += 2) {
            String text = getLabel(renderer.getChartValuesFormat(), series.getY(startIndex + i / 2));
            if (!text.isEmpty()) {
                drawText(canvas, text, points.get(i),
                        points.get(i + 1) - renderer.getChartValuesSpacing(), paint, 0);
            }
        }
    }

    /**
     * Draws text at (x, y), turned clockwise by extraAngle degrees around that point.
     */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint paint,
            float extraAngle) {
        if (extraAngle != 0) {
            canvas.save();
            canvas.rotate(extraAngle, x, y);
        }
        canvas.drawText(text, x, y, paint);
        if (extraAngle != 0) {
            canvas.restore();
        }
    }

    protected String getLabel(NumberFormat format, double value) {
        if (format != null) {
            String text = format.format(value);
            return text == null ? "" : text;
        }
        if (value == Math.rint(value) && Math.abs(value) < Long.MAX_VALUE) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    /**
     * Whether the chart draws bars, which need half a bar of room beside the outer points and
     * grow from 0.
     */
    protected boolean drawsBars() {
        return false;
    }

    protected float toScreenX(double x) {
        return (float) (mLeft + (x - mMinX) * (mRight - mLeft) / (mMaxX - mMinX));
    }

    protected float toScreenY(double y) {
        return (float) (mBottom - (y - mMinY) * (mBottom - mTop) / (mMaxY - mMinY));
    }

    /**
     * The width in pixels of the room of one bar (the smallest x step between points).
     */
    protected float getXStepWidth() {
        return (float) (mXStep * (mRight - mLeft) / (mMaxX - mMinX));
    }

    /**
     * Lets a chart that draws series for another (the combined chart) share its geometry.
     */
    void copyGeometry(XYChart from) {
        mLeft = from.mLeft;
        mTop = from.mTop;
        mRight = from.mRight;
        mBottom = from.mBottom;
        mMinX = from.mMinX;
        mMaxX = from.mMaxX;
        mMinY = from.mMinY;
        mMaxY = from.mMaxY;
        mXStep = from.mXStep;
    }

    private void calcRanges() {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double step = Double.MAX_VALUE;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            for (int k = 0; k < series.getItemCount(); k++) {
                minX = Math.min(minX, series.getX(k));
                maxX = Math.max(maxX, series.getX(k));
                minY = Math.min(minY, series.getY(k));
                maxY = Math.max(maxY, series.getY(k));
                if (k > 0 && series.getX(k) > series.getX(k - 1)) {
                    step = Math.min(step, series.getX(k) - series.getX(k - 1));
                }
            }
        }
        boolean noData = minX > maxX;
        mXStep = step == Double.MAX_VALUE ? 1 : step;
        if (noData) {
            minX = 0;
            maxX = 1;
            minY = 0;
            maxY = 1;
        } else if (drawsBars()) {
            minX -= mXStep / 2;
            maxX += mXStep / 2;
            minY = Math.min(minY, 0);
            maxY = Math.max(maxY, 0);
        }
        mMinX = Double.isNaN(mRenderer.getXAxisMin()) ? minX : mRenderer.getXAxisMin();
        mMaxX = Double.isNaN(mRenderer.getXAxisMax()) ? maxX : mRenderer.getXAxisMax();
        mMinY = Double.isNaN(mRenderer.getYAxisMin()) ? minY : mRenderer.getYAxisMin();
        mMaxY = Double.isNaN(mRenderer.getYAxisMax()) ? maxY : mRenderer.getYAxisMax();
        if (!(mMaxX > mMinX)) {
            mMaxX = mMinX + 1;
        }
        if (!(mMaxY > mMinY)) {
            mMaxY = mMinY + 1;
        }
    }

    /**
     * The x labels inside the visible range: numeric ones if the renderer asks for any, then the
     * text labels, which replace a numeric label at the same x.
     */
    private Map<Double, String> getXLabels() {
        Map<Double, String> labels = new TreeMap<>();
        for (double value : getTicks(mMinX, mMaxX, mRenderer.getXLabels())) {
            labels.put(value, getLabel(null, value));
        }
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            if (label.getKey() >= mMinX && label.getKey() <= mMaxX) {
                labels.put(label.getKey(), label.getValue());
            }
        }
        return labels;
    }

    /**
     * The room below the plot that the x labels need, turned by the labels angle.
     */
    private float getXLabelsHeight(Collection<String> labels, Paint paint) {
        if (labels.isEmpty()) {
            return 0;
        }
        double sin = Math.sin(Math.toRadians(mRenderer.getXLabelsAngle()));
        Paint.Align align = mRenderer.getXLabelsAlign();
        float below = 0;
        for (String label : labels) {
            float width = paint.measureText(label);
            float start = align == Paint.Align.LEFT ? 0
                    : align == Paint.Align.CENTER ? -width / 2 : -width;
            float end = start + width;
            below = (float) Math.max(below, Math.max(start * sin, end * sin));
        }
        float size = mRenderer.getLabelsTextSize();
        return LABELS_PADDING + size + below + size / 4;
    }

    /**
     * About count round values (steps of 1, 2 or 5 times a power of ten) from min to max.
     */
    private static List<Double> getTicks(double min, double max, int count) {
        List<Double> ticks = new ArrayList<>();
        if (count <= 0 || !(max > min)) {
            return ticks;
        }
        double rough = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double residual = rough / magnitude;
        double step = (residual > 5 ? 10 : residual > 2 ? 5 : residual > 1 ? 2 : 1) * magnitude;
        double first = Math.ceil(min / step) * step;
        for (int k = 0; first + k * step <= max + step * 1e-9; k++) {
            ticks.add(first + k * step);
        }
        return ticks;
    }
}
