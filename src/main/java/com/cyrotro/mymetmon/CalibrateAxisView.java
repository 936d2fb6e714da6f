/*
 * Draws a ring of markers, one per 2 degrees, whose brightness reflects the hits recorded in the
 * shared MyMET.positionSeen array. It rereads that array on every redraw and keeps no state beyond
 * reusable drawing objects.
 */
package com.cyrotro.mymetmon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CalibrateAxisView extends View {
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect=new RectF();
	
	public CalibrateAxisView(Context context) {
		super(context);
		initvars();
	}

	public CalibrateAxisView(Context context, AttributeSet attrib) {
		super(context, attrib);
		initvars();
	}

	private void initvars() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),	MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight();
		int r;
		// The drawing centre is (w/2, h/2); a tall view is squared to its width so the dial sits
		// at its top.
		if (w > h) {
			r = (h / 2) - 84;
			w = h + (w - h);
		} else {
			r = (w / 2) - 84;
			h = w;
		}
		canvas.save();
		// one marker per 2 degrees, brighter where the position was seen more often
		for (int x = 1; x < 359; x += 2) {
			// Each marker sums three neighbouring buckets; marker x = 179 is drawn after 89 turns
			// of 2 degrees, at 178, so bucket 180 (an angle of zero) sits near the bottom.
			int seen = MyMET.positionSeen[x - 1] + MyMET.positionSeen[x] + MyMET.positionSeen[x + 1];
			if (seen > 0) {
				paint.setColor(Color.argb(40, 0, 255, 0));
				if (seen > 2)
					paint.setColor(Color.argb(128, 0, 255, 0));
				rect.set(w / 2 - 25, 25, w / 2 + 25, 100);
				canvas.drawRoundRect(rect, 2, 2, paint);
			}
			canvas.rotate(2f, w / 2, h / 2);
		}
		canvas.restore();
	}

}
