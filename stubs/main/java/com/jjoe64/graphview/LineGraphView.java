// Stand-in for GraphView 3.x (not served; only 4.x, with another API, is): written from this
// project's callers, with only the members that they call.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.jjoe64.graphview.GraphView.GraphViewData;

/**
 * Draws each series as a line in its style's colour and thickness, with an optional faint fill
 * below it and dots on its points.
 */
public class LineGraphView extends GraphView {
	private boolean drawBackground;
	private boolean drawDataPoints;

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}

	public void setDrawDataPoints(boolean drawDataPoints) {
		this.drawDataPoints = drawDataPoints;
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewSeries s, float left, float top, float width, float height) {
		if (s.values.isEmpty()) {
			return;
		}
		Path line = new Path();
		float firstX = 0, lastX = 0;
		for (int i = 0; i < s.values.size(); i++) {
			GraphViewData d = s.values.get(i);
			float x = toScreenX(d.valueX, left, width), y = toScreenY(d.valueY, top, height);
			if (i == 0) {
				line.moveTo(x, y);
				firstX = x;
			} else {
				line.lineTo(x, y);
			}
			lastX = x;
			if (drawDataPoints) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(s.style.color);
				canvas.drawCircle(x, y, s.style.thickness, paint);
			}
		}
		if (drawBackground) {
			Path fill = new Path(line);
			fill.lineTo(lastX, top + height);
			fill.lineTo(firstX, top + height);
			fill.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor((s.style.color & 0x00ffffff) | 0x30000000);
			canvas.drawPath(fill, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(s.style.color);
		paint.setStrokeWidth(s.style.thickness);
		canvas.drawPath(line, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
	}
}
