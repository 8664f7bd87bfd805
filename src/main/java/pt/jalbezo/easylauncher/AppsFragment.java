/*
 * Tile that opens the app list: the base fragment is given the fragment_apps layout and
 * appsCardView container, and the launch intent targets AppsActivity.
 */
package pt.jalbezo.easylauncher;

import android.content.Intent;
import android.os.Bundle;

import pt.jalbezo.easylauncher.appslist.AppsActivity;

public class AppsFragment extends AppLauncherFragment {
	public AppsFragment() {
		setLayoutId(R.layout.fragment_apps);
		setContainerId(R.id.appsCardView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLaunchIntent(new Intent(getActivity(), AppsActivity.class));
	}
}
