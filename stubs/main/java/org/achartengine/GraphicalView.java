// Plain stand-in for the AChartEngine chart library (org.achartengine), which no registry serves:
// only what the app's scores package calls, drawing what the app hands it.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.XYChart;

/**
 * A view that draws its chart over its whole area (less padding) on every draw.
 */
public class GraphicalView extends View {

    private final XYChart mChart;
    private final Paint mPaint = new Paint();

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        mChart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // AChartEngine draws within the canvas clip bounds, while this stub insets by padding.
        mChart.draw(canvas, getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(), mPaint);
    }

    /**
     * Redraws the chart with its current data and renderer; callable from any thread.
     */
    public void repaint() {
        postInvalidate();
    }
}
