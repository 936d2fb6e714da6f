// Stand-in for GraphView 3.x (not served; only 4.x, with another API, is): written from this
// project's callers, with only the members that they call.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart: grid, axis labels, legend and its series, scaled into the viewport on x and the manual
 * bounds on y. Subclasses draw the series themselves.
 */
public abstract class GraphView extends View {

	/**
	 * One point.
	 */
	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	public enum LegendAlign {
		TOP, MIDDLE, BOTTOM
	}

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final GraphViewStyle style = new GraphViewStyle();
	private final String title;
	private CustomLabelFormatter formatter;
	private double maxY = 10, minY = 0;
	private double viewportStart, viewportSize;
	private boolean showLegend;
	private LegendAlign legendAlign = LegendAlign.MIDDLE;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
	}

	public void addSeries(GraphViewSeries s) {
		s.addGraphView(this);
		series.add(s);
		invalidate();
	}

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	public void setCustomLabelFormatter(CustomLabelFormatter formatter) {
		this.formatter = formatter;
	}

	public void setManualYAxisBounds(double max, double min) {
		maxY = max;
		minY = min;
		invalidate();
	}

	public void setViewPort(double start, double size) {
		viewportStart = start;
		viewportSize = size;
		invalidate();
	}

	/**
	 * Moves the viewport so that it ends at the last point of the series.
	 */
	public void scrollToEnd() {
		double end = viewportStart + viewportSize;
		for (GraphViewSeries s : series) {
			if (!s.values.isEmpty()) {
				end = Math.max(end, s.values.get(s.values.size() - 1).valueX);
			}
		}
		viewportStart = end - viewportSize;
		invalidate();
	}

	/**
	 * Ignored in this stub, so the chart never zooms on touch, unlike GraphView, where true lets
	 * the user pinch to scale the viewport.
	 */
	public void setScalable(boolean scalable) {
	}

	/**
	 * Also ignored, so the viewport moves only through setViewPort and scrollToEnd, unlike
	 * GraphView, where true lets the user drag the chart sideways.
	 */
	public void setScrollable(boolean scrollable) {
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setLegendAlign(LegendAlign align) {
		legendAlign = align;
	}

	protected float toScreenX(double x, float left, float width) {
		double size = viewportSize > 0 ? viewportSize : 1;
		return left + (float) ((x - viewportStart) / size * width);
	}

	protected float toScreenY(double y, float top, float height) {
		double range = maxY - minY != 0 ? maxY - minY : 1;
		return top + height - (float) ((y - minY) / range * height);
	}

	private String label(double value, boolean isX) {
		return formatter != null ? formatter.formatLabel(value, isX) : String.format("%.1f", value);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float text = style.textSize;
		float left = text * 4, top = text, width = getWidth() - left - text, height = getHeight() - top - text * 2;
		if (width <= 0 || height <= 0) {
			return;
		}
		paint.setTextSize(text);
		paint.setStrokeWidth(1);
		int nv = Math.max(style.numVerticalLabels, 2), nh = Math.max(style.numHorizontalLabels, 2);
		for (int i = 0; i < nv; i++) {
			float y = top + height * i / (nv - 1);
			paint.setColor(style.gridColor);
			canvas.drawLine(left, y, left + width, y, paint);
			paint.setColor(style.verticalLabelsColor);
			canvas.drawText(label(maxY - (maxY - minY) * i / (nv - 1), false), 0, y + text / 3, paint);
		}
		float labelEnd = 0;
		for (int i = 0; i < nh; i++) {
			float x = left + width * i / (nh - 1);
			paint.setColor(style.gridColor);
			canvas.drawLine(x, top, x, top + height, paint);
			// centred under its line, left out where it would overlap the one before
			String l = label(viewportStart + viewportSize * i / (nh - 1), true);
			float w = paint.measureText(l);
			if (x - w / 2 > labelEnd) {
				paint.setColor(style.horizontalLabelsColor);
				canvas.drawText(l, x - w / 2, top + height + text * 1.5f, paint);
				labelEnd = x + w / 2 + text / 2;
			}
		}
		canvas.save();
		canvas.clipRect(left, top, left + width, top + height);
		for (GraphViewSeries s : series) {
			drawSeries(canvas, s, left, top, width, height);
		}
		canvas.restore();
		if (showLegend) {
			drawLegend(canvas, left + width - style.legendWidth, top);
		}
		if (title != null && title.length() > 0) {
			paint.setColor(style.horizontalLabelsColor);
			canvas.drawText(title, left, text, paint);
		}
	}

	private void drawLegend(Canvas canvas, float x, float top) {
		float line = style.textSize * 1.4f;
		float y = legendAlign == LegendAlign.TOP ? top
				: legendAlign == LegendAlign.MIDDLE ? (getHeight() - line * series.size()) / 2 : getHeight() - line * (series.size() + 2);
		paint.setColor(0x80000000);
		canvas.drawRect(x, y, x + style.legendWidth, y + line * series.size() + line / 3, paint);
		for (GraphViewSeries s : series) {
			paint.setColor(s.style.color);
			canvas.drawRect(x + 5, y + line / 3, x + 5 + line / 2, y + line / 3 + line / 2, paint);
			paint.setColor(style.horizontalLabelsColor);
			canvas.drawText(s.description, x + 10 + line / 2, y + line * 0.8f, paint);
			y += line;
		}
	}

	protected abstract void drawSeries(Canvas canvas, GraphViewSeries s, float left, float top, float width, float height);
}
