// Stand-in for the AChartEngine charting library (org.achartengine.model.CategorySeries).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
    private final String title;
    private final List<Double> values = new ArrayList<>();

    public CategorySeries(String title) {
        this.title = title;
    }

    public void add(double value) {
        values.add(value);
    }

    /** Category k (0-based) becomes the point (k + 1, value). */
    public XYSeries toXYSeries() {
        XYSeries series = new XYSeries(title);
        for (int k = 0; k < values.size(); k++) {
            series.add(k + 1, values.get(k));
        }
        return series;
    }
}
