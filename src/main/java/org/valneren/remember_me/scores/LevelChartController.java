/*
 * Builds a single-series bar chart of per-level scores from ScoreDAO.readLevel, drawn by
 * LevelChart so each bar gets its own colour.
 */
package org.valneren.remember_me.scores;

import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.ScoreDAO;
import org.valneren.remember_me.view.ZoomActivity;

public class LevelChartController extends ChartController {

	LevelChartController(ZoomActivity context) {
		
		super(context);
	}
	
	@Override
	void createSeriesRenderers() {
		
		DefaultRenderer renderer = getRenderer();
		XYMultipleSeriesDataset dataset = getDataset();
			
		// Score series, initially empty
		XYSeries barSeries = new XYSeries("Level Scores");
        dataset.addSeries(0, barSeries);
  
        // Score series renderer
        XYSeriesRenderer barRenderer = new XYSeriesRenderer();
        barRenderer.setColor(App.getRes().getColor(R.color.accent));
        configureBars(barRenderer);
        // Appended as series renderer 0, the one LevelChart reads for its colour.
        renderer.addSeriesRenderer(barRenderer);
	}
	
	@Override
	GraphicalView createView() {
		
		return new GraphicalView(getActivity(), new LevelChart(this, getDataset(), getRenderer()));
	}
	@Override
	void refreshData() {
		
		super.refreshData();
		
		XYMultipleSeriesRenderer renderer = getRenderer();
		XYSeries series = getDataset().getSeriesAt(0);
		
		int maxScore = 0;
		List<Integer> scores = ScoreDAO.getInstance().readLevel(); 
		for (int i = 0; i < scores.size(); i++) {
			
			// Points use the list index as x, and every index but 0 gets a label of L plus the
			// index, so index 0 stays unlabelled.
			series.add(i, scores.get(i));
			if (i > 0)
				renderer.addXTextLabel(i, "L" + i);
			if (scores.get(i) > maxScore)
				maxScore = scores.get(i);
		}
		// The top of the axis is the best score rounded down to a hundred, plus 100: 1234 gives
		// 1200 and an axis maximum of 1300.
		int roundedMaxScore = (maxScore / 100) * 100;
		int yAxisMax = Math.abs(roundedMaxScore) + 100;
		renderer.setYAxisMax(yAxisMax);
		// The X axis ends at the list size, one past the last index.
		renderer.setXAxisMax(scores.size());
	}
}
