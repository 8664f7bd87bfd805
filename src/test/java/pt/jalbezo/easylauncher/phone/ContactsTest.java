/*
 * Checks the contacts grid in PhoneActivity against a Robolectric ContactsProvider filled in
 * setUp: row order and headers, calling, opening a contact, photos, letter ranges, the letters
 * picker and the starred filter. The list is filled by a loader, so every open goes through
 * waitForList, which idles the main looper until the RecyclerView receives a new adapter. Rows are
 * read by creating and binding holders from that adapter, so positions count headers as well as
 * contacts.
 */
package pt.jalbezo.easylauncher.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import pt.jalbezo.easylauncher.Device;
import pt.jalbezo.easylauncher.R;
import pt.jalbezo.easylauncher.appslist.LettersActivity;
import pt.jalbezo.easylauncher.trial.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private PhoneActivity phone;

    private static long contact(String name, boolean starred, String... numbers) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The starred flag is stored as 1 or 0.
        values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        return contact(values, numbers);
    }

    private static long contact(ContentValues values, String... numbers) {
        // The provider returns the new contact's URI, whose last segment is its id, so Carl,
        // inserted second, gets id 2.
        long id = Long.parseLong(Device.app().getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, values).getLastPathSegment());
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            // Each number becomes its own phone row linked by CONTACT_ID. An empty numbers list
            // leaves the contact with no phone, as with Dan.
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            Device.app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
        return id;
    }

    /**
     * Rows: A 0, Amy 1, Ann 2, B 3, Bea 10-29 4-23, bob 24, C 25, Carl 26. Dan has no number.
     */
    @Before
    public void setUp() throws Exception {
        Device.newProcess(0);
        // Registers the provider under the contacts authority before any insert, so the resolver
        // can reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contact("Ann", false, "1");
        contact("Carl", false, "555-1", "555-2");
        contact("Amy", true, "2");
        contact("bob", false, "3");
        contact("Dan", false);
        for (int i = 10; i < 30; i++) {
            contact("Bea " + i, false, "4" + i);
        }
        phone = open();
    }

    private static PhoneActivity open() {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // Passing null as the old adapter waits for the first adapter to arrive.
        return waitForList(activity, null);
    }

    /** Runs the main looper until the loader hands the list a new adapter. */
    private static PhoneActivity waitForList(PhoneActivity activity, RecyclerView.Adapter old) {
        // The wait is capped at five seconds of wall-clock time, so a loader that never delivers
        // ends the loop and the test fails on its asserts instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (list(activity).getAdapter() == old && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs any work posted together with the adapter change.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(PhoneActivity activity) {
        return activity.findViewById(R.id.contacts_list);
    }

    private ContactsAdapter adapter() {
        return (ContactsAdapter) list(phone).getAdapter();
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = adapter().createViewHolder(list(phone), adapter().getItemViewType(position));
        adapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.itemText)).getText().toString();
    }

    @Test
    public void gridCallsTheLastNumberAfterAskingAndOpensTheContactFromItsImage() {
        // Row 26 is the last row, Carl, who has two numbers.
        View carl = row(26);
        assertEquals("Carl", name(26));
        carl.performClick();
        Intent request = shadowOf(Device.app()).getNextStartedActivity();
        // The tap needs CALL_PHONE and asks for it with request code 2.
        assertEquals(2, shadowOf(phone).getLastRequestedPermission().requestCode);
        // On denial a toast is shown and no call is started.
        Device.answer(phone, request, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_DENIED);
        assertEquals(phone.getString(R.string.aa_no_phone_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());

        carl.findViewById(R.id.contactMenuImage).performClick();
        Intent view = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The image in the row opens the contact itself by its id, without needing the call
        // permission.
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/2", view.getDataString());

        shadowOf(Device.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        carl.performClick();
        Intent call = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // With two numbers, the call goes to the last one, 555-2, and the grid closes after
        // placing it.
        assertEquals("tel:555-2", call.getDataString());
        assertTrue(phone.isFinishing());
    }

    @Test
    public void headersStandBeforeEachInitialAndSpanTheRow() {
        // 24 contacts with numbers plus the headers A, B and C give 27 rows. Dan is left out.
        assertEquals(27, adapter().getItemCount());
        // Names sort ignoring case, so "bob" follows the Bea rows under B.
        String[] names = {"A", "Amy", "Ann", "B", "Bea 10", "Bea 29", "bob", "C", "Carl"};
        int[] positions = {0, 1, 2, 3, 4, 23, 24, 25, 26};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], name(positions[i]));
        }
        GridLayoutManager grid = (GridLayoutManager) list(phone).getLayoutManager();
        // The grid has 3 columns: the B header at row 3 spans all of them, and the contact at row
        // 4 takes one.
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(3));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(4));
        // A contact without a photo gets the default person icon.
        assertEquals(R.drawable.ic_person_128dp,
                shadowOf(((ImageView) row(1).findViewById(R.id.contactIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aContactsPhotoShowsScaledToTheIconHeight() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The photo is 200 by 100, twice as wide as it is tall.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, "Abe");
        values.put(ContactsContract.Contacts.Photo.PHOTO, png.toByteArray());
        contact(values, "7");
        phone = open();
        // Abe sorts before Amy, so it takes row 1 under the A header.
        assertEquals("Abe", name(1));
        Bitmap photo = ((BitmapDrawable) ((ImageView) row(1).findViewById(R.id.contactIcon)).getDrawable()).getBitmap();
        int size = (int) phone.getResources().getDimension(R.dimen.aa_icon_size);
        // The photo is scaled to the icon height and keeps its 2:1 shape, so an icon size of 64
        // gives a 128 by 64 bitmap.
        assertEquals(size, photo.getHeight());
        assertEquals(2 * size, photo.getWidth());
    }

    @Test
    public void letterRangesRunFromTheHeaderToTheNextOrTheEnd() {
        // The accented initial gets its own header after C, at rows 27 and 28.
        contact("Élio Matos", false, "6");
        phone = open();
        // B runs from its header at row 3 to bob at row 24, the row before the C header.
        assertArrayEquals(new int[]{3, 24}, adapter().getLetterRange('B'));
        assertArrayEquals(new int[]{25, 26}, adapter().getLetterRange('C'));
        assertArrayEquals(new int[]{27, 28}, adapter().getLetterRange('É'));
        // A letter with no header gives the whole list, 0 to 28.
        assertArrayEquals(new int[]{0, 28}, adapter().getLetterRange('Q'));
    }

    @Test
    public void aHeaderOpensThePickerWithTheContactsLettersAndJumpsThere() {
        row(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(phone).getNextStartedActivityForResult();
        assertEquals(3443, request.requestCode);
        assertEquals(LettersActivity.class.getName(), request.intent.getComponent().getClassName());
        // The picker receives exactly the initials that have headers.
        assertArrayEquals(new char[]{'A', 'B', 'C'}, request.intent.getCharArrayExtra("letters"));

        // A RESULT_OK answer with letter C scrolls the grid so that row 26, the last row of C, is
        // in view.
        shadowOf(phone).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("letter", 'C'));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(26, ((GridLayoutManager) list(phone).getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void theStarShowsStarredContactsOnlyAndIsRemembered() {
        // The current adapter is kept so that waitForList can tell when the filtered one arrives.
        RecyclerView.Adapter all = adapter();
        shadowOf(phone).clickMenuItem(R.id.menu_contacts_favorites);
        waitForList(phone, all);
        assertEquals(2, adapter().getItemCount());
        // Only Amy is starred, so the list holds her and her A header.
        assertEquals("Amy", name(1));
        // The filter choice is stored under "x1".
        assertTrue(SettingsManager.getInstance(phone).getBoolean("x1", false));

        // A freshly opened grid still shows only starred contacts.
        phone = open();
        assertEquals(2, adapter().getItemCount());
    }

    @Test
    public void theFilterMenuOpensTheContactsApp() {
        // The filter menu item launches the installed contacts app.
        Device.installLauncherApp("com.android.contacts", "Contacts");
        shadowOf(phone).clickMenuItem(R.id.menu_contacts_filter);
        assertEquals("com.android.contacts", shadowOf(Device.app()).getNextStartedActivity().getComponent().getPackageName());
    }
}
