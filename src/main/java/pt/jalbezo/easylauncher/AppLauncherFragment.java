/*
 * Inflates a layout and makes one container in it a launch button: taps in its middle start the
 * stored intent after a short delay, while touches in a band along its edges are consumed.
 * setLayoutId, setContainerId and setLaunchIntent must run before the view is created or tapped.
 */
package pt.jalbezo.easylauncher;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class AppLauncherFragment extends Fragment {


    /**
     * Must name a ViewGroup in the inflated layout, since onCreateView casts the found view.
     */
    int containerId = R.id.ContainerView;
    private int layoutId = 0;

    void setContainerId(int cId) {
        containerId = cId;
    }


    Intent launchIntent = null;

    void setLaunchIntent(Intent launchIntent) {


        // Mutates the caller's Intent before keeping a reference to it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        this.launchIntent = launchIntent;
    }


    boolean isOutsideTouch(View v, MotionEvent event) {

        // Band width is a fifth of the shorter side: a 200x100 view gives padX 20, so a touch at
        // (10, 50) is outside and one at (100, 50) is inside.
        int padX = Math.min(v.getWidth(), v.getHeight()) / 5;

        int x = (int) event.getX();
        int y = (int) event.getY();


        return !(x >= padX && y >= padX && x <= v.getWidth() - padX && y <= v.getHeight() - padX);

    }


    int countResolvers(Intent intent) {

        return getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA).size();
    }


    void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * The Handler uses the calling thread's looper, so call this on a looper thread such as the UI
     * thread, as onClick is; a missing target shows a toast instead of throwing.
     */
    void launchDelayed(final Intent launchIntent) {

        (new Handler()).postDelayed(new Runnable() {

            public void run() {

                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {

                    Toast.makeText(AppLauncherFragment.this.getActivity(), R.string.aa_app_unavailable, Toast.LENGTH_LONG).show();
                }

            }
        }, 50);
    }



    private class LaunchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            launchDelayed(launchIntent);
        }
    }


    private class OutsideTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Consuming a border event keeps it from the view's own touch handling, so no click
            // fires for it.
            if (isOutsideTouch(v, event)) {
                /* Touches near the edges are consumed */
                return true;
            } else {
                /* Touches in the middle reach the click listener */
                return false;
            }
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(layoutId, container, false);

        ViewGroup vg = (ViewGroup) v.findViewById(containerId);

        vg.setOnTouchListener(new OutsideTouchListener());
        vg.setOnClickListener(new LaunchClickListener());

        return v;
    }
}
