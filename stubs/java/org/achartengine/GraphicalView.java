// Stand-in for the AChartEngine charting library (org.achartengine.GraphicalView): a plain view that
// draws the dataset as simple bars (stacked or side by side) with the x text labels; no pan or zoom.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Arrays;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final BarChart.Type type;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
                         XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        if (r.applyBackgroundColor) {
            canvas.drawColor(r.backgroundColor);
        }
        float left = r.margins[1], top = r.margins[0] + r.chartTitleTextSize;
        float right = getWidth() - r.margins[3], bottom = getHeight() - r.margins[2] - r.labelsTextSize;
        double xSpan = r.xAxisMax - r.xAxisMin, ySpan = r.yAxisMax - r.yAxisMin;
        // Axis ranges are taken only as the renderer sets them, and a zero or negative span stops
        // drawing after the background; AChartEngine computes unset ranges from the series data.
        if (right <= left || bottom <= top || xSpan <= 0 || ySpan <= 0) {
            return;
        }
        float unitX = (float) ((right - left) / xSpan), unitY = (float) ((bottom - top) / ySpan);
        float barWidth = (float) (unitX / (1 + r.barSpacing));
        int count = dataset.getSeriesCount();
        boolean stacked = type == BarChart.Type.STACKED;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r.chartTitleTextSize);
        paint.setColor(r.labelsColor);
        canvas.drawText(r.chartTitle, (left + right) / 2, r.margins[0] + r.chartTitleTextSize, paint);
        paint.setColor(r.axesColor);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        double[] base = new double[0];
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            if (base.length < series.getItemCount()) {
                base = Arrays.copyOf(base, series.getItemCount());
            }
            paint.setColor(s < r.seriesRenderers.size() ? r.getSeriesRendererAt(s).color : r.axesColor);
            float w = stacked ? barWidth : barWidth / count;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = left + (float) (series.getX(i) - r.xAxisMin) * unitX - barWidth / 2 + (stacked ? 0 : s * w);
                double from = stacked ? base[i] : 0, to = from + series.getY(i);
                canvas.drawRect(x, bottom - (float) (to - r.yAxisMin) * unitY, x + w,
                        bottom - (float) (from - r.yAxisMin) * unitY, paint);
                base[i] = stacked ? to : 0;
            }
        }
        canvas.restore();
        paint.setTextSize(r.labelsTextSize);
        paint.setColor(r.labelsColor);
        // Only the x text labels are drawn here; AChartEngine also draws y-axis labels and, by
        // default, a legend.
        for (int k = 0; k < r.xTextLabels.size(); k++) {
            float x = left + (float) (r.xTextLabels.keyAt(k) - r.xAxisMin) * unitX;
            canvas.drawText(r.xTextLabels.valueAt(k), x, bottom + r.labelsTextSize, paint);
        }
    }
}
