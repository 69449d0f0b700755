// Stand-in for the AChartEngine charting library (org.achartengine.ChartFactory).
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // Unlike AChartEngine, series and renderer counts go unchecked.
        return new GraphicalView(context, dataset, renderer, type);
    }
}
