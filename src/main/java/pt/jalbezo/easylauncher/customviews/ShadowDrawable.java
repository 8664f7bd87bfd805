/*
 * Paints a rounded body rectangle over a soft shadow made of gradient quarter-circles at the
 * corners, gradient strips along the edges and a flat fill in the middle. The constructor derives
 * the shadow size and gradient radius and sets up the paints, and onBoundsChange derives the
 * rectangles that draw uses. One edge routine draws all four sides under rotated canvas
 * transforms.
 */
package pt.jalbezo.easylauncher.customviews;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A ShadowDrawable is a background which has a cast shadow.<br />
 * It supports variable shadow sizes and colours.<br />
 * */
class ShadowDrawable extends Drawable {

	private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final RectF shapeBounds = new RectF();
	private final RectF roundBounds = new RectF();
	private final RectF cornerBounds = new RectF();
	private final RectF innerBounds = new RectF();
	private final float density;
	private final int cornerRadius;
	private final int gradientRadius;
	private int shadowSize;

	// outer, nearly transparent end of the shadow gradient
	private static final int lightShadow = Color.parseColor("#03000000");
	// inner, darker part of the shadow gradient
	private static final int darkShadow = Color.parseColor("#37000000");

	ShadowDrawable(float density, int radius, int shadow, int color) {
		this.density = density;
		cornerRadius = radius;
		// Must come before the gradientRadius assignment, which adds shadowSize. At density 2 with
		// radius 16 and shadow 12: shadowSize = (int)(6 × 1.8 + 0.5 + 2) = 13, and gradientRadius
		// = 29.
		computeShadowSize(shadow >> 1);
		gradientRadius = (cornerRadius + shadowSize);
		// Square of twice the gradient radius at the origin; drawCorner uses its upper-left
		// quarter.
		cornerBounds.set(0f, 0f, gradientRadius << 1, gradientRadius << 1);
		setShadowColor(color);
	}

	// scales the alpha of the color by the given factor (0-255)
	private static int multiplyAlpha(int color, int alpha) {
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return Color.argb((a * alpha / 255), r, g, b);
	}

	private void setShadowColor(int color) {
		int alpha = Color.alpha(color);
		// Alpha is held at 102 or more, so the shadow keeps at least 40% of its own alpha even
		// under a very transparent body colour.
		alpha = alpha < 102 ? 102 : alpha;
		int middleShadow = multiplyAlpha(darkShadow, alpha);
		int[] tmpColors = new int[]{middleShadow, middleShadow, multiplyAlpha(lightShadow, alpha)};

		// The dark band spans the corner radius and fades over the shadow size, e.g. 16/29 ≈ 0.55
		// in the example above.
		float perc = (float) cornerRadius / gradientRadius;

		float[] tmpLocations = new float[]{0f, perc, 1f};

		bodyPaint.setStyle(Paint.Style.FILL);
		bodyPaint.setColor(color);

		if (shadowSize > 0) {
			cornerPaint.setStyle(Paint.Style.FILL);
			cornerPaint.setShader(new RadialGradient(gradientRadius, gradientRadius, gradientRadius, tmpColors, tmpLocations, Shader.TileMode.CLAMP));

			edgePaint.setStyle(Paint.Style.FILL);
			// Runs from dark at y = gradientRadius to light at y = 0, so the strip darkens toward
			// the body, matching the radial corner.
			edgePaint.setShader(new LinearGradient(0f, gradientRadius, 0f, 0f, tmpColors, tmpLocations, Shader.TileMode.CLAMP));
		}
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setColor(middleShadow);
	}

	/**
	 * Each edge is drawn as a top edge with its left corner, under a rotation of 0, 90, 180 or 270
	 * degrees about that edge's starting corner. The length passed is the right or bottom
	 * coordinate to match that edge, and the middle fill is drawn even when there is no shadow.
	 */
	private void drawShadows(Canvas canvas) {
		if (shadowSize > 0) {
			// draw edge top
			int tmpTransform = canvas.save();
			drawEdge(canvas, shapeBounds.right);
			canvas.restoreToCount(tmpTransform);

			// draw edge right
			tmpTransform = canvas.save();
			canvas.translate(shapeBounds.right, 0f);
			canvas.rotate(90f);
			drawEdge(canvas, shapeBounds.bottom);
			canvas.restoreToCount(tmpTransform);

			// draw edge bottom
			tmpTransform = canvas.save();
			canvas.translate(shapeBounds.right, shapeBounds.bottom);
			canvas.rotate(180f);
			drawEdge(canvas, shapeBounds.right);
			canvas.restoreToCount(tmpTransform);

			// draw edge left
			tmpTransform = canvas.save();
			canvas.translate(shapeBounds.left, shapeBounds.bottom);
			canvas.rotate(270f);
			drawEdge(canvas, shapeBounds.bottom);
			canvas.restoreToCount(tmpTransform);
		}
		canvas.drawRect(innerBounds, backPaint);
	}

	private void drawEdge(Canvas canvas, float max) {
		drawCorner(canvas);
		drawSide(canvas, max - gradientRadius);
	}

	private void computeShadowSize(int size) {
		shadowSize = (int) (size * 1.8f + 0.5 + density);
	}

	private void drawCorner(Canvas canvas) {
		// Sweeps from 180 to 270 degrees, the upper-left quarter, whose centre is the radial
		// gradient's centre.
		canvas.drawArc(cornerBounds, 180f, 90f, true, cornerPaint);
	}

	private void drawSide(Canvas canvas, float min) {
		// Strip between the two corners, gradientRadius tall, ending gradientRadius before the end
		// of the edge.
		canvas.drawRect(gradientRadius, 0f, min, gradientRadius, edgePaint);
	}

	@Override
	public void draw(Canvas canvas) {
		drawShadows(canvas);
		// shift the body slightly left and up over the shadow
		canvas.translate(-density, -(shadowSize >> 2));
		canvas.drawRoundRect(roundBounds, cornerRadius, cornerRadius, bodyPaint);
		// Undoes the shift so the canvas is returned as received; with shadowSize 13 the body was
		// moved 3 pixels up.
		canvas.translate(density, shadowSize >> 2);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		shapeBounds.set(getBounds());
		roundBounds.set(getBounds());
		// The body sits shadowSize inside the bounds, and the flat middle shadow sits
		// gradientRadius inside, where the edges and corners end.
		roundBounds.inset(shadowSize, shadowSize);
		innerBounds.set(shapeBounds);
		innerBounds.inset(gradientRadius, gradientRadius);
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha and colour filter reach only the body paint; the shadow paints keep their own.
		bodyPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		bodyPaint.setColorFilter(cf);
	}
}
