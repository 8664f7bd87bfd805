/*
 * Shows the app list in a vertical RecyclerView built from AppList's sections. When a letter is
 * picked in LettersActivity, it scrolls to that letter's section.
 */
package pt.jalbezo.easylauncher.appslist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import pt.jalbezo.easylauncher.R;
import pt.jalbezo.easylauncher.trial.AppList;

/**
 * Lists every launchable app but this one, by label, with a letter header before each section.
 * Tapping an app starts it, and tapping a header opens the letter picker.
 */
public class AppsActivity extends Activity
{
    /**
     * The last position jumped to, starting at the top. Only letter jumps update it, not the
     * user's own scrolling, and it decides which end of a section to jump to.
     */
    private int scrollPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        RecyclerView appsList = (RecyclerView) findViewById(R.id.apps_list);
        appsList.setLayoutManager(new LinearLayoutManager(this));
        appsList.setAdapter(new AppsAdapter(AppList.getInstance().getSections(this)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 3443 is the request code that AppsAdapter's header listener passes to
        // startActivityForResult.
        if(requestCode == 3443)
        {
            if(resultCode == RESULT_OK)
            {
                // '?' comes back when the extra is missing.
                char letter = data.getCharExtra("letter", '?');
                AppList appList = AppList.getInstance();
                // Example: with scrollPosition 0 and a section starting at 12, the list goes to
                // the section's end. From 40 it goes to 12. scrollPosition then becomes that
                // target.
                int start = appList.getSectionStart(letter);
                // Jump to the start of the letter's section when coming from below, else to its end
                scrollPosition = (scrollPosition > start) ? start : appList.getSectionEnd(letter);
                ((RecyclerView) findViewById(R.id.apps_list)).scrollToPosition(scrollPosition);
            }
        }
    }
}
