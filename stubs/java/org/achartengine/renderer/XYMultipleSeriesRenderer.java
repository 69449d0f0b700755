// Stand-in for the AChartEngine charting library (org.achartengine.renderer.XYMultipleSeriesRenderer).
// The setters only store their values; GraphicalView reads a few of them to draw.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    public final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<>();
    public final SparseArray<String> xTextLabels = new SparseArray<>();
    public String chartTitle = "";
    public float axisTitleTextSize = 12, chartTitleTextSize = 15, labelsTextSize = 10, legendTextSize = 12;
    public int[] margins = {20, 30, 10, 20};
    public int marginsColor, backgroundColor, axesColor = Color.LTGRAY, labelsColor = Color.LTGRAY;
    public boolean applyBackgroundColor, zoomEnabled = true, panXEnabled = true, panYEnabled = true;
    public double xAxisMin, xAxisMax, yAxisMin, yAxisMax, barSpacing;
    public double[] panLimits;
    public int xLabels = 5, yLabels = 5, xLabelsAngle;
    public Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.CENTER;
    public float zoomRate = 1.5f;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void addXTextLabel(double x, String text) {
        // This stub truncates x to an int key, so labels at 1.2 and 1.8 overwrite each other,
        // unlike AChartEngine, which keys text labels by the double x itself.
        xTextLabels.put((int) x, text);
    }

    public void setPanEnabled(boolean x, boolean y) {
        panXEnabled = x;
        panYEnabled = y;
    }

    public void setChartTitle(String title) { chartTitle = title; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public void setMargins(int[] m) { margins = m; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public void setAxesColor(int color) { axesColor = color; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public void setXAxisMin(double v) { xAxisMin = v; }
    public void setXAxisMax(double v) { xAxisMax = v; }
    public void setYAxisMin(double v) { yAxisMin = v; }
    public void setYAxisMax(double v) { yAxisMax = v; }
    public void setXLabels(int n) { xLabels = n; }
    public void setYLabels(int n) { yLabels = n; }
    public void setXLabelsAngle(int angle) { xLabelsAngle = angle; }
    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public void setPanLimits(double[] limits) { panLimits = limits; }
    public void setZoomEnabled(boolean enabled) { zoomEnabled = enabled; }
    public void setZoomRate(float rate) { zoomRate = rate; }
    public void setBarSpacing(double spacing) { barSpacing = spacing; }
}
