/*
 * Draws a battery gauge whose fill height and colour follow the device battery level, with a
 * settings icon in the top-right corner. The shape is defined in fixed units around the view
 * centre and mapped to pixels once, on the first draw, when initLayout builds the paths and
 * rectangles that onDraw reuses. updateFromBattery reads the sticky battery intent at construction
 * and on every broadcast received while attached. setLevel then recomputes colour and fill and
 * invalidates. While charging, a posted runnable cycles the drawn fill upward in steps of 5, while
 * the printed percent keeps the real value.
 */
package pt.jalbezo.easylauncher.customviews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;

import pt.jalbezo.easylauncher.R;

public class BatteryStatus extends View {
	/**
	 * Shape rectangles in design units. The view maps 256 units onto its shorter half-side, so
	 * these sit inside a 512-unit square centred on the view.
	 */
	private static final Rect bodyRect = new Rect(-110, -176, 110, 220);
	private static final Rect capRect = new Rect(-44, -220, 44, -177);
	private static final Rect levelRect = new Rect(-44, -110, 44, 154);
	private static final Rect outlineRect = new Rect(-66, -120, 66, 164);
	private static float screenDensity = 1f;
	/**
	 * Static, so every instance writes the same field and readers see the last area computed, in
	 * the parent's coordinates.
	 */
	public static Rect settingsTouchArea = new Rect(0, 0, 0, 0);
	private final Rect outlineBounds = new Rect();
	private final Rect levelBounds = new Rect();
	private final Rect fillBounds = new Rect();
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final Path levelPath = new Path();
	private final Path boltPath = new Path();
	private final Path currentPath = new Path();
	private final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	private Rect batteryRect = null;
	private Path chargingPath = new Path();
	private Path dischargingPath = new Path();
	private int measuredSize = 0;
	private float scale = 1;
	private Paint textPaint = null;
	private float textBaseline = 0f;
	private boolean receiverRegistered = false;
	/**
	 * level drives the drawn fill height and colour, and percent is the real battery value printed
	 * as text; the two differ only while the charging animation runs.
	 */
	private int level = 50;
	private int percent = level;
	private int gradientColor = 0xff00cf00;
	private boolean charging = false;
	private boolean initialized = false;
	private Drawable settingsIcon;
	private final int iconPadding;
	/**
	 * Each tick raises the drawn level by 5 and wraps past 100 to 0, e.g. 95, 100, then 0. It
	 * re-posts itself only while charging, so it stops on the first tick after charging ends.
	 */
	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			if (charging) {
				int newLevel = level + 5;
				if (newLevel > 100) {
					newLevel = 0;
				}
				setLevel(newLevel, percent);
				postDelayed(animator, 500);
			}
		}
	};
	/**
	 * All three actions lead to the same re-read of the sticky battery intent; this intent's own
	 * extras are not used.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				updateFromBattery();
			}
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				updateFromBattery();
			}
			if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				updateFromBattery();
			}
		}
	};
	private int centerX = 0;
	private int centerY = 0;

	public BatteryStatus(Context context) {
		this(context, null);
	}

	public BatteryStatus(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BatteryStatus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Raw indexes into the BatteryStatus styleable: 1 is read as the icon drawable and 0 as
		// the padding dimension.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BatteryStatus);
		settingsIcon = ta.getDrawable(1);
		iconPadding = (int) ta.getDimension(0, 0f);
		ta.recycle();

		// Stored in a static field before the fallback icon is built, because DotsDrawable reads
		// the density through the static getter in its constructor.
		setDisplayDensity(getContext().getResources().getDisplayMetrics().density);

		if (settingsIcon == null) {
			settingsIcon = new DotsDrawable();
		}

		// The density is truncated before multiplying, so a density of 1.5 gives 128 pixels and
		// 2.0 gives 256.
		int baseSize = 128 * (int) getDisplayDensity();

		setMinimumWidth(baseSize);
		setMinimumHeight(baseSize);

		// Gives the first draw real values; if the device is charging, this also posts the
		// animator, because charging starts out false.
		updateFromBattery();
	}

	private float translateX(float value) {
		return centerX + value;
	}

	private float unitToX(int value) {
		return translateX(unitToPixels(value));
	}

	/**
	 * When vertical is true the value maps to a y coordinate, otherwise to x.
	 */
	private float unitToCoord(int value, boolean vertical) {
		return vertical ? translateY(unitToPixels(value)) : translateX(unitToPixels(value));
	}

	/**
	 * Converts a unit rectangle to pixels around the centre and rounds each edge to the nearest
	 * integer.
	 */
	private Rect mapRect(Rect rect) {
		Rect ret = new Rect();
		toRectF(rect).round(ret);
		return ret;
	}

	/**
	 * Calls that change neither value are ignored, so repeated identical broadcasts cause no
	 * redraw.
	 */
	private void setLevel(int levelPercent, int percentValue) {
		if ((levelPercent != level) || (percentValue != percent)) {
			level = levelPercent;
			percent = percentValue;
			updateColor();
			updateFillRect();
			invalidate();
		}
	}

	private void drawPercent(Canvas canvas) {
		// While charging below 100 the text sits on the fill's top edge and moves with the
		// animation; otherwise it is centred on the body. textBaseline is negative, so subtracting
		// it lowers the baseline by half the glyph height, e.g. ascent -30 and descent 8 give -11
		// and move the baseline 11 pixels down.
		canvas.drawText(percent + "%", centerX, (charging && (percent != 100) ? fillBounds.top : batteryRect.centerY()) - textBaseline, textPaint);
	}

	private float translateY(float value) {
		return centerY + value;
	}

	private float unitToPixels(int unit) {
		return unit * scale;
	}

	private static int minInt(int first, int second) {
		return first >= second ? second : first;
	}

	private RectF toRectF(Rect rect) {
		return new RectF(unitToX(rect.left), unitToCoord(rect.top, true), unitToX(rect.right), unitToCoord(rect.bottom, true));
	}

	/**
	 * Must run after layout because it reads getWidth and getHeight, and onDraw calls it only
	 * once. The paths are appended to, not reset, so it depends on initialized staying true
	 * afterwards.
	 */
	private void initLayout() {
		centerX = getWidth() >> 1;
		centerY = getHeight() >> 1;

		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/broadway.ttf");
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(tf);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(measuredSize * 0.16f);
		textPaint.setColor(0xff000000);
		textBaseline = ((textPaint.descent() + textPaint.ascent()) / 2f);

		// A 400x300 view gives centre (200,150) and scale 150/256 ≈ 0.586, so the body top at -176
		// units lands near y = 150 - 103 = 47.
		scale = minInt(centerX, centerY) / 256f;
		levelBounds.set(mapRect(levelRect));

		// zoom out a little bit, to leave space for the outline
		levelBounds.inset(-1, -1);
		outlineBounds.set(mapRect(outlineRect));

		float radius = unitToPixels(30);

		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xffcccccc);
		strokePaint.setStrokeWidth((int) getDisplayDensity());

		// Bolt outline in units. It is cut out of the body in chargingPath and also stroked on top
		// in onDraw.
		boltPath.moveTo(unitToX(22), centerY);
		boltPath.lineTo(unitToX(66), centerY);
		boltPath.lineTo(unitToX(-22), unitToCoord(164, true));
		boltPath.lineTo(unitToX(-22), unitToCoord(44, true));
		boltPath.lineTo(unitToX(-66), unitToCoord(44, true));
		boltPath.lineTo(unitToX(22), unitToCoord(-120, true));
		boltPath.close();

		// Inset the level a bit
		RectF levelRect = new RectF(levelBounds);
		levelRect.inset(1, 1);

		levelPath.addRect(levelRect, Path.Direction.CW);

		batteryRect = mapRect(bodyRect);

		Path outline = new Path();
		// Even-odd filling turns a shape added inside the body into a hole. The level window in
		// dischargingPath and the bolt in chargingPath show as gaps, and the separately drawn fill
		// rectangle covers their lower part.
		outline.setFillType(Path.FillType.EVEN_ODD);
		outline.addRoundRect(new RectF(batteryRect), radius, radius, Path.Direction.CW);
		outline.addRect(new RectF(mapRect(capRect)), Path.Direction.CW);

		dischargingPath = new Path(outline);
		dischargingPath.addPath(levelPath);

		chargingPath = new Path(outline);
		chargingPath.addPath(boltPath);

		int right = getWidth();
		// Places the icon at its intrinsic size, iconPadding in from the top and right edges.
		Rect settingsRect = new Rect(right - iconPadding - settingsIcon.getIntrinsicWidth(), iconPadding, right - iconPadding, iconPadding + settingsIcon.getIntrinsicHeight());
		settingsIcon.setBounds(settingsRect.left, settingsRect.top, settingsRect.right, settingsRect.bottom);
		// Any icon, given or fallback, gets the fallback's click area around it.
		setSettingsTouchRect(32 * (int) getDisplayDensity());

		initialized = true;
		// Called after initialized is set, since updateFillRect does nothing before that.
		updateFillRect();
	}

	private void updateFromBattery() {
		// With a null receiver the call returns the last sticky ACTION_BATTERY_CHANGED intent
		// without registering anything.
		Intent batteryStatusIntent = getContext().registerReceiver(null, batteryFilter);
		if (batteryStatusIntent == null) {
			return;
		}
		int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
		// Scales the raw level to a percentage, e.g. level 73 on a scale of 200 gives (int) 36.5 =
		// 36.
		int batteryLevel = (int) (100 * ((float) batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)));
		// Besides attach, the animator is posted only when the charging state flips, which avoids
		// stacking several runnables.
		if (charging != isCharging) {
			charging = isCharging;
			postDelayed(animator, 500);
		}
		// While charging, the drawn level keeps the animator's value and only the printed percent
		// follows the battery.
		setLevel(charging ? level : batteryLevel, batteryLevel);
	}

	/**
	 * Red stays full up to 36 and then falls linearly to 0 at 100, while green rises linearly to
	 * 191 at 36 and stays there. For example, level 18 gives (255, 95, 0), level 68 gives (127,
	 * 191, 0) and level 100 gives (0, 191, 0).
	 */
	private int getColorGradientLevel() {
		int tmpR, tmpG;
		// red
		if (level > 36) {
			tmpR = 0xFF * (100 - level) / 64;
		} else {
			tmpR = 0xFF;
		}
		// green
		if (level < 36) {
			tmpG = 0xBF * level / 36;
		} else {
			tmpG = 0xBF;
		}
		return Color.rgb(tmpR, tmpG, 0);
	}

	private void updateColor() {
		gradientColor = getColorGradientLevel();
	}

	private void updateFillRect() {
		if (initialized) {
			// Charging fills the wider outline area; otherwise the level window is filled. The top
			// moves down by the empty share, so a 200-pixel-tall area at level 25 gets top += 150.
			fillBounds.set(charging ? outlineBounds : levelBounds);
			fillBounds.top += fillBounds.height() * (100 - level) / 100;
		}
	}

	private static float getDisplayDensity() {
		return screenDensity;
	}

	private static void setDisplayDensity(float displayDensity) {
		screenDensity = displayDensity;
	}

	/**
	 * Builds a box from the view's top-right corner covering the icon plus clickArea and twice the
	 * padding, offset by getLeft and getTop. For example, width 400, padding 8, clickArea 64 and a
	 * 64-pixel icon give area 80 and the box (256, 0, 400, 144).
	 */
	private void setSettingsTouchRect(int clickArea) {
		if (settingsIcon != null) {
			int area = iconPadding * 2 + clickArea;
			Rect boxBounds = new Rect(getWidth() - area - settingsIcon.getIntrinsicWidth(), 0, getWidth(), area + settingsIcon.getIntrinsicHeight());
			boxBounds.offset(getLeft(), getTop());
			setSettingsTouchRect(boxBounds);
		}
	}

	private static void setSettingsTouchRect(Rect rect) {
		settingsTouchArea = rect;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (!receiverRegistered) {
			// We want to be notified from several different actions.
			// ACTION_BATTERY_CHANGED handles charging status changes and battery level changes,
			// the power-related intents handle the charger being plugged or unplugged.
			receiverRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			getContext().registerReceiver(batteryReceiver, filter);
			// Detaching removed the animator, so a view attached while charging starts it again.
			removeCallbacks(animator);
			if (charging) {
				postDelayed(animator, 500);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Acts only if this view registered the receiver, so a detach without a matching attach
		// changes nothing.
		if (receiverRegistered) {
			getContext().unregisterReceiver(batteryReceiver);
			removeCallbacks(animator);
			receiverRegistered = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!initialized) {
			initLayout();
		}
		fillPaint.setColor(gradientColor);
		// currentPath is a reused copy, so switching shapes allocates no new path per frame.
		currentPath.set(charging ? chargingPath : dischargingPath);
		canvas.drawPath(currentPath, fillPaint);

		// Drawn after the body so the fill covers the lower part of the hollow window or bolt.
		canvas.drawRect(fillBounds, fillPaint);

		if (charging) {
			canvas.drawPath(boltPath, strokePaint);
		}
		drawPercent(canvas);

		// The icon is drawn last, on top of the battery.
		settingsIcon.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int measuredWidth = resolveSizeAndState(widthSize, widthMeasureSpec, 0);
		int measuredHeight = resolveSizeAndState(heightSize, heightMeasureSpec, 0);
		// The height becomes the shorter side while the width is kept, so the view is never taller
		// than wide.
		measuredSize = minInt(measuredWidth, measuredHeight);
		setMeasuredDimension(measuredWidth, measuredSize);
	}

	/**
	 * Fallback settings icon made of three vertically stacked dots, centred in its bounds and
	 * sized from the static display density.
	 */
	private final class DotsDrawable extends Drawable {
		private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		private int baseSize = 32;
		private int dotRadius = 2;
		private int dotSpacing = 6;

		DotsDrawable() {
			// Truncated density is used, e.g. 2.0 gives baseSize 64, radius 4 and spacing 12.
			baseSize *= (int) BatteryStatus.getDisplayDensity();
			dotRadius *= (int) BatteryStatus.getDisplayDensity();
			dotSpacing *= (int) BatteryStatus.getDisplayDensity();
			updateSize();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(0xff0000ff);
			strokePaint.setStrokeWidth((int) BatteryStatus.getDisplayDensity());
		}

		/**
		 * getMinimumHeight comes from getIntrinsicHeight, which is never below baseSize, so
		 * smaller bounds are first grown to a baseSize square. That setBounds call re-enters
		 * through onBoundsChange and takes the else branch, where the dots scale with the height
		 * (64 pixels gives radius 4, spacing 12) and the shared touch area is refreshed.
		 */
		private void updateSize() {
			int boxSize = getMinimumHeight();

			if (getBounds().height() < boxSize) {
				setBounds(0, 0, boxSize, boxSize);
			} else {
				dotRadius = getBounds().height() * 2 / 32;
				dotSpacing = getBounds().height() * 6 / 32;
				setSettingsTouchRect(baseSize);
			}
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawCircle(getBounds().centerX(), getBounds().centerY() - dotSpacing, dotRadius, fillPaint);
			canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), dotRadius, fillPaint);
			canvas.drawCircle(getBounds().centerX(), getBounds().centerY() + dotSpacing, dotRadius, fillPaint);
		}

		@Override
		public int getIntrinsicWidth() {
			int boxSize = getBounds().width();
			return (baseSize < boxSize) ? boxSize : baseSize;
		}

		@Override
		public int getIntrinsicHeight() {
			int boxSize = getBounds().height();
			return (baseSize < boxSize) ? boxSize : baseSize;
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
			fillPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			fillPaint.setColorFilter(cf);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			updateSize();
		}
	}
}
