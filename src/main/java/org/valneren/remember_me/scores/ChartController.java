/*
 * Base for the score bar charts: it owns an achartengine dataset and multi-series renderer, lets
 * subclasses fill them, and scales text and margins by the activity's zoom factor. The constructor
 * fixes the order: the subclass adds series and renderers, refreshData loads points, shared
 * styling and sizes are applied, and only then the subclass builds the view.
 */
package org.valneren.remember_me.scores;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.valneren.remember_me.R;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.Zoom;
import org.valneren.remember_me.view.ZoomActivity;
import org.valneren.remember_me.view.Zoomable;

public abstract class ChartController implements Zoomable, Zoom {

	private ZoomActivity mActivity;
	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer mRenderer;
	private GraphicalView mView;
	
	ChartController (ZoomActivity context) {
		
		mActivity = context; 
		mActivity.addZoomView(this); 
		mRenderer = new XYMultipleSeriesRenderer();
		mDataset = new XYMultipleSeriesDataset();
		
		// Series and renderers must exist before refreshData adds points to them and before
		// setFactor sizes each renderer.
		createSeriesRenderers();
		refreshData();

		// Runs before createView, so the setFactor call inside it finds mView still null and skips
		// the repaint.
		configureRenderer();
		mView = createView();
	}
	
	private void configureRenderer() {
		mRenderer.setMarginsColor(Color.argb(0x00, 0xff, 0x00, 0x00)); 
		mRenderer.setPanEnabled(false, false);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setShowGrid(true);mRenderer.setXLabelsAngle(30);
		mRenderer.setXLabelsAlign(Paint.Align.LEFT);
		mRenderer.setYLabelsAlign(Paint.Align.LEFT);
		mRenderer.setXLabelsColor(
				Tools.getColorFromAttr(mActivity, android.R.attr.textColorSecondary));
		mRenderer.setYLabelsColor(0,Tools.getColorFromAttr(
				mActivity, android.R.attr.textColorSecondary));
		mRenderer.setBarSpacing(0.5);
		// No numeric X labels, which leaves only the text labels that refreshData adds.
		mRenderer.setXLabels(0); 
		mRenderer.setYAxisMin(0); 
		setFactor(mActivity.getZoomFactor());
	}
	
	abstract GraphicalView createView();
	
	abstract void createSeriesRenderers();
	
	protected void configureBars(XYSeriesRenderer renderer) {
		
		renderer.setDisplayBoundingPoints(true);
		renderer.setShowLegendItem(false);
		renderer.setDisplayChartValues(true);
		renderer.setChartValuesFormat(new ValueFormat());
		renderer.setChartValuesTextAlign(Paint.Align.CENTER);
	}
	
	protected ZoomActivity getActivity() {
		 
		return mActivity;		
	}

	protected XYMultipleSeriesDataset getDataset() {
		
		return mDataset;		
	}
	
	/**
	 * The day is an offset passed to Tools.getDate; 0 gives the today string, and any other day
	 * gives its full weekday name in the default locale.
	 */
	protected String getLabel(int day) {
		
		if (day == 0)
			return mActivity.getString(R.string.today);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"EEEE", Locale.getDefault());
		Date date = Tools.getDate(day);
		return dateFormat.format(date);
	}
	
	protected class ValueFormat extends NumberFormat {

		@Override
		public StringBuffer format(double value, StringBuffer buffer,
				FieldPosition field) {
			
			// Only positive values print, truncated and followed by two spaces, so 12.7 gives 12
			// and zero-height bars stay unlabelled.
			if (value > 0) {
				buffer.append(Double.valueOf(value).intValue());
				buffer.append("  ");
			}
			
			return buffer;
		}

		@Override
		public StringBuffer format(long value, StringBuffer buffer,
				FieldPosition field) {
			
			return null;
		}

		@Override
		public Number parse(String value, ParsePosition field) {
			
			return null;
		}
	}
	
	void refreshData() {
		
		// Clears the points of series index 1 upward, leaving series 0 as it is, and drops the X
		// text labels so subclasses can add fresh ones.
		for (int i = 1; i < mDataset.getSeriesCount(); i++) {
			
			mDataset.getSeriesAt(i).clear();
		}
		mRenderer.clearXTextLabels();
	}
	
	@Override
	public Zoom getZoom() {
		
		return this;
	}
	
	protected XYMultipleSeriesRenderer getRenderer() {
		
		return mRenderer;		
	}

	GraphicalView getView() {
		
		return mView;		
	}
	
	// -----------------------------------------------------------------
	// Zoom interface implementation
	// -----------------------------------------------------------------
	@Override
	public void setFactor(float factor) {
		
		// Sizes are the factor times scaledDensity pixels: factor 1.5 and density 2 give value and
		// label text of 36 and value spacing of 12.
		float density = mActivity.getResources().
				getDisplayMetrics().scaledDensity;
		
		// Set renderer sizes:
		SimpleSeriesRenderer[] renderers = mRenderer.
				getSeriesRenderers();
		
		for (SimpleSeriesRenderer renderer : renderers) {
			((XYSeriesRenderer) renderer).setChartValuesTextSize((12 * 
					factor) * density);
			((XYSeriesRenderer) renderer).setChartValuesSpacing((4 * 
					factor) * density);
		}
		mRenderer.setLabelsTextSize((12 * factor) * density);
		int[] margins = mRenderer.getMargins();
        // For that example, indices 0 and 2 get 30 and 46, and index 3 gets the label text size
        // plus 16, which is 52, so setLabelsTextSize must come first.
        margins[0] = (int)((10 * factor) * density);
        margins[2] = (int) ((10 * factor) * density + 16);
        margins[3] = (int) (mRenderer.getLabelsTextSize() + 16);
        mRenderer.setMargins(margins);

		if (mView != null) {
			mView.repaint();
		}
	}
}
