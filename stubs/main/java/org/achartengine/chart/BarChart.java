// Plain stand-in for the AChartEngine chart library (org.achartengine), which no registry serves:
// only what the app's scores package calls, drawing what the app hands it.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A bar per point, from 0 to its value; the value label sits above the bar.
 */
public class BarChart extends XYChart {

    public static final String TYPE = "Bar";

    /**
     * DEFAULT puts the bars of several series side by side, STACKED draws them over each other.
     */
    public enum Type {
        DEFAULT, STACKED
    }

    private final Type mType;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        mType = type;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
            XYSeriesRenderer renderer, float yAxisValue, int seriesIndex, int startIndex) {
        float halfDiffX = getHalfDiffX();
        float offset = getBarOffset(seriesIndex, halfDiffX);
        for (int i = 0; i + 1 < points.size(); i += 2) {
            float x = points.get(i) + offset;
            drawBar(canvas, x - halfDiffX, points.get(i + 1), x + halfDiffX, yAxisValue, halfDiffX,
                    seriesIndex, startIndex + i / 2, paint);
        }
    }

    /**
     * Draws one bar between the two corners, in the paint's colour.
     */
    protected void drawBar(Canvas canvas, float xMin, float yMin, float xMax, float yMax,
            float halfDiffX, int seriesIndex, int dataIndex, Paint paint) {
        canvas.drawRect(Math.min(xMin, xMax), Math.min(yMin, yMax), Math.max(xMin, xMax),
                Math.max(yMin, yMax), paint);
    }

    @Override
    protected void drawChartValuesText(Canvas canvas, XYSeries series, XYSeriesRenderer renderer,
            Paint paint, List<Float> points, int seriesIndex, int startIndex) {
        float offset = getBarOffset(seriesIndex, getHalfDiffX());
        float spacing = renderer.getChartValuesSpacing();
        // Every bar's label goes through drawText, an empty one too, so that a chart counting
        // its labels stays in step with its bars.
        for (int i = 0; i + 1 < points.size(); i += 2) {
            double value = series.getY(startIndex + i / 2);
            String text = getLabel(renderer.getChartValuesFormat(), value);
            // Above a bar going up, below one going down.
            float y = value >= 0 ? points.get(i + 1) - spacing
                    : points.get(i + 1) + spacing + paint.getTextSize();
            drawText(canvas, text, points.get(i) + offset, y, paint, 0);
        }
    }

    @Override
    protected boolean drawsBars() {
        return true;
    }

    /**
     * Half the width of one bar: the room of a point less the renderer's bar spacing, shared by
     * the series when side by side.
     */
    private float getHalfDiffX() {
        float barWidth = (float) (getXStepWidth() / (1 + mRenderer.getBarSpacing()));
        int seriesCount = mType == Type.DEFAULT ? Math.max(1, mDataset.getSeriesCount()) : 1;
        return barWidth / 2 / seriesCount;
    }

    private float getBarOffset(int seriesIndex, float halfDiffX) {
        if (mType != Type.DEFAULT) {
            return 0;
        }
        return (2 * seriesIndex - (mDataset.getSeriesCount() - 1)) * halfDiffX;
    }
}
