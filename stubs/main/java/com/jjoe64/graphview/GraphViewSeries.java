// Stand-in for GraphView 3.x (not served; only 4.x, with another API, is): written from this
// project's callers, with only the members that they call.
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named line of points, drawn in its style by each graph it is added to.
 */
public class GraphViewSeries {
	/**
	 * Line colour and thickness in pixels.
	 */
	public static class GraphViewSeriesStyle {
		public int color = 0xff0077cc;
		public int thickness = 3;
	}

	final String description;
	final GraphViewSeriesStyle style;
	final List<GraphViewData> values = new ArrayList<GraphViewData>();
	private final List<GraphView> graphs = new ArrayList<GraphView>();

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
		this.description = description;
		this.style = style == null ? new GraphViewSeriesStyle() : style;
		this.values.addAll(Arrays.asList(values));
	}

	void addGraphView(GraphView graph) {
		graphs.add(graph);
	}

	public void resetData(GraphViewData[] data) {
		values.clear();
		values.addAll(Arrays.asList(data));
		redraw();
	}

	/**
	 * Adds a point, dropping the oldest ones past maxDataCount.
	 */
	public void appendData(GraphViewData point, boolean scrollToEnd, int maxDataCount) {
		values.add(point);
		while (values.size() > maxDataCount) {
			values.remove(0);
		}
		if (scrollToEnd) {
			for (GraphView g : graphs) {
				g.scrollToEnd();
			}
		}
		redraw();
	}

	private void redraw() {
		for (GraphView g : graphs) {
			g.invalidate();
		}
	}
}
