/*
 * Entry activity that prepares the app list, checks the license and enforces the trial. onCreate
 * initializes the AppList and BillingManager singletons and, unless PremiumState is already set,
 * runs a license check on a new thread whose callback either marks PremiumState or shows
 * LicenseDialogFragment. onStart shows BillingDialogFragment when BillingManager reports neither
 * premium nor trial time left. Both dialogs end the activity when dismissed unless the user chose
 * retry or settings, and the billing path also clears this package's default-activity preferences.
 */
package pt.jalbezo.easylauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.l;

import pt.jalbezo.easylauncher.phone.PhoneActivity;
import pt.jalbezo.easylauncher.trial.AppList;
import pt.jalbezo.easylauncher.trial.BillingManager;
import pt.jalbezo.easylauncher.trial.PermissionHelper;
import pt.jalbezo.easylauncher.trial.PremiumState;

public class StartActivity extends Activity {


    /**
     * Static so it survives activity recreation; set when the billing dialog builds and cleared
     * when it is destroyed, it stops onStart from stacking a second copy.
     */
    private static boolean billingDialogShown = false;
    private PowerManager.WakeLock wakeLock = null;
    private DialogFragment dialog = null;
    private PremiumState policyState = null;
    private LicenseChecker licenseChecker = null;
    private LicenseCheckerCallback licenseCallback = null;
    private l policy = null;

    private BillingManager billingManager = null;


    public static class LicenseDialogFragment extends DialogFragment {

        /**
         * Set by the retry button so the dismissal that follows does not finish the activity.
         */
        boolean retryPressed = false;

        /**
         * The reason number picks the dialog's texts and buttons in onCreateDialog.
         */
        public static LicenseDialogFragment newInstance(int policyReason) {

            LicenseDialogFragment f = new LicenseDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", R.string.aa_info_all_ok);
            args.putInt("policyReason", policyReason);
            f.setArguments(args);
            return f;
        }


        /**
         * Every dismissal except one after retry finishes the activity, whatever button or back
         * press caused it.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Activity activity = getActivity();
            if (activity instanceof StartActivity) {
                if (!retryPressed)
                    ((StartActivity) activity).quit();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            int policyReason = getArguments().getInt("policyReason");

            // Reason 291 switches the message and positive button to the retry texts; 256 changes
            // the title and hides the quit button.
            boolean recheckingNow = (policyReason == 291);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_warning_black_32dp)
                    ;

            dialog.setTitle((policyReason == 256) ?
                    R.string.aa_unlicensed_dialog_ok_button
                    : R.string.aa_unlicensed_dialog_title);

            dialog.setMessage(recheckingNow ? R.string.aa_unlicensed_dialog_retry_body
                    : R.string.aa_unlicensed_dialog_body);
            dialog.setPositiveButton(recheckingNow ? R.string.aa_unlicensed_dialog_retry_button :
                            R.string.aa_unlicensed_dialog_download_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if (recheckingNow) {
                                // Set before checkLicense so the dismissal that follows this click
                                // leaves the activity running for the new result.
                                retryPressed = true;

                                ((StartActivity) getActivity()).checkLicense();

                            } else {

                                ((StartActivity) getActivity()).openMarketPage();
                            }

                        }
                    }
            );

            if (policyReason != 256) {
                dialog.setNegativeButton(R.string.aa_dialog_quit_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((StartActivity) getActivity()).quit();
                            }
                        }
                );
            }

            return dialog.create();

        }

    }


    public static class BillingDialogFragment extends DialogFragment {

        /**
         * Set by the settings button so the following dismissal does not clear defaults and quit.
         */
        boolean buyStarted = false;

        public static BillingDialogFragment newInstance() {

            return new BillingDialogFragment();

        }


        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Activity activity = getActivity();
            if (activity instanceof StartActivity) {
                // Any other dismissal, including back or the quit button, clears this app's
                // preferred activities and finishes.
                if (!buyStarted)
                    ((StartActivity) activity).clearDefaultAndQuit();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            billingDialogShown = false;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_warning_black_32dp)
                    ;

