/*
 * Hosts the contacts grid and places calls from it. The list comes from a CursorLoader whose query
 * depends on the saved favourites-only setting. The loader starts only after the options menu has
 * read that setting and restarts whenever it is toggled, and each finished load builds a fresh
 * ContactsAdapter. A tapped contact's id is held in selectedContactId across the runtime
 * permission request, so placeCall can run either directly or from the permission result. Letters
 * picked in LettersActivity come back through onActivityResult and scroll the grid to that
 * letter's section.
 */
package pt.jalbezo.easylauncher.phone;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import pt.jalbezo.easylauncher.R;
import pt.jalbezo.easylauncher.trial.AppList;
import pt.jalbezo.easylauncher.trial.SettingsManager;

public class PhoneActivity extends Activity implements LoaderManager.LoaderCallbacks
{
    /**
     * Column order matters: ContactsAdapter reads column 0 as the display name and reads the other
     * columns by name.
     */
    private static final String[] projection = new String[]{
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.SEND_TO_VOICEMAIL,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts._ID
    };

    private int scrollPosition = 0;
    /**
     * Empty means no call is pending. doCall sets it, and it is cleared when a call cannot be
     * placed for lack of permission.
     */
    private String selectedContactId = "";
    /**
     * Limits the query to starred contacts; onCreateOptionsMenu loads it from settings.
     */
    private boolean favoritesOnly = false;
    private LoaderManager loaderManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        // The loader itself is started later, in onCreateOptionsMenu, once the favourites setting
        // is known.
        loaderManager = getLoaderManager();
    }

    private String lookupPhoneNumber(final String contactId)
    {
        String phoneNumber = "";

        ContentResolver cr = getContentResolver();
        // The id is concatenated into the selection; it is the provider _ID that the adapter wrote
        // into the row.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
        if (phones != null)
        {
            // The last number found for the contact wins
            while (phones.moveToNext())
            {
                phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            phones.close();
        }

        // Empty if the contact has no phone rows.
        return phoneNumber;
    }

    private void placeCall()
    {
        // There is nothing to call until doCall has stored a contact id.
        if (!selectedContactId.isEmpty())
        {
            // Passing false only checks, so a denial reached from the permission result does not
            // prompt again.
            if (checkCallPermission(false))
            {
                // The number is URI-encoded so characters such as '#' or spaces survive inside the
                // tel: URI.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(lookupPhoneNumber(selectedContactId))));
                try
                {
                    startActivity(callIntent);
                    // The phone screen closes once the call activity has been started.
                    finish();
                }
                catch (SecurityException sec)
                {

                }
            }
            else
            {
                // Clearing the id drops the pending call so it is not retried.
                selectedContactId = "";
                Toast.makeText(this, R.string.aa_no_phone_permission, Toast.LENGTH_LONG).show();
            }

        }
    }

    public void doCall(View view)
    {
        // The id is stored before the permission check so the call can still be placed after the
        // asynchronous permission result.
        selectedContactId = (String) ((TextView)(view.findViewById(R.id.contactIdTextView))).getText();
        // If the permission is missing it is requested here, and the call is then placed from
        // onRequestPermissionsResult.
        if (checkCallPermission(true))
        {
            placeCall();
        }
    }

    public void setupContactList(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        RecyclerView contactsList = (RecyclerView) findViewById(R.id.contacts_list);
        // Each load gets a new adapter, which recounts the cursor and rebuilds the shared letter
        // map.
        ContactsAdapter adapter = new ContactsAdapter(this, cursor, getResources().getInteger(R.integer.phone_list_columns));
        contactsList.setAdapter(adapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.phone_list_columns));
        // The span lookup uses the same column count as the grid, so each header fills exactly one
        // row.
        gridLayoutManager.setSpanSizeLookup(adapter.getSpanSizeLookup());
        contactsList.setLayoutManager(gridLayoutManager);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        // Only contacts with a phone number are listed, and only starred ones when favoritesOnly
        // is on.
        String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = '1'";
        if (favoritesOnly)
        {
            selection += " AND " + ContactsContract.CommonDataKinds.Phone.STARRED + " = '1'";
        }
        // Sorting by display name in the local collation keeps names with the same initial
        // together, which the adapter's header grouping depends on.
        return new CursorLoader(this, uri, projection, selection, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // Runs after the first load and after each restart caused by toggling favourites.
        setupContactList(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.phone, menu);
        // The current field value is the default when nothing has been saved under this key.
        favoritesOnly = SettingsManager.getInstance(this).getBoolean("x1", favoritesOnly);
        // When the setting is false, the item keeps the state set in the menu resource.
        if (favoritesOnly)
        {
            final MenuItem favoritesItem = menu.findItem(R.id.menu_contacts_favorites);
            updateFavoriteIcon(favoritesItem);
        }
        // Started here, after favoritesOnly has been read, so the first query already applies the
        // saved filter.
        loaderManager.initLoader(1, null, this);
        return true;
    }

    private void updateFavoriteIcon(final MenuItem favoritesItem)
    {
        favoritesItem.setChecked(favoritesOnly);
        favoritesItem.setIcon(favoritesOnly ? R.drawable.ic_star_black_32dp : R.drawable.ic_star_border_black_32dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case R.id.menu_contacts_filter:
                Intent filterIntent = AppList.getInstance().getLaunchIntent("contacts", this);
                filterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(filterIntent);
                }
                catch (ActivityNotFoundException aex)
                {
                    Toast.makeText(this, R.string.aa_app_unavailable, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.menu_contacts_favorites:
                // The new value is the inverse of the item's checked state, and updateFavoriteIcon
                // then sets that state to match.
                favoritesOnly = !(item.isChecked());
                updateFavoriteIcon(item);
                SettingsManager.getInstance(this).putBooleanAndBackup("x1", favoritesOnly);
                // Restarting reruns onCreateLoader with the new selection.
                loaderManager.restartLoader(1, null, this);

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 3443)
        {
            if(resultCode == RESULT_OK)
            {
                // A missing extra gives '?', which matches no header and so yields the whole-list
                // range.
                char letter = data.getCharExtra("letter", '?');
                RecyclerView contactsList = (RecyclerView)findViewById(R.id.contacts_list);
                ContactsAdapter adapter = (ContactsAdapter)contactsList.getAdapter();
                int range[] = adapter.getLetterRange(letter);
                // Jump to the start of the letter's section when coming from below, else to its end
                scrollPosition = (scrollPosition > range[0]) ? range[0] : range[1];
                // Example: starting from 0, picking a letter with range {3,4} stores 4, and then
                // picking one with {0,2} stores 0, since 4 > 0. scrollPosition tracks only these
                // jumps, not manual scrolling.
                contactsList.scrollToPosition(scrollPosition);
            }
        }
    }

    private boolean checkCallPermission(boolean fromList)
    {
        boolean hasPermission = true;

        // Below API 23 this always returns true, since permissions there are granted at install
        // time.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
        {
            hasPermission = false;
            if(fromList)
            {
                // Request code 2 is the one onRequestPermissionsResult checks.
                this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 2);
            }
        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        if(requestCode != 2)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            // Runs whatever the grant result; placeCall checks again and shows the no-permission
            // message if the permission was denied.
            placeCall();
        }
    }
}
