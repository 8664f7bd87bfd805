/*
 * Clock tile whose launch intent depends on where it is touched. Touches inside
 * BatteryStatus.settingsTouchArea choose SettingsActivity, and all others choose the clock intent
 * that AppList returns. Both intents are built in onActivityCreated, so isOutsideTouch relies on
 * that having run first.
 */
package pt.jalbezo.easylauncher;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import pt.jalbezo.easylauncher.customviews.BatteryStatus;

public class ClockFragment extends AppLauncherFragment {
	private Intent settingsIntent = null;
	private Intent clockIntent = null;

	public ClockFragment() {
		setLayoutId(R.layout.fragment_clock);
		setContainerId(R.id.clockContainer);
	}

	@Override
	protected boolean isOutsideTouch(View v, MotionEvent event) {
		// Touches on the battery status area open the settings screen.
		Rect touchArea = BatteryStatus.settingsTouchArea;
		float x = event.getX();
		float y = event.getY();
		// All four bounds are inclusive, so a touch exactly on the right or bottom edge still
		// counts as inside the area.
		if (y >= touchArea.top && y <= touchArea.bottom
				&& x >= touchArea.left && x <= touchArea.right) {
			setLaunchIntent(settingsIntent);
			// The touch is reported as not outside the tile, with the settings intent already
			// chosen.
			return false;
		} else {
			setLaunchIntent(clockIntent);
			return super.isOutsideTouch(v, event);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		settingsIntent = new Intent(getActivity(), SettingsActivity.class);
		clockIntent = pt.jalbezo.easylauncher.trial.AppList.getInstance().getLaunchIntent("clock", getActivity());
		setLaunchIntent(clockIntent);
	}
}
