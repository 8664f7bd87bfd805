/*
 * Reads padding, shadow size and colour from attributes and builds a ShadowDrawable background
 * from them. setPadding is overridden so padding can only grow past what that background needs.
 */
package pt.jalbezo.easylauncher.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import pt.jalbezo.easylauncher.R;

/**
 * ContainerView is a FrameLayout which has a built-in background drawable with a cast shadow.
 * Its padding is initially set to at least the corner radius plus half of the shadow size.
 * */
public class ContainerView extends FrameLayout {

	public ContainerView(Context context) {
		this(context, null);
	}

	public ContainerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private static int max(int a, int b) {
		return a > b ? a : b;
	}

	private void init(Context context, AttributeSet attrs) {
		float density = getResources().getDisplayMetrics().density;
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ContainerView);

		// defaults to 8dp
		int padding = (int) ta.getDimension(1, 8 * density);
		int shadow = (int) ta.getDimension(2, 6 * density);
		int color = ta.getColor(0, 0xe7f7f7f7);

		ta.recycle();

		// With the defaults at density 2 this is 16 + 12/2 = 22 pixels on each side.
		setMinimumPadding(padding + (shadow >> 1));
		ShadowDrawable shadowDrawable = new ShadowDrawable(density, padding, shadow, color);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			super.setBackground(shadowDrawable);
		} else {
			super.setBackgroundDrawable(shadowDrawable);
		}
	}

	private void setMinimumPadding(int padding) {
		setPadding(padding, padding, padding, padding);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Each side keeps the larger of its current and requested value, so after 22 is set a
		// later request of 10 still leaves 22.
		super.setPadding(
				max(getPaddingLeft(), left),
				max(getPaddingTop(), top),
				max(getPaddingRight(), right),
				max(getPaddingBottom(), bottom)
		);
	}
}
