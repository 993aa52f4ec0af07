// Plain stand-in for the AChartEngine chart library (org.achartengine), which no registry serves:
// only what the app's scores package calls, drawing what the app hands it.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds chart views.
 */
public class ChartFactory {

    private ChartFactory() {
    }

    /**
     * A view of one plot in which each series is drawn by the chart type its definition names.
     */
    public static GraphicalView getCombinedXYChartView(Context context,
            XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            CombinedXYChart.XYCombinedChartDef[] types) {
        if (dataset == null || renderer == null || types == null
                || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset, renderer and types should be not null"
                    + " and the dataset and renderer should have the same number of series");
        }
        return new GraphicalView(context, new CombinedXYChart(dataset, renderer, types));
    }
}
