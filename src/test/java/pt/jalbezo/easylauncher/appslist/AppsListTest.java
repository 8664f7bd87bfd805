/*
 * Checks the all-apps list reached from the home's apps tile: rows sorted by label under letter
 * headers, launching from a row, and jumping between sections through the letters picker. setUp
 * installs 16 launcher apps whose labels spread over A, B, M and Z, enough to overflow one screen
 * so that jumps change the visible range. A header click starts LettersActivity for a result. The
 * pick helper plays that picker, hands its result back to the list and drains the looper so the
 * scroll has happened before it is measured.
 */
package pt.jalbezo.easylauncher.appslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannedString;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.jalbezo.easylauncher.Device;
import pt.jalbezo.easylauncher.R;
import pt.jalbezo.easylauncher.trial.AppList;

@RunWith(RobolectricTestRunner.class)
public class AppsListTest {
    private AppsActivity apps;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Device.newProcess(0);
        // The labels differ in case, so the sort must ignore case: "anki" comes after "Alarm"
        // under the same A header.
        for (String label : new String[]{"Zoo", "Bank", "anki", "Alarm"}) {
            Device.installLauncherApp("com.example." + label.toLowerCase(), label);
        }
        // More than a screen: A 0-2, B 3-4, M 5-17, Z 18-19.
        for (int i = 10; i < 22; i++) {
            Device.installLauncherApp("com.example.mail" + i, "Mail " + i);
        }
        // Apps may give their label as styled text.
        Device.packages().getInternalMutablePackageInfo("com.example.mail21").activities[0].nonLocalizedLabel = new SpannedString("Mail 21");
        // The AppsActivity is built from the exact intent the apps tile starts, so it gets
        // whatever extras the home sends.
        apps = Robolectric.buildActivity(AppsActivity.class, Device.tapMiddle(Device.card(Device.startHome(), R.id.appsFragment))).setup().get();
        list = apps.findViewById(R.id.apps_list);
    }

    /**
     * Creates and binds a holder directly instead of asking the laid-out list, so rows beyond the
     * screen can be read too.
     */
    private View row(int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.itemText)).getText().toString();
    }

    /** Picks the letter in the picker that the header opened, and hands it back to the list. */
    private void pick(char letter) {
        ShadowActivity.IntentForResult request = shadowOf(apps).getNextStartedActivityForResult();
        // Both the apps list and the contacts list start the picker with this request code.
        assertEquals(3443, request.requestCode);
        LettersActivity picker = Robolectric.buildActivity(LettersActivity.class, request.intent).setup().get();
        GridView grid = picker.findViewById(R.id.letters_grid);
        ListAdapter letters = grid.getAdapter();
        for (int i = 0; i < letters.getCount(); i++) {
            // getItem returns a boxed Character, so the char argument is boxed for equals, and
            // only the matching letter's view is clicked.
            if (letters.getItem(i).equals(letter)) {
                letters.getView(i, null, grid).performClick();
            }
        }
        // The picker's recorded result code and intent are handed to the list as the answer to the
        // same request.
        shadowOf(apps).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int lastVisible() {
        // This cast holds only while the list uses a LinearLayoutManager.
        return ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
    }

    @Test
    public void listsTheOtherAppsByLabelUnderLettersAndLaunchesThem() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(text(row(i)));
        }
        // 16 apps plus 4 headers give 20 rows.
        assertEquals(20, rows.size());
        assertEquals(Arrays.asList("A", "Alarm", "anki", "B", "Bank", "M", "Mail 10"), rows.subList(0, 7));
        // The styled label of Mail 21 shows as plain text and sorts as the last M row, 17.
        assertEquals(Arrays.asList("Mail 21", "Z", "Zoo"), rows.subList(17, 20));

        // The bound row is kept, so the second click runs against a package removed after binding.
        View bank = row(4);
        bank.performClick();
        assertEquals("com.example.bank", shadowOf(Device.app()).getNextStartedActivity().getComponent().getPackageName());
        Device.packages().removePackage("com.example.bank");
        // With the package gone and checkActivities on, the launch fails and the unavailable toast
        // is shown instead.
        shadowOf(Device.app()).checkActivities(true);
        bank.performClick();
        assertEquals(apps.getString(R.string.aa_app_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aHeaderOpensThePickerOfTheSectionLettersAndJumpsToTheChosenOne() {
        row(0).performClick();
        pick('Z');
        // Jumping down to Z brings the list's last row, 19, into view.
        assertEquals(19, lastVisible());
    }

    @Test
    public void sectionsCountTheirHeaderAndTheJumpLandsOnTheSectionsNearEnd() {
        AppList appList = AppList.getInstance();
        List<AppList.LetterSection> sections = appList.getSections(apps);
        assertEquals(4, sections.size());
        // The A section counts its header: the header, Alarm and anki make 3, spanning rows 0 to
        // 2.
        assertEquals(3, sections.get(0).count);
        assertEquals(0, appList.getSectionStart('A'));
        assertEquals(2, appList.getSectionEnd('A'));
        assertEquals(5, appList.getSectionStart('M'));
        assertEquals(17, appList.getSectionEnd('M'));
        // A letter with no section gives -1 for both ends.
        assertEquals(-1, appList.getSectionStart('Q'));
        assertEquals(-1, appList.getSectionEnd('Q'));

        // From above, the section's end comes into view; from below, its start.
        row(0).performClick();
        pick('M');
        assertEquals(17, lastVisible());
        row(0).performClick();
        // After the jump to M the list sits below B, so jumping back shows B's header, row 3, at
        // the top.
        pick('B');
        assertEquals(3, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void thePickerShowsTheLettersItIsGivenAndReturnsTheTappedOne() {
        Intent contacts = new Intent(Device.app(), LettersActivity.class)
                .putExtra("contacts", true).putExtra("letters", new char[]{'C', 'M'});
        LettersActivity picker = Robolectric.buildActivity(LettersActivity.class, contacts).setup().get();
        GridView grid = picker.findViewById(R.id.letters_grid);
        assertEquals(2, grid.getAdapter().getCount());
        View m = grid.getAdapter().getView(1, null, grid);
        assertEquals("M", ((TextView) m.findViewById(R.id.dialogItemText)).getText().toString());
        // Tapping a letter sets RESULT_OK with that char under "letter" and finishes the picker.
        m.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals('M', shadowOf(picker).getResultIntent().getCharExtra("letter", '?'));
        assertTrue(picker.isFinishing());
    }
}
