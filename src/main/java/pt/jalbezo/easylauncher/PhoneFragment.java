/*
 * Phone tile that replaces the base click handling with its own listener on the container view.
 * Each click starts from a plain dialer intent. When setting "b1" is on (the default is true), the
 * click asks for contact permissions and, once they are granted, switches to the in-app
 * PhoneActivity.
 */
package pt.jalbezo.easylauncher;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.jalbezo.easylauncher.trial.SettingsManager;
import pt.jalbezo.easylauncher.customviews.ContainerView;
import pt.jalbezo.easylauncher.phone.PhoneActivity;

public class PhoneFragment extends AppLauncherFragment {
	public PhoneFragment() {
		setLayoutId(R.layout.fragment_phone);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
		                        ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// The listener is attached only when the base class returned a view.
		if (rootView != null) {
			((ContainerView)rootView.findViewById(containerId))
				.setOnClickListener(new PhoneClickListener());
		}
		return rootView;
	}
	
	private class PhoneClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			setLaunchIntent(new Intent(Intent.ACTION_DIAL));
			SettingsManager sm = SettingsManager.getInstance(getActivity());
			if (sm.getBoolean("b1", true)) {
				if (!pt.jalbezo.easylauncher.trial.PermissionHelper.requestContactPermissions(getActivity())) {
					// When permissions are not granted, nothing is launched on this click, but
					// launchIntent has already been reset to the dialer.
					return;
				}
				setLaunchIntent(new Intent(getActivity(), PhoneActivity.class));
			}
			// launchIntent is whichever intent was set last above: PhoneActivity when "b1" is on,
			// otherwise ACTION_DIAL.
			launchDelayed(launchIntent);
		}
	}
}
