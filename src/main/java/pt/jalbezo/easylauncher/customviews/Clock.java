/*
 * Draws an analogue clock face with 60 dot marks, the numbers 1 to 12 and hour, minute and second
 * hands around the view centre. While attached, a broadcast receiver for time tick, time set and
 * time-zone changes and a self-rescheduling runnable both call updateTime. updateTime stores the
 * current time as fractional hand positions and invalidates. Sizes are computed once, on the first
 * draw, from the measured size capped at 256 dp, and every drawing step reuses those fields.
 */
package pt.jalbezo.easylauncher.customviews;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Clock extends View {
	private final Handler handler = new Handler();
	private int centerX = 0;
	private int centerY = 0;
	private int faceRadius = 0;
	private int majorMarkRadius = 0;
	private int minorMarkRadius = 0;
	private int markRingRadius = 0;
	private int numberRadius = 0;
	private int secondHandLength = 0;
	private int minuteHandLength = 0;
	private int hourHandLength = 0;
	private Paint markPaint = null;
	private Paint secondPaint = null;
	private Paint minutePaint = null;
	private Paint hourPaint = null;
	private Paint numberPaint = null;
	private float numberBaseline = 0f;
	private GregorianCalendar calendar = null;
	private float milliseconds = 0f;
	private float seconds = 0f;
	private float minutes = 0f;
	private float hours = 0f;
	private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				String tz = intent.getStringExtra("time-zone");
				calendar = new GregorianCalendar(TimeZone.getTimeZone(tz));
			}
			updateTime();
		}
	};
	private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			updateTime();
			long now = System.currentTimeMillis();
			// Schedules the next run 50 ms after the next whole second. At now = 12345 the delay
			// is 12000 + 1050 - 12345 = 705, so the runnable runs at 13050, clear of the second
			// boundary.
			postDelayed(tickRunnable, (now / 1000L) * 1000L + 1050L - now);
		}
	};
	private boolean initialized = false;
	private boolean attached = false;
	/**
	 * Field initializers run after the View constructor, so getResources is usable here.
	 */
	private final float density = getResources().getDisplayMetrics().density;
	private final int maxSize = (int) (256 * density);
	private int measuredSize = maxSize;

	public Clock(Context context) {
		this(context, null);
	}

	public Clock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Clock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns the given percentage of faceRadius, at least 1 pixel, so marks and strokes never
	 * vanish on small faces.
	 */
	private int scaledLength(float scale) {
		int ret = (int) (faceRadius * scale / 100f);
		return ret > 0 ? ret : 1;
	}

	private void initPaints() {
		centerX = getWidth() >> 1;
		centerY = getHeight() >> 1;
		// faceRadius acts as the face's diameter, and the mark ring sits at half of it. A
		// 300-pixel view at density 1 is capped to 256, giving major marks 4, minor marks 2, mark
		// ring 124, text size 28, number radius 96, and hands of 111, 105 and 62 pixels.
		faceRadius = measuredSize > maxSize ? maxSize : measuredSize;
		majorMarkRadius = scaledLength(1.8f);
		// A major mark of 1 would equal the minimum minor mark, so it is raised to 2 to keep hour
		// marks larger.
		majorMarkRadius = (majorMarkRadius == 1) ? 2 : majorMarkRadius;
		minorMarkRadius = scaledLength(1f);
		markRingRadius = (faceRadius >> 1) - majorMarkRadius;

		markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markPaint.setStyle(Paint.Style.FILL);
		markPaint.setColor(0xff000000);
		markPaint.setStrokeWidth(density);

		float textSize = scaledLength(11f);
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/broadway.ttf");
		numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		numberPaint.setTypeface(tf);
		numberPaint.setTextAlign(Paint.Align.CENTER);
		numberPaint.setTextSize(textSize);
		numberPaint.setColor(0xff000000);
		// Negative half of the text height, added in drawTicks so each number is vertically
		// centred on its point.
		numberBaseline = ((numberPaint.descent() + numberPaint.ascent()) / 2f);
		numberRadius = (int) (markRingRadius - textSize);

		secondHandLength = (int) (markRingRadius * 0.9f);
		int strokeWidth = scaledLength(1f);

		secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		secondPaint.setColor(0xffff0000);
		secondPaint.setStrokeWidth(strokeWidth);
		secondPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		minuteHandLength = (int) (markRingRadius * 0.85f);

		minutePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		minutePaint.setColor(0xff000000);
		minutePaint.setStrokeWidth(scaledLength(2f));
		minutePaint.setStyle(Paint.Style.FILL_AND_STROKE);

		hourHandLength = (int) (markRingRadius * 0.5f);

		hourPaint = new Paint(minutePaint);
		hourPaint.setStrokeWidth(scaledLength(3f));

		initialized = true;
	}

	private void drawTicks(Canvas canvas, int x, int y) {
		// The canvas turns 6 degrees per mark around the centre and each dot is drawn straight up
		// from it; every fifth mark is a major one.
		for (int i = 1; i <= 60; i++) {
			canvas.save();
			canvas.rotate((i * 360f) / 60f, x, y);
			canvas.drawCircle(x, y - markRingRadius, (i % 5 == 0) ? majorMarkRadius : minorMarkRadius, markPaint);
			canvas.restore();
		}
		for (int i = 1; i <= 12; i++) {
			// The angle is i times 30 degrees clockwise from 12 o'clock. sin gives x, and cos
			// gives the upward offset, which is subtracted because screen y grows downward; for i
			// = 3 the number sits numberRadius to the right.
			double angle = ((Math.PI / 6.0) * i);
			float offsetX = (float) (Math.sin(angle) * numberRadius);
			float offsetY = ((float) (Math.cos(angle) * numberRadius) + numberBaseline);
			canvas.drawText(Integer.toString(i), (x + offsetX), (y - offsetY), numberPaint);
		}
	}

	@SuppressLint("WrongConstant")
	private void updateTime() {
		// HOUR runs from 0 to 11, and each coarser hand adds the fraction of the finer one. At
		// 3:30:00, minutes is 30 and hours 3.5, turning the hour hand 105 degrees. Seconds carry
		// no milliseconds, so the second hand steps.
		calendar = new GregorianCalendar();
		milliseconds = calendar.get(Calendar.MILLISECOND);
		seconds = calendar.get(Calendar.SECOND);
		minutes = calendar.get(Calendar.MINUTE);
		minutes = minutes + seconds / 60f;
		hours = calendar.get(Calendar.HOUR);
		hours = hours + minutes / 60f;
		invalidate();
	}

	private void drawHourHand(Canvas canvas, int x, int y) {
		Path path = new Path();
		// Each hand is a line from 12 dp behind the centre to its length in front, drawn pointing
		// up and then rotated about the centre.
		path.moveTo(x, y + 12f * density);
		path.lineTo(x, y - hourHandLength);

		canvas.save();
		canvas.rotate((hours / 12f) * 360f, x, y);
		canvas.drawPath(path, hourPaint);
		canvas.restore();
	}

	private void drawMinuteHand(Canvas canvas, int x, int y) {
		Path path = new Path();
		path.moveTo(x, y + 12f * density);
		path.lineTo(x, y - minuteHandLength);

		canvas.save();
		canvas.rotate((minutes / 60f) * 360f, x, y);
		canvas.drawPath(path, minutePaint);
		canvas.restore();
	}

	private void drawSecondHand(Canvas canvas, int x, int y) {
		Path path = new Path();
		path.moveTo(x, y + 12f * density);
		path.lineTo(x, y - secondHandLength);

		canvas.save();
		canvas.rotate((seconds / 60f) * 360f, x, y);
		canvas.drawPath(path, secondPaint);
		canvas.restore();
		// Hub dot of twice the second hand's stroke width, drawn last over the roots of all hands.
		canvas.drawCircle(x, y, secondPaint.getStrokeWidth() * 2f, secondPaint);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (!attached) {
			attached = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			// Broadcasts are delivered on this view's handler. The attached flag keeps the
			// receiver from being registered twice.
			getContext().registerReceiver(timeReceiver, filter, null, handler);
		}
		updateTime();
		// Runs the tick at once; it then re-posts itself aligned to the second until
		// onDetachedFromWindow removes it.
		post(tickRunnable);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (attached) {
			getContext().unregisterReceiver(timeReceiver);
			removeCallbacks(tickRunnable);
			attached = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!initialized) {
			initPaints();
		}
		super.onDraw(canvas);
		drawTicks(canvas, centerX, centerY);
		drawHourHand(canvas, centerX, centerY);
		drawMinuteHand(canvas, centerX, centerY);
		drawSecondHand(canvas, centerX, centerY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int measuredWidth = resolveSizeAndState(widthSize, widthMeasureSpec, 0);
		int measuredHeight = resolveSizeAndState(heightSize, heightMeasureSpec, 0);

		// The height becomes the shorter side while the width is kept.
		measuredSize = measuredWidth <= measuredHeight ? measuredWidth : measuredHeight;
		setMeasuredDimension(measuredWidth, measuredSize);
	}

	@Override
	public String toString() {
		return ((int) hours + ":" + (int) minutes + ":" + (int) seconds + "." + (int) milliseconds);
	}
}
