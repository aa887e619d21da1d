/*
 * Draws a pie from a list of slices, each giving its own sweep angle, laid end to end from twelve
 * o'clock. setData swaps the list and, when animation is on, runs progress from 0 to 1 over 500
 * ms, redrawing each frame so every sweep is scaled by it. onDraw also places each label at 60% of
 * the radius on the slice's middle angle and stores that point on the slice.
 */
package com.valrotia.android.stock.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Pie chart of PieSlice entries, drawn clockwise from twelve o'clock, each in its kind's colour,
 * optionally with its percentage (or label) inside the slice and with the slices growing in.
 */
public class PieView extends View {
	private ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
	private boolean showLabels = true;
	private boolean animated = true;
	// Share of each slice drawn so far; below 1 only while the pie grows in.
	private float progress = 1f;
	private Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public PieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		slicePaint.setStyle(Paint.Style.FILL);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
		invalidate();
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public void setData(ArrayList<PieSlice> data) {
		// A null list becomes an empty one, so onDraw's loop needs no null check.
		slices = data != null ? data : new ArrayList<PieSlice>();
		if (animated) {
			ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
			animator.setDuration(500);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					progress = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		} else {
			// Without animation the pie is drawn whole at once.
			progress = 1f;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The pie fits the smaller padded side; a view with no room left draws nothing.
		float radius = Math.min(width, height) / 2;
		if (radius <= 0)
			return;
		float centerX = getPaddingLeft() + width / 2;
		float centerY = getPaddingTop() + height / 2;
		oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

		// Canvas angles run clockwise from three o'clock, so -90 starts at twelve.
		float startAngle = -90;
		for (PieSlice slice : slices) {
			// At progress 0.5 a 90° slice draws 45°, and the next slice starts where that
			// shortened one ends, so the whole pie grows in together.
			float sweep = slice.getSweepAngle() * progress;
			// A slice without a kind is not painted but still advances startAngle, leaving a gap,
			// and may still get a label.
			if (slice.hasKind()) {
				slicePaint.setColor(slice.getKind());
				canvas.drawArc(oval, startAngle, sweep, true, slicePaint);
			}
			if (showLabels && sweep > 0) {
				double middle = Math.toRadians(startAngle + sweep / 2);
				// Label on the slice's bisector at 60% of the radius: radius 100, start -90 and
				// sweep 90 give a middle of -45°, so the point is (centerX + 42.4, centerY -
				// 42.4).
				slice.setPosition(centerX + (float) (radius * 0.6 * Math.cos(middle)), centerY + (float) (radius * 0.6 * Math.sin(middle)));
				// The slice's own label wins over its percentage text.
				String text = slice.getLabel() != null ? slice.getLabel() : slice.getPercentText();
				canvas.drawText(text, slice.getPosX(), slice.getPosY(), labelPaint);
			}
			startAngle += sweep;
		}
	}
}
