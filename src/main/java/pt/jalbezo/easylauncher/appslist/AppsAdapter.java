/*
 * Flattens AppList's letter sections into one row list when it is built, with a Character for each
 * header and an AppEntry for each app, so positions match the counts AppList keeps. A row's class
 * picks its layout, which is also its view type. Binding attaches a click listener that either
 * launches the app or opens the letter picker for a result. The list is fixed once built; nothing
 * here updates it.
 */
package pt.jalbezo.easylauncher.appslist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pt.jalbezo.easylauncher.R;
import pt.jalbezo.easylauncher.customviews.ContainerView;
import pt.jalbezo.easylauncher.trial.AppList;

/**
 * Lists the sections' apps with a one-letter header row before each section, as AppList counts
 * them: a section takes its entries plus one row.
 */
class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder>
{
    /**
     * One row per list position: the section's letter for a header, else its AppEntry.
     */
    private final List<Object> rows = new ArrayList<>();

    AppsAdapter(final List<AppList.LetterSection> sections)
    {
        // Example: section A with two apps and section B with one give rows [A, a1, a2, B, b1],
        // five items with headers at 0 and 3.
        for (AppList.LetterSection section : sections)
        {
            // The char letter is boxed to a Character here, which is what the instanceof checks
            // below test for.
            rows.add(section.letter);
            rows.addAll(section.entries);
        }
    }

    @Override
    public int getItemCount()
    {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The layout id doubles as the view type, so onCreateViewHolder can inflate it directly.
        return (rows.get(position) instanceof Character) ? R.layout.list_item_letter : R.layout.list_item_app;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Attach is false because RecyclerView adds the view to itself later.
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new AppViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(AppViewHolder viewHolder, int position)
    {
        Object row = rows.get(position);
        if (row instanceof Character)
        {
            viewHolder.nameText.setText(row.toString());
            // A fresh listener on every bind. The header listener holds no state, because the
            // picker gets no extras and lists every letter.
            viewHolder.cardView.setOnClickListener(new LetterClickListener());
        }
        else
        {
            final AppList.AppEntry entry = (AppList.AppEntry) row;
            viewHolder.nameText.setText(entry.toString());
            viewHolder.icon.setImageDrawable(entry.getIcon());
            // Set again on each bind, so a recycled holder launches the entry it now shows, not
            // the one it showed before.
            viewHolder.cardView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Context context = v.getContext();
                    try
                    {
                        context.startActivity(entry.getLaunchIntent());
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // Only a missing activity is caught: no activity answers the entry's
                        // launch intent.
                        Toast.makeText(context, R.string.aa_app_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * One holder class serves both layouts. Each field is whatever findViewById finds by id in the
     * inflated layout, and is null if the layout has no such view.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView icon;
        private final TextView nameText;
        private final ContainerView cardView;

        AppViewHolder(View v)
        {
            super(v);
            icon = (ImageView)itemView.findViewById(R.id.appIcon);
            nameText = (TextView)itemView.findViewById(R.id.itemText);
            cardView = (ContainerView)itemView.findViewById(R.id.listItemCard);
        }
    }

    /**
     * Opens LettersActivity with the apps' letters, and AppsActivity.onActivityResult handles
     * request 3443.
     */
    private static class LetterClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            // Relies on the row's context being the Activity, so the result comes back to
            // AppsActivity.onActivityResult.
            Activity activity = (Activity) v.getContext();
            activity.startActivityForResult(new Intent(activity, LettersActivity.class), 3443);
        }
    }
}
