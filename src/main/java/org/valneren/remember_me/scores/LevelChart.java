/*
 * Draws the level scores as a bar chart where each bar, and its value label, takes the next colour
 * from the color_wheel resource array. drawSeries and drawChartValuesText reset their counters to
 * startIndex, so bar n and its value both use wheel[n % length]; with five colours, bar 7 and its
 * label get wheel[2].
 */
package org.valneren.remember_me.scores;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.valneren.remember_me.App;
import org.valneren.remember_me.R;

class LevelChart extends BarChart {

    private int mBarIndex;
    private SimpleSeriesRenderer mScoresRenderer;
    private int mValueIndex;

    public LevelChart(ChartController chart, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {

        super(dataset, renderer, Type.DEFAULT);
        // The first series renderer's colour is what drawText uses to recognise a bar value.
        mScoresRenderer = renderer.getSeriesRendererAt(0);
    }

    /**
     * The color wheel colors need to be applied to the text as well
     */
    @Override
    protected void drawChartValuesText(Canvas canvas, XYSeries series,
                                       XYSeriesRenderer renderer, Paint paint, List<Float> points,
                                       int seriesIndex, int startIndex) {

        mValueIndex = startIndex;
        super.drawChartValuesText(canvas, series, renderer, paint, points,
                seriesIndex, startIndex);
    }

    /**
     * Each bar gets a different color
     */
    @Override
    protected void drawBar(Canvas canvas, float xMin, float yMin, float xMax, float yMax, float halfDiffX, int seriesIndex, int dataIndex, Paint paint) {

        int[] wheel = App.getRes().getIntArray(R.array.color_wheel);
        paint.setColor(wheel[mBarIndex++ % wheel.length]);

        super.drawBar(canvas, xMin, yMin, xMax, yMax, halfDiffX, seriesIndex, dataIndex, paint);
    }

    @Override
    protected void drawText(Canvas canvas, String text, float x, float y, Paint paint, float extraAngle) {

        // Only text painted in the series colour is recoloured, and other text keeps its own
        // paint. Afterwards the paint is set back to the series colour so the next value is
        // recognised again.
        if (paint.getColor() == mScoresRenderer.getColor()) {
            int[] wheel = App.getRes().getIntArray(R.array.color_wheel);
            paint.setColor(wheel[mValueIndex++ % wheel.length]);
        }
        super.drawText(canvas, text, x, y, paint, extraAngle);
        paint.setColor(mScoresRenderer.getColor());

    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
                           XYSeriesRenderer renderer, float yAxisValue, int seriesIndex, int startIndex) {

        // Reset before the base class draws this series' bars, so counting restarts from the first
        // point drawn.
        mBarIndex = startIndex;

        super.drawSeries(canvas, paint, points, renderer, yAxisValue, seriesIndex, startIndex);

    }
}
