/*
 * Shows the contacts cursor as a grid in which a full-width header row with an uppercase initial
 * comes before each run of names sharing it. getItemCount walks the cursor once and records every
 * header's list position in the static letterPositions map. View types, span sizes, cursor rows
 * for contact positions and the letter ranges used for jumping are all derived from that map.
 * Header and contact rows share one holder class, and a row's view type is the layout resource to
 * inflate. Tapping a header opens the letter picker, while contact rows hand calling and contact
 * viewing to the hosting PhoneActivity.
 */
package pt.jalbezo.easylauncher.phone;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import pt.jalbezo.easylauncher.R;
import pt.jalbezo.easylauncher.appslist.LettersActivity;
import pt.jalbezo.easylauncher.customviews.ContainerView;

class ContactsAdapter extends RecyclerView.Adapter
{
    /**
     * Keys are the list positions of header rows and values are their initials. Keys are added in
     * increasing order, so index order is list order. Being static, the map is shared by every
     * adapter instance and is rebuilt by whichever instance next counts its items.
     */
    private static final SparseArray<Character> letterPositions = new SparseArray<>();
    private final ContactSpanSizeLookup spanSizeLookup;

    private final Context context;
    private final Cursor cursor;

    /**
     * -1 means not yet counted; once set, neither the count nor letterPositions is rebuilt for
     * this adapter, even if the cursor changes.
     */
    private int itemCount = -1;

    ContactsAdapter(final Context context, final Cursor cursor, int spanCount)
    {
        this.context = context;
        this.cursor = cursor;
        this.spanSizeLookup = new ContactSpanSizeLookup(spanCount);
    }

    private static String letterAt(int position)
    {
        // Used only for header positions, which bindContact ensures by checking the view type
        // first.
        return String.valueOf(letterPositions.get(position));
    }

    // Maps a list position to a cursor position by skipping the letter headers before it
    private static int contactPositionFor(int position)
    {
        int letters = 0;
        int len = letterPositions.size();
        for(int i = 0; i < len; i++)
        {
            if(letterPositions.keyAt(i) < position)
            {
                letters++;
            }
        }
        // Example: with headers at 0 and 3, list position 4 has two headers before it and maps to
        // cursor row 2, while position 1 maps to row 0.
        return position - letters;
    }

    /**
     * Collects the initials in list order, as handed to the letter picker.
     */
    private static char[] getLetters()
    {
        int len = letterPositions.size();
        char letters[] = new char[len];
        for(int i = 0; i < len; i++)
        {
            letters[i] = letterPositions.get(letterPositions.keyAt(i));
        }
        return letters;
    }

