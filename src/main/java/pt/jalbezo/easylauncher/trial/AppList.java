/*
 * Process-wide catalogue of launchable apps on the device. init caches the PackageManager and
 * every launcher package name, sorted with com.android packages first, then com.google, then by
 * collation; getLaunchIntent matches short names against that list by suffix. getSections builds,
 * once, a label-sorted list of apps other than this one, grouped by upper-cased first letter, and
 * getSectionStart and getSectionEnd turn a letter into positions in that grouping, so they need
 * getSections to have run. AppEntry loads and caches icon, label and launch intent through the
 * shared PackageManager.
 */
package pt.jalbezo.easylauncher.trial;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class AppList {


    /**
     * Orders entries by label with the default locale's Collator; toString loads each label once,
     * so sorting triggers label loading.
     */
    private static final Comparator<AppEntry> labelComparator = new Comparator() {
        private final Collator collator = Collator.getInstance();

        public int compareEntries(AppEntry object1, AppEntry object2) {
            return this.collator.compare(object1.toString(), object2.toString());
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareEntries((AppEntry) object1, (AppEntry) object2);
        }
    };


    /**
     * Ranks by the first two dot-separated parts: com.android before everything, then com.google,
     * then the rest by collation of the full name. For "com.google.maps" against
     * "com.android.camera" the second test matches and gives 1, so the com.android package comes
     * first.
     */
    private static final Comparator<String> packageComparator = new Comparator() {
        private final Collator collator = Collator.getInstance();

        public int comparePackages(String pack1, String pack2) {

            int result;


            String[] pack1Parts = pack1.split("\\.");
            String pack1ComPlusNext = pack1Parts[0] + "." + pack1Parts[1];

            String[] pack2Parts = pack2.split("\\.");

            String pack2ComPlusNext = pack2Parts[0] + "." + pack2Parts[1];

            if (pack1ComPlusNext.equals("com.android") && !pack2ComPlusNext.equals("com.android")) {
                result = -1;
            } else if (!pack1ComPlusNext.equals("com.android") && pack2ComPlusNext.equals("com.android")) {
                result = 1;
            } else if (pack1ComPlusNext.equals("com.google") && !pack2ComPlusNext.equals("com.google")) {
                result = -1;
            } else if (!pack1ComPlusNext.equals("com.google") && pack2ComPlusNext.equals("com.google")) {
                result = 1;
            } else {
                result = this.collator.compare(pack1, pack2);
            }


            return result;
        }

        @Override
        public int compare(Object package1, Object package2) {
            return comparePackages((String) package1, (String) package2);
        }
    };


    private static final AppList instance = new AppList();
    private ArrayList<String> packageNames = null;
    private PackageManager packageManager = null;
    private List<LetterSection> sections = null;


    private AppList() {

    }

    private String findPackageBySuffix(String extractedName) {

        // Empty means no match, and callers test isEmpty. The first match in packageComparator
        // order wins, so com.android and com.google packages take precedence.
        String result = "";
        int count = packageNames.size();

        for (int i = 0; i < count; ++i) {
            String name = packageNames.get(i);

            if (name.endsWith(extractedName)) {
                result = name;
                break;
            }
        }

        return result;
    }

    public static AppList getInstance() {

        return instance;
    }


    private List<ResolveInfo> queryLauncherActivities() {

        final Intent mainIntent = new Intent("android.intent.action.MAIN", null);
        mainIntent.addCategory("android.intent.category.LAUNCHER");

        return packageManager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);
    }

    private List<AppEntry> buildSortedApps(Activity activity) {

        List<ResolveInfo> resolveInfos = queryLauncherActivities();
        List<AppEntry> result = new ArrayList<>(resolveInfos.size());

        int count = resolveInfos.size();

        for (int i = 0; i < count; ++i) {

            // Leaves this app out of its own list.
            if (!(activity.getPackageName().equals(resolveInfos.get(i).activityInfo.packageName))) {
                result.add(new AppEntry(resolveInfos.get(i)));
            }

        }

        Collections.sort(result, labelComparator);

        return result;
    }

    private ArrayList<String> loadPackageNames() {

        List<ResolveInfo> resolveInfos = queryLauncherActivities();
        ArrayList<String> result = new ArrayList<>(resolveInfos.size());

        int count = resolveInfos.size();
        String name;

        for (int i = 0; i < count; ++i) {

            // Uses the application's package, so an app with several launcher activities appears
            // once per activity.
            name = resolveInfos.get(i).activityInfo.applicationInfo.packageName;

            result.add(name);

        }

        Collections.sort(result, packageComparator);

        return result;
    }

    /**
     * Returns the position of the letter's last slot, or -1 if no section has it. Each section
     * spans count slots, one more than its entries; with A holding 2 apps (count 3) and B holding
     * 1 (count 2), B ends at 3 + 2 - 1 = 4.
     */
    public int getSectionEnd(char letter) {

        int count = sections.size();
        int result = 0;
        for (int i = 0; i < count; ++i) {
            if (sections.get(i).letter == letter) {
                result += sections.get(i).count - 1;
                return result;
            } else {
                result += sections.get(i).count;
            }
        }

        return -1;
    }

    public Intent getLaunchIntent(String packageName, Context context) {

        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }

        if (packageNames == null) {
            packageNames = loadPackageNames();
        }

        // Tries the name as a whole last segment first: "maps" becomes ".maps", which matches
        // com.example.maps but not com.example.roadmaps; only when that fails is the bare suffix
        // tried.
        String name = findPackageBySuffix("." + packageName);

        if (name.isEmpty()) {
            name = findPackageBySuffix(packageName);
        }

        Intent result;
        if (!name.isEmpty()) {

            result = packageManager.getLaunchIntentForPackage(name);

        } else {

            // No match gives an empty Intent with no action or component, not null;
            // getLaunchIntentForPackage itself can still return null.
            result = new Intent();
        }

        return result;
    }

    public List<LetterSection> getSections(Activity activity) {

        // Built only on the first call; later calls return the cached list and ignore their
        // argument.
        if (sections == null) {

            List<AppEntry> appList = buildSortedApps(activity);

            sections = new ArrayList<>();

            int count = appList.size();
            char prevLetter = 0;

            LetterSection currentSection = null;

            for (int i = 0; i < count; ++i) {
                AppEntry app = appList.get(i);
                // A new section starts whenever the upper-cased first character differs from the
                // previous entry's.
                char headerLetter = app.toString().toUpperCase().charAt(0);

                if (headerLetter != prevLetter) {

                    if (currentSection != null) {
                        sections.add(currentSection);
                    }

                    currentSection = new LetterSection(headerLetter);

                    prevLetter = headerLetter;
                }

                if (currentSection != null) {

                    currentSection.addEntry(app);
                }
            }

            if (currentSection != null) {
                sections.add(currentSection);
            }

        }
        return sections;
    }

    public void init(Context context) {

        packageManager = context.getPackageManager();
        packageNames = loadPackageNames();
    }

    /**
     * Returns the position of the letter's first slot, the sum of the counts before it, or -1; in
     * the example above, B starts at 3.
     */
    public int getSectionStart(char letter) {

        int count = sections.size();
        int result = 0;
        for (int i = 0; i < count; ++i) {
            if (sections.get(i).letter == letter) {
                return result;
            } else {
                result += sections.get(i).count;
            }
        }

        return -1;
    }

    /**
     * Inner class: icon, label and launch intent use the outer packageManager, so init or
     * getLaunchIntent must have set it.
     */
    public class AppEntry {


        final ResolveInfo resolveInfo;
        Intent launchIntent = null;
        private Drawable icon = null;
        private String label = null;

        AppEntry(ResolveInfo resolveInfo) {
            this.resolveInfo = resolveInfo;
        }

        public Drawable getIcon() {

            if (icon == null) {

                icon = resolveInfo.activityInfo.applicationInfo.loadIcon(packageManager);
            }

            return icon;
        }

        public Intent getLaunchIntent() {

            if (launchIntent == null) {

                // Keeps the package's launch intent but retargets it at this exact activity,
                // replacing its flags with NEW_TASK alone; it stays null, and is retried on the
                // next call, when the package has no launch intent.
                final ComponentName component = new ComponentName(resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);

                launchIntent = packageManager.getLaunchIntentForPackage(resolveInfo.activityInfo.applicationInfo.packageName);

                if (launchIntent != null) {

                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.setComponent(component);
                }
            }

            return launchIntent;
        }

        @Override
        public String toString() {

            if (label == null) {

                label = resolveInfo.loadLabel(packageManager).toString();
            }


            return label;
        }

    }

    public static class LetterSection {

        public final char letter;
        public List<AppEntry> entries = null;
        public int count;

        LetterSection(char letter) {
            this.letter = letter;
            // count starts at 1, so it is always one more than entries.size().
            count = 1;

            entries = new ArrayList<>();
        }

        void addEntry(AppEntry appEntry) {

            entries.add(appEntry);

            ++count;
        }
    }
}
