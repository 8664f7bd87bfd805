/*
 * Settings screen showing trial status and an in-app purchase button. onCreate fetches the
 * BillingManager singleton, hides the trial section for premium users and binds the preference
 * switches. onResume starts a countdown that updates about once per second and stops when the
 * activity pauses or the time runs out. The unlock button starts the purchase flow with a request
 * code that onActivityResult matches. A valid purchase there marks the user premium and hides the
 * trial section.
 */
package pt.jalbezo.easylauncher;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import pt.jalbezo.easylauncher.trial.BillingManager;
import pt.jalbezo.easylauncher.trial.SettingsManager;

public class SettingsActivity extends Activity {
	/**
	 * Created during construction on the main thread, so posted runnables update views on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private TextView timeLeftView = null;
	/**
	 * Set in onResume and cleared in onPause; the countdown reschedules itself only while this is
	 * true.
	 */
	private boolean resumed = false;
	private BillingManager trial = null;

	private final Runnable updateTimeRunnable = new Runnable() {
		@Override
		public void run() {
			int secondsLeft = trial.getTrialSecondsLeft();

			timeLeftView.setText(trial.formatRemaining(secondsLeft));
			// Once secondsLeft reaches zero, or after onPause, no further post is made; the next
			// onResume starts the countdown again.
			if (resumed && (secondsLeft > 0)) {
				// Delay example: with now=12340 ms, (12340/1000)*1000 is 12000, plus 1005 gives
				// 13005, and minus now leaves 665 ms, so the next tick lands 5 ms after the
				// 13-second mark.
				long now = System.currentTimeMillis();

				// Run again just after the next full second.
				handler.postDelayed(updateTimeRunnable, (now / 1000) * 1000 + 1005 - now);
			}
		}
	};

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	private void setTrialHidden(boolean hidden) {
		View trialContainer = findViewById(R.id.trialContainer);
		if (trialContainer != null) {
			trialContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}

	public void billingOnUnlockFullVersionButtonClicked(View view) {
		PendingIntent pendingIntent = BillingManager.getInstance(SettingsActivity.this)
				.getBuyIntent();
		// When getBuyIntent returns null, the click does nothing.
		if (pendingIntent != null) {
			try {
				// The request code 35283 must match the one checked in onActivityResult.
				startIntentSenderForResult(
						pendingIntent.getIntentSender(),
						35283,
						new Intent(),
						0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Applied after finish so that leaving uses the parent_in/settings_out pair, the reverse
		// of the transition set in onCreate.
		overridePendingTransition(R.anim.parent_in, R.anim.settings_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 35283) {
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), getString(R.string.aa_billing_canceled), Toast.LENGTH_LONG).show();
				// A cancelled purchase shows the trial section again.
				setTrialHidden(false);
			} else if (resultCode == Activity.RESULT_OK) {
				String message = getString(R.string.aa_billing_error);
				// When the extra is missing, the empty default skips parsing and leaves the error
				// message to be shown.
				String s = data.getExtras().getString("INAPP_PURCHASE_DATA", "");

				if (!s.isEmpty()) {
					try {
						JSONObject jo = new JSONObject(s);
						String sku = jo.getString("productId");
						String payload = jo.getString("developerPayload");
	
						// Only this product ID with the matching developer payload counts as a
						// purchase; any other value, or a JSON parse failure, keeps the error
						// toast.
						if (sku.equals("freemium") &&
								payload.equals("YOUR_DEVELOPER_PAYLOAD")) {
							message = getString(R.string.aa_billing_thanks_for_your_support);
							trial.setPremium(true);
							setTrialHidden(true);
						}
					} catch (JSONException e) {
					}
				}

				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		overridePendingTransition(R.anim.settings_in, R.anim.parent_out);
		// Show the Up button in the action bar.
		setupActionBar();
		trial = BillingManager.getInstance(SettingsActivity.this);
		// Premium users never see the trial section.
		setTrialHidden(trial.isPremium());

		Button ug = (Button)findViewById(R.id.unlock_fullVersion_button);
		// The button is labelled for purchase and enabled only while the billing service is bound;
		// otherwise it shows the unavailable text and cannot be pressed.
		ug.setText(trial.isServiceBound() ? R.string.aa_billing_unlock_full_version : R.string.aa_billing_unavailable);
		ug.setEnabled(trial.isServiceBound());

		timeLeftView = (TextView)findViewById(R.id.timeLeft);

		((TextView)findViewById(R.id.firstInstall)).setText(trial.getTrialStartDate());

		SettingsManager.getInstance(this).bindSwitches(SettingsActivity.this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onNavigateUp() {
		// Up closes the screen through finish(), which also applies the exit animation.
		finish();
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings:
				Intent intent = pt.jalbezo.easylauncher.trial.AppList.getInstance().getLaunchIntent("settings", SettingsActivity.this);
				// NEW_TASK starts the target in its own task; if no activity matches, a toast is
				// shown instead.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.aa_app_unavailable, Toast.LENGTH_LONG).show();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Premium users get no countdown.
		if (!trial.isPremium()) {
			// post runs the first tick immediately; after that, the runnable schedules itself.
			handler.post(updateTimeRunnable);
		}
	}
}