    @Override
    public int getItemCount()
    {
        // letterPositions is filled only here, so getItemViewType, the span lookup and
        // contactPositionFor rely on this having run for the current adapter first.
        if (itemCount == -1)
        {
            itemCount = 0;

            // Drops headers left by an earlier adapter, since the map is static.
            letterPositions.clear();

            if (this.cursor != null)
            {
                itemCount = cursor.getCount();
                char lastLetter = 0;
                // Insert a header before each new initial; every header shifts later items by one
                for (int i = 0; i < itemCount; i++)
                {
                    cursor.moveToPosition(i);
                    // Column 0 is DISPLAY_NAME only because it is the first entry of
                    // PhoneActivity's projection, so that order must be kept.
                    String name = cursor.getString(0);
                    // A contact with an empty name gets no header and stays in the section of the
                    // previous initial.
                    if(!name.isEmpty())
                    {
                        char nextLetter = name.toUpperCase().charAt(0);
                        if (nextLetter != lastLetter)
                        {
                            // The key is the cursor index plus the headers already placed.
                            // Example: Al, Ann, Bob puts 'A' at 0 and, for Bob at cursor row 2,
                            // 'B' at 2+1=3, giving the rows A, Al, Ann, B, Bob.
                            letterPositions.put(i + letterPositions.size(), nextLetter);
                            lastLetter = nextLetter;
                        }
                    }
                }

                // In that example the result is five rows: three contacts plus two headers.
                itemCount += letterPositions.size();
            }
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The layout resource doubles as the view type, so onCreateViewHolder can inflate it
        // directly.
        return (letterPositions.indexOfKey(position) >= 0) ? R.layout.list_item_letter : R.layout.list_item_contact;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createContactViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        // Every holder is a ContactViewHolder, whichever of the two layouts it was inflated from.
        bindContact((ContactViewHolder) viewHolder, position);
    }

    public void bindContact(final ContactViewHolder viewHolder, int position)
    {
        // Header rows use only the name text and the card.
        if(viewHolder.getItemViewType() == R.layout.list_item_letter)
        {
            viewHolder.getNameText().setText(letterAt(position));
            viewHolder.getCardView().setOnClickListener(new LetterClickListener());
        }
        if(viewHolder.getItemViewType() == R.layout.list_item_contact)
        {
            // Header rows take up list positions, so the cursor row is found by subtracting the
            // headers before this position.
            cursor.moveToPosition(contactPositionFor(position));

            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            viewHolder.getNameText().setText(name);

            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // The id is kept in a text view so the click listeners can read it back from the row's
            // views.
            viewHolder.getIdText().setText(id);

            //Card starts a call, menu image opens the contact
            viewHolder.getCardView().setOnClickListener(new ContactClickListener());
            viewHolder.getMenuImage().setOnClickListener(new ContactViewClickListener());

            String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            // Contacts without a photo id get the default person icon.
            if (photoId != null)
            {
                long contactId = Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                if (contactUri != null)
                {
                    // Opens the contact's stored photo through the contacts provider, addressed by
                    // the contact URI built from its id.
                    InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
                    if (photoStream != null)
                    {
                        Bitmap photo = BitmapFactory.decodeStream(photoStream);
                        try
                        {
                            // The bitmap is already decoded at this point, so a failure to close
                            // is ignored.
                            photoStream.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                        int bmpSize = (int)context.getResources().getDimension(R.dimen.aa_icon_size);
                        // Scales to the icon size in height and keeps the aspect ratio, so a
                        // 200x100 photo with a 64 pixel size becomes 128x64. Width is multiplied
                        // before dividing so integer division loses less.
                        photo = Bitmap.createScaledBitmap(photo, photo.getWidth() * bmpSize / photo.getHeight(), bmpSize, false);
                        viewHolder.getContactImage().setImageBitmap(photo);
                    }
                }
            }
            else
            {
                viewHolder.getContactImage().setImageResource(R.drawable.ic_person_128dp);
            }
        }
    }

    /**
     * Returns the {first, last} list positions of the letter's block, from its header to the row
     * before the next header or to the list end. With A at 0, B at 3 and five rows, 'A' gives
     * {0,2} and 'B' gives {3,4}. A letter with no header gives the whole list. Letters compare by
     * value, so accented ones such as 'É' find their header too.
     */
    int[] getLetterRange(char letter)
    {
        int[] range = {0, getItemCount()-1};
        int letterIndex = -1;
        for(int i = 0; i < letterPositions.size(); i++)
        {
            if(letterPositions.valueAt(i) == letter)
            {
                letterIndex = i;
                break;
            }
        }
        if(letterIndex >= 0)
        {
            range[0] = letterPositions.keyAt(letterIndex);
            if(letterIndex+1 < letterPositions.size())
            {
                range[1] = letterPositions.keyAt(letterIndex+1) - 1;
            }
        }
        return range;
    }

    ContactSpanSizeLookup getSpanSizeLookup()
    {
        return this.spanSizeLookup;
    }

    /**
     * viewType is the layout resource chosen by getItemViewType.
     */
    public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType)
    {
        View viewItem = LayoutInflater.from(context).inflate(viewType, parent, false);
        return new ContactViewHolder(viewItem);
    }

    // Letter headers span the full row, contacts take one cell
    private static final class ContactSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        private final int spanCount;

        ContactSpanSizeLookup(int spanCount)
        {
            this.spanCount = spanCount;
            // Caching span indexes holds because span sizes change only when letterPositions is
            // rebuilt, which comes with a new adapter and a new lookup.
            this.setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(int position)
        {
            return (letterPositions.indexOfKey(position) >= 0) ? spanCount : 1;
        }
    }

    /**
     * One holder serves both layouts; any of these views missing from the inflated layout are
     * null.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView menuImage;
        private final ImageView contactImage;
        private final TextView nameText;
        private final TextView idText;
        private final ContainerView cardView;

        ContactViewHolder(View v)
        {
            super(v);
            menuImage = (ImageView)itemView.findViewById(R.id.contactMenuImage);
            contactImage = (ImageView)itemView.findViewById(R.id.contactIcon);
            nameText = (TextView)itemView.findViewById(R.id.itemText);
            idText = (TextView)itemView.findViewById(R.id.contactIdTextView);
            cardView = (ContainerView)itemView.findViewById(R.id.listItemCard);
        }

        ImageView getContactImage()
        {
            return contactImage;
        }

        TextView getNameText() { return nameText; }

        TextView getIdText() { return idText; }

        ContainerView getCardView()
        {
            return cardView;
        }

        ImageView getMenuImage()
        {
            return menuImage;
        }
    }

    private static class LetterClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            Context context = v.getContext();
            // Sends the initials in list order. Request code 3443 is the one
            // PhoneActivity.onActivityResult checks for the chosen letter.
            Intent lettersIntent = new Intent(context, LettersActivity.class);
            lettersIntent.putExtra("contacts", true);
            lettersIntent.putExtra("letters", getLetters());
            // The row's context must be the PhoneActivity itself, both for this cast and for the
            // result to come back to it.
            PhoneActivity activity = (PhoneActivity)context;
            activity.startActivityForResult(lettersIntent, 3443);
        }
    }

    private static class ContactClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            PhoneActivity activity = (PhoneActivity)v.getContext();
            // Passes the card, whose id text view doCall reads to pick the contact.
            activity.doCall(v);
        }
    }

    private static class ContactViewClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            // The menu image's parent must contain the id text view of the same row.
            View mainView = (View) v.getParent();
            TextView contactIdTextView = (TextView) mainView.findViewById(R.id.contactIdTextView);
            String idText = (String) contactIdTextView.getText();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Builds the contact's content URI from the stored id and lets the system open that
            // contact.
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, idText));
            v.getContext().startActivity(intent);
        }
    }
}
