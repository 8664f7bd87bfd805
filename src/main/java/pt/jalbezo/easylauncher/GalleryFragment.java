/*
 * Gallery tile that first tries a generic main intent for gallery apps. When nothing resolves that
 * intent, it falls back to the intent AppList returns for "gallery".
 */
package pt.jalbezo.easylauncher;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class GalleryFragment extends AppLauncherFragment {
	public GalleryFragment() {
		setLayoutId(R.layout.fragment_gallery);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Intent galleryIntent = new Intent(Intent.ACTION_MAIN);
		galleryIntent.addCategory("android.intent.category.DEFAULT");
		// CATEGORY_APP_GALLERY exists only from API 15, so older systems keep just the DEFAULT
		// category.
		if (Build.VERSION.SDK_INT >= 15) {
			galleryIntent.addCategory(Intent.CATEGORY_APP_GALLERY);
		}

		// Fallback applies only when countResolvers reports zero matches for the built intent.
		if (countResolvers(galleryIntent) == 0) {
			galleryIntent = pt.jalbezo.easylauncher.trial.AppList.getInstance().getLaunchIntent("gallery", getActivity());
		}
		setLaunchIntent(galleryIntent);
	}
}
