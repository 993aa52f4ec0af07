/*
 * Shows the last eight days of scores as bars, with the current account's daily goal as a
 * horizontal line, on one combined chart. createSeriesRenderers builds three series at fixed
 * indices, and createView maps those indices to line and bar types. refreshData fills the bars
 * from ScoreDAO one day at a time. The index constants are repeated in each method and must agree.
 */
package org.valneren.remember_me.scores;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.ScoreDAO;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.ZoomActivity;

public class DailyChartController extends ChartController {

	DailyChartController(ZoomActivity activity) {
		super(activity);
	}

	void createSeriesRenderers() {
		
		XYMultipleSeriesRenderer renderer = getRenderer();
		XYMultipleSeriesDataset dataset = getDataset();
		// Bars sit at x from -7 to 0, and the range -8 to 1 leaves room around them.
		renderer.setXAxisMax(1);
		renderer.setXAxisMin(-8);
		
		final int LINE = 0;
		final int LOWER_SCORES = 1;
		final int HIGHER_SCORES = 2;
		
		// Goal line series, empty when no daily goal is set
		int goal = Account.getCurrent().dailyGoal;
		XYSeries goalSeries = new XYSeries("Daily Goal");
		// The line runs from -7.5 to 0.5 to span the outer bar edges; with no goal above 0 the
		// series stays empty and no line is drawn.
		if (goal > 0) {
			goalSeries.add(-7.5, goal);
			goalSeries.add(0.5, goal);
		}
		dataset.addSeries(LINE, goalSeries);
		// Goal line series renderer
		XYSeriesRenderer goalRenderer = new XYSeriesRenderer();
		goalRenderer.setColor(App.getRes().getColor(R.color.amber_flat_dark));
		goalRenderer.setLineWidth(2);
		goalRenderer.setShowLegendItem(false);
		renderer.addSeriesRenderer(LINE, goalRenderer);

        // Lower scores, initially empty series and renderer
        XYSeries barSeries = new XYSeries("Lower than Goal");
        dataset.addSeries(LOWER_SCORES, barSeries);
        XYSeriesRenderer barRenderer = new XYSeriesRenderer(); 
        barRenderer.setColor(App.getRes().getColor(R.color.accent));
        configureBars(barRenderer);
        renderer.addSeriesRenderer(LOWER_SCORES, barRenderer);

        // Higher scores, initially empty series and renderer
        barSeries = new XYSeries("Higher than Goal");
		dataset.addSeries(HIGHER_SCORES, barSeries);
		barRenderer = new XYSeriesRenderer();
		barRenderer.setColor(App.getRes().getColor(R.color.highlight));
		configureBars(barRenderer);
		renderer.addSeriesRenderer(HIGHER_SCORES, barRenderer);
	}
	
	@Override
	GraphicalView createView() {
		
		final int LINE = 0;
		final int LOWER_SCORES = 1;
		final int HIGHER_SCORES = 2;
		
		CombinedXYChart.XYCombinedChartDef[] combinedTypes = { 
				new CombinedXYChart.XYCombinedChartDef("Line",LINE), 
				new CombinedXYChart.XYCombinedChartDef("Bar", LOWER_SCORES),
				new CombinedXYChart.XYCombinedChartDef("Bar", HIGHER_SCORES)};
		
		return ChartFactory.getCombinedXYChartView(getActivity(), 
				getDataset(), getRenderer(), combinedTypes);
	}
	
	@Override
	void refreshData() {

		// The base clears only series from index 1, so the goal line in series 0 survives each
		// refresh.
		super.refreshData();	
		int maxScore = 0;
		final int LOWER_SCORES = 1;
		final int HIGHER_SCORES = 2;
		
		XYMultipleSeriesRenderer renderer = getRenderer();
		XYMultipleSeriesDataset dataset = getDataset();	
		Account account = Account.getCurrent();
		// Add the bar series points and x axis labels
		for (int i = -7; i <= 0; i++) {
			
			// One DAO read per day, for offsets -7 through 0, with the date converted by
			// Tools.formatSQL.
			int score = ScoreDAO.getInstance().readDay(account, 
					Tools.formatSQL(Tools.getDate(i)));
			if (score > maxScore)
				maxScore = score;
			
			// Each day gets a point in both bar series, the score in one and 0 in the other, so
			// the bars line up and the zero one shows no label. A score equal to the goal counts
			// as higher; with a goal of 0 every non-negative score does.
			if (score < account.dailyGoal) {
				
				dataset.getSeriesAt(LOWER_SCORES).add(i, score);
				dataset.getSeriesAt(HIGHER_SCORES).add(i, 0);
			} else {
				dataset.getSeriesAt(LOWER_SCORES).add(i, 0);
				dataset.getSeriesAt(HIGHER_SCORES).add(i, score);
			}
			
			renderer.addXTextLabel(i, getLabel(i));
		}
		
		// Set the maximum value for the Y Axis. This is the maximum score, or the goal if higher, rounded down to the nearest hundred, plus 100.
		// i.e. if max score is 454, roundedMaxScore would be 400. YAxisMax will be 500
		int roundedMaxScore = (Math.max(maxScore, account.dailyGoal) / 100) * 100;
		int yAxisMax = Math.abs(roundedMaxScore) + 100;
		renderer.setYAxisMax(yAxisMax);	
	}
}
