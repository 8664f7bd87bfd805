/*
 * SMS tile that builds a launch intent for the messaging app. From KitKat on it uses
 * CATEGORY_APP_MESSAGING pinned to the default SMS package, while older systems rely on the
 * mms-sms MIME type.
 */
package pt.jalbezo.easylauncher;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;

public class SmsFragment extends AppLauncherFragment {
	public SmsFragment() {
		setLayoutId(R.layout.fragment_sms);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Intent smsIntent = new Intent(Intent.ACTION_MAIN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			smsIntent.addCategory(Intent.CATEGORY_APP_MESSAGING);
			String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());
			// A null or empty default package leaves the intent unpinned, so any messaging app may
			// handle it.
			if ((defaultSmsPackage != null) && !defaultSmsPackage.isEmpty()) {
				smsIntent.setPackage(defaultSmsPackage);
			}
		} else {
			smsIntent.setType("vnd.android-dir/mms-sms");
		}
		setLaunchIntent(smsIntent);
	}
}
