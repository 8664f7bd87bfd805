/*
 * Backs the letter picker's list with one row per initial, in the order given. A tapped initial is
 * reported back to the hosting LettersActivity.
 */
package pt.jalbezo.easylauncher.phone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import pt.jalbezo.easylauncher.R;
import pt.jalbezo.easylauncher.appslist.LettersActivity;

public class LetterAdapter extends BaseAdapter
{
    private final char[] letters;

    public LetterAdapter(final char[] letters)
    {
        this.letters = letters;
    }

    @Override
    public int getCount()
    {
        return letters.length;
    }

    @Override
    public Object getItem(int position)
    {
        // The char is boxed as a Character, which the click handler casts back.
        return letters[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View itemView, final ViewGroup parent)
    {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A new row is inflated on each call; the passed-in itemView is not reused.
        View itemLayout = inflater.inflate(R.layout.dialog_item_letter, parent, false);

        TextView letterText = (TextView)itemLayout.findViewById(R.id.dialogItemText);
        letterText.setText(String.valueOf(getItem(position)));
        // The row's context must be a LettersActivity. The position is captured so each row
        // returns its own letter.
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                ((LettersActivity)(v.getContext())).returnLetter((Character)(getItem(position)));
            }
        });

        return itemLayout;
    }
}
