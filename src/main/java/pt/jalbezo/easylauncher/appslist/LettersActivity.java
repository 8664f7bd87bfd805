/*
 * Builds its letter array from either the launching intent or AppList, hands it to a grid adapter,
 * and finishes with the chosen letter as its result.
 */
package pt.jalbezo.easylauncher.appslist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import java.util.List;

import pt.jalbezo.easylauncher.R;
import pt.jalbezo.easylauncher.phone.LetterAdapter;
import pt.jalbezo.easylauncher.trial.AppList;

/**
 * Letter picker: shows the contacts' letters it is given, else the apps list's section letters,
 * and returns the tapped one as the char extra "letter".
 */
public class LettersActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letters);

        char[] letters;
        // Defaults to false, so AppsAdapter's plain intent with no extras gets the apps' letters.
        if (getIntent().getBooleanExtra("contacts", false))
        {
            letters = getIntent().getCharArrayExtra("letters");
        }
        else
        {
            List<AppList.LetterSection> sections = AppList.getInstance().getSections(this);
            // One letter per section, in section order, matching the header rows that AppsAdapter
            // builds from the same list.
            letters = new char[sections.size()];
            for (int i = 0; i < letters.length; i++)
            {
                letters[i] = sections.get(i).letter;
            }
        }
        ((GridView) findViewById(R.id.letters_grid)).setAdapter(new LetterAdapter(letters));
    }

    public void returnLetter(char letter)
    {
        // RESULT_OK with a char extra, which AppsActivity reads back with '?' as its default.
        setResult(RESULT_OK, new Intent().putExtra("letter", letter));
        finish();
    }
}
