/*
 * Draws a compass card that turns with the true heading from MyMET, so the N, E, S and W letters,
 * the arrows and the 15-degree ticks keep pointing at geographic directions. A fixed arrow at the
 * top marks where the device faces. A dashed line shows magnetic north whenever it differs from
 * true north, and a translucent ball offset by roll and pitch acts as a level. One shared Paint
 * carries its style, color and size from step to step, so the order of the setter calls matters.
 */
package com.cyrotro.mymetmon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Canvas.VertexMode;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class CompassView extends View {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PathEffect dasheffect = new DashPathEffect(new float[] { 6f, 6f }, 0);
	private float[] intervals;
	private Point[] point;

	public CompassView(Context context) {
		super(context);
		initvars();
	}

	public CompassView(Context context, AttributeSet attrib) {
		super(context, attrib);
		initvars();
	}

	private void initvars() {
		point = new Point[3];
		point[0] = new Point();
		point[1] = new Point();
		point[2] = new Point();
		
		intervals = new float[2];
		intervals[0] = 5f;
		intervals[1] = 5f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),	MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float magnorth = MyMET.getHeading();
		float tndeg = MyMET.getTrueHeading();
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight();
		int r;
		int txtsz = 60;
		int txtoff = 16;
		
		// r is half the shorter side minus 84; a 1080x1920 view gives r = 456, and h becomes 1080,
		// centring the card at (540, 540).
		if (w > h) {
			r = (h / 2) - 84;
			w = h + (w - h);
		} else {
			r = (w / 2) - 84;
			h = w;
		}

		paint.setTextSize(txtsz);
		paint.setColor(Color.WHITE);
		canvas.save();

		// Rotating by the negative heading counters the device's turn: a heading of 90 turns the
		// card -90, putting N on the left.
		canvas.rotate(-tndeg, w / 2, h / 2);
		
		//Draw northing:
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setStrokeWidth(5f);
		canvas.drawText("N", w / 2 - txtoff - 6, txtsz, paint);

		// draw turning points of horizon
		paint.setStyle(Style.FILL);
		paint.setTextSize(20f);
		// Takes 24 steps of 15 degrees; each draws a label, a short tick from y = 70 to 90 and a
		// faint radial line ending r/4 short of the centre.
		for (int x = 0; x < 360; x += 15) {
			paint.setColor(Color.WHITE);
			canvas.drawText(String.format("%3d", x), w / 2 - 15, 76 + 39, paint);
			canvas.drawLine(w / 2, 70, w / 2, 90, paint);
			paint.setColor(Color.argb(64, 80, 80, 80));
			canvas.drawLine(w / 2, 70 + 50, w / 2, h / 2 - r / 4, paint);
			canvas.rotate(15f, w / 2, h / 2);
		}
		canvas.restore();
		
		// Horizon inside compass:
		paint.setStyle(Style.FILL);
		paint.setTextSize(txtsz);
		
		canvas.save();
		// Extra quarter and half turns place W, S and E and the gray, white and red arrows
		// relative to the rotated north.
		canvas.rotate(-tndeg - 90f, w / 2, h / 2);
		paint.setColor(Color.GRAY);
		point[0].set(w/2, 130);
		point[1].set(w/2-20, h/4);
		point[2].set(w/2+20, h/4);
		drawArrow(point, canvas, paint);
		
		point[0].set(w/2, h-txtsz-70);
		point[1].set(w/2-20, h/2+h/4);
		point[2].set(w/2+20, h/2+h/4);
		drawArrow(point, canvas, paint);
		
		paint.setColor(Color.WHITE);
		canvas.drawText("W", w/2 - txtoff - 10, txtsz, paint);
		canvas.restore();

		canvas.save();
		canvas.rotate(-tndeg - 180f, w / 2, h / 2);
		paint.setColor(Color.WHITE);
		point[0].set(w/2, 130);
		point[1].set(w/2-40, h/2);
		point[2].set(w/2+40, h/2);
		drawArrow(point, canvas, paint);
		
		paint.setColor(Color.RED);
		point[0].set(w/2, h-txtsz-70);
		point[1].set(w/2-40, h/2);
		point[2].set(w/2+40, h/2);
		drawArrow(point, canvas, paint);
		
		paint.setColor(Color.WHITE);
		canvas.drawText("S", w/2 - txtoff - 1, txtsz, paint);
		canvas.restore();

		canvas.save();
		canvas.rotate(-tndeg + 90f, w / 2, h / 2);
		canvas.drawText("E", w/2 - txtoff, txtsz, paint);
		canvas.restore();
		//Real heading:
		paint.setColor(Color.argb(150, 180, 220, 255));
		canvas.drawLine(w / 2, 30, w / 2, h / 4, paint);
		point[0].set(w/2, 20);
		point[1].set(w/2-20, h/4);
		point[2].set(w/2+20, h/4);
		drawArrow(point, canvas, paint);

		// The outer rings of compass:
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(5f);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(w / 2, h / 2, r, paint);
		canvas.drawCircle(w / 2, h / 2, r - 6, paint);
		// This ring's radius (r+84)/2 is a quarter of the shorter side, for example 270 for a
		// 1080-wide view.
		canvas.drawCircle(w / 2, h / 2, (r + 84) / 2, paint);

		// The outer ring again, drawn over the rotating horizon
		paint.setColor(Color.WHITE);
		canvas.drawCircle(w / 2, h / 2, r - 3, paint);

		//Magnetic north:
		if (tndeg!=magnorth) {
			canvas.save();
			canvas.rotate(-magnorth, w / 2, h / 2);
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(2f);
			paint.setPathEffect(dasheffect);
			paint.setARGB(100, 100, 255, 200);
			canvas.drawRect(w / 2, 0, w / 2 + 1, h, paint);
			paint.setPathEffect(null);
			canvas.restore();
		}
		
		//Draw accelerometer ball:
		boolean half=false;
		if (!half) {
			paint.setColor(Color.argb(80, 200, 200, 200));
			paint.setStyle(Style.FILL);
			// The ball moves left for positive roll and down for positive pitch, each scaled by a
			// third of the side; with w = 1080, a roll of 0.5 shifts it 180 px left of centre.
			canvas.drawCircle((w/2f) - (MyMET.getRoll() * (w/3f)), (h/2f) + (MyMET.getPitch() * (h/3f)), r/4, paint);
		}
	}
	
	/**
	 * Fills the triangle through the three points with drawVertices, then draws a path along the
	 * same points with the paint's current style to outline the head.
	 */
	private void drawArrow(Point[] point, Canvas canvas, Paint paint) {
		float[]v=new float[8];
		v[0]=point[0].x; v[1]=point[0].y;
		v[2]=point[1].x; v[3]=point[1].y;
		v[4]=point[2].x; v[5]=point[2].y;
		v[6]=point[0].x; v[7]=point[0].y;
		canvas.drawVertices(VertexMode.TRIANGLES, 8, v, 0, null, 0, null, 0, null, 0, 0, paint);

		//outline to separate the head
		Path path=new Path();
		path.moveTo(point[0].x, point[0].y);
		path.lineTo(point[1].x, point[1].y);
		path.lineTo(point[2].x, point[2].y);
		canvas.drawPath(path, paint);
	}

}
