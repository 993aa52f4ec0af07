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
 * One plot in which each series is drawn by the chart type its definition names ("Line" or
 * "Bar"), on shared axes.
 */
public class CombinedXYChart extends XYChart {

    /**
     * A chart type and the dataset indexes of the series it draws.
     */
    public static class XYCombinedChartDef {

        private final String mType;
        private final int[] mSeriesIndex;

        public XYCombinedChartDef(String type, int... seriesIndex) {
            mType = type;
            mSeriesIndex = seriesIndex;
        }

        public String getType() {
            return mType;
        }

        public int[] getSeriesIndex() {
            return mSeriesIndex;
        }
    }

    private final XYCombinedChartDef[] mChartDefinitions;
    // One chart per definition, over a dataset of just that definition's series.
    private final XYChart[] mCharts;

    public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            XYCombinedChartDef[] chartDefinitions) {
        super(dataset, renderer);
        mChartDefinitions = chartDefinitions;
        mCharts = new XYChart[chartDefinitions.length];
        for (int i = 0; i < chartDefinitions.length; i++) {
            XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();
            int[] indexes = chartDefinitions[i].getSeriesIndex();
            for (int j = 0; j < indexes.length; j++) {
                chartDataset.addSeries(j, dataset.getSeriesAt(indexes[j]));
            }
            if (LineChart.TYPE.equals(chartDefinitions[i].getType())) {
                mCharts[i] = new LineChart(chartDataset, renderer);
            } else if (BarChart.TYPE.equals(chartDefinitions[i].getType())) {
                mCharts[i] = new BarChart(chartDataset, renderer, BarChart.Type.DEFAULT);
            } else {
                // Only the "Line" and "Bar" types are built in this stub, so any other type, such
                // as "Scatter", throws here, unlike AChartEngine, which also draws its other XY
                // chart types in a combined chart.
                throw new IllegalArgumentException(
                        "Unknown chart type " + chartDefinitions[i].getType());
            }
        }
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
            XYSeriesRenderer renderer, float yAxisValue, int seriesIndex, int startIndex) {
        for (int i = 0; i < mChartDefinitions.length; i++) {
            int chartSeriesIndex = indexOf(mChartDefinitions[i].getSeriesIndex(), seriesIndex);
            if (chartSeriesIndex >= 0) {
                mCharts[i].copyGeometry(this);
                mCharts[i].drawSeries(canvas, paint, points, renderer, yAxisValue,
                        chartSeriesIndex, startIndex);
                return;
            }
        }
    }

    @Override
    protected void drawChartValuesText(Canvas canvas, XYSeries series, XYSeriesRenderer renderer,
            Paint paint, List<Float> points, int seriesIndex, int startIndex) {
        for (int i = 0; i < mChartDefinitions.length; i++) {
            int chartSeriesIndex = indexOf(mChartDefinitions[i].getSeriesIndex(), seriesIndex);
            if (chartSeriesIndex >= 0) {
                mCharts[i].copyGeometry(this);
                mCharts[i].drawChartValuesText(canvas, series, renderer, paint, points,
                        chartSeriesIndex, startIndex);
                return;
            }
        }
    }

    @Override
    protected boolean drawsBars() {
        for (XYChart chart : mCharts) {
            if (chart.drawsBars()) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(int[] indexes, int seriesIndex) {
        for (int j = 0; j < indexes.length; j++) {
            if (indexes[j] == seriesIndex) {
                return j;
            }
        }
        return -1;
    }
}