            dialog.setTitle(R.string.aa_billing_dialog_title);
            dialog.setMessage(R.string.aa_billing_dialog_body);

            dialog.setPositiveButton(R.string.aa_billing_dialog_ok_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            buyStarted = true;
                            ((StartActivity) getActivity()).openSettings();
                        }
                    }
            );

            dialog.setNegativeButton(R.string.aa_dialog_quit_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((StartActivity) getActivity()).clearDefaultAndQuit();
                        }
                    }
            );

            billingDialogShown = true;


            return dialog.create();

        }

    }


    /**
     * a marks PremiumState premium so later starts skip the check; b shows the license dialog with
     * the given reason unless the activity is finishing; c ignores the error.
     */
    private class LicenseCallback implements LicenseCheckerCallback {
        @Override
        public void a(int policyReason) {
            policyState.setPremium(true);
        }

        @Override
        public void b(int policyReason) {
            if (!isFinishing()) {
                showLicenseDialog(policyReason);
            }
        }

        @Override
        public void c(int applicationError) {

        }
    }

    private void checkLicense() {

        // Needs licenseChecker and licenseCallback, which only startLicenseCheck's thread creates;
        // the retry button calls this again with the same checker.
        licenseChecker.checkAccess(licenseCallback);
    }
    private void showLicenseDialog(int reason) {

        DialogFragment newFragment = LicenseDialogFragment.newInstance(reason);
        newFragment.show(getFragmentManager(), "dialog");
    }

    private void startLicenseCheck(Context context) {

        // Skips the check entirely once PremiumState is premium; checker, callback and policy are
        // created on the new thread, not the UI thread.
        if (!policyState.isPremium()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    licenseCallback = new LicenseCallback();
                    licenseChecker = new LicenseChecker(context, getPolicy(context),
                            "YOUR_BASE64_PUBLIC_KEY");
                    checkLicense();
                }
            }).start();
        }
    }
    private l getPolicy(Context context) {
        if (policy == null) {
            String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            AESObfuscator obfuscator = new AESObfuscator(DefaultKeyHolder.keyBytes,
                    getPackageName(), deviceId);
            policy = new l(context, obfuscator);
        }
        return policy;
    }

    private void quit() {

        finish();
    }

    private void openMarketPage() {

        // Opens this app's store listing by package name, then finishes this activity.
        Uri marketUri = Uri.parse("http://market.android.com/details?id=" + getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        startActivity(marketIntent);
        finish();
    }


    private void clearDefaultAndQuit() {
        // Drops any default-app choice pointing at this package, such as being the default home,
        // before finishing.
        getPackageManager().clearPackagePreferredActivities(getPackageName());
        finish();
    }

    private void openSettings() {

        Intent intent = new Intent(StartActivity.this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }



    @Override
    public void onBackPressed() {

        // Resolves the default home activity; when it belongs to this package back is ignored,
        // otherwise the usual back handling runs.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (!res.activityInfo.packageName.equals(getPackageName())) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);


        // Loads the sorted package names now so later AppList lookups have a PackageManager and
        // data.
        AppList.getInstance().init(this);

        policyState = PremiumState.getInstance();

        // The first call builds the singleton, which sets up trial timestamps and binds the
        // billing service; onDestroy releases it.
        billingManager = BillingManager.getInstance(this);
        
        startLicenseCheck(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // licenseChecker may still be null if the thread has not run yet or the check was skipped.
        if (licenseChecker != null) licenseChecker.onDestroy();
        if (billingManager != null) billingManager.release(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            // Request code 1 opens PhoneActivity when PermissionHelper.requestContactPermissions
            // returns true, and the system dialer otherwise.
            case 1:
                if (PermissionHelper.requestContactPermissions(this)) {

                    Intent intent = new Intent(this, PhoneActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else {

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the static flag is what keeps to one billing dialog at a time.
        if (!billingManager.canUse()) {
            if (!billingDialogShown) {

                dialog = BillingDialogFragment.newInstance();
                dialog.show(getFragmentManager(), "billingDialog");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dialog != null) dialog.onStop();
    }

}
