/*
 * Shows a RecyclerView list built from two string arrays: one row for each entry of
 * home_screen_classes, titled from home_screen_titles, plus one extra row at the end. A tap maps
 * the row's adapter position to openEntry. That method starts the activity named at that index or,
 * for the extra row, runs Email29823's runIntent. Both arrays are loaded in onCreate before the
 * adapter is attached, because the adapter reads them for every count, bind and click.
 */
package com.mivorio.dev405493.app925706;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: lists the audio screens, then an entry that sends the app's email.
 */
public class HomeActivity extends MivorioActivity {

    /**
     * Parallel arrays that are expected to be the same length: index i of screenTitles labels the
     * row that opens screenClasses[i].
     */
    private String[] screenClasses;
    private String[] screenTitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.home_title);

        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        screenTitles = getResources().getStringArray(R.array.home_screen_titles);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new EntryAdapter());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    /**
     * Opens the screen at the position, or sends the email from the last entry.
     */
    private void openEntry(int position) {
        // Example: three classes give rows 0 to 2 for screens and row 3 for the email, because
        // getItemCount adds one.
        if (position < screenClasses.length) {
            // The string must be a full class name of an activity declared in the manifest, or
            // startActivity throws ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, screenClasses[position]));
        } else {
            new Email29823().runIntent(this);
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed to
            // wrap the row.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
            };
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the row is clicked, not when it is bound, so it
                    // stays correct after list changes. It is NO_POSITION while the holder is
                    // being removed or laid out again, and such clicks are ignored.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        openEntry(position);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The root view of home_row must be a TextView, or this cast fails.
            TextView text = (TextView) holder.itemView;
            // This branch uses the titles' length while openEntry uses the classes' length, so the
            // two arrays must match for a row's label and its action to agree.
            if (position < screenTitles.length) {
                text.setText(screenTitles[position]);
            } else {
                text.setText(R.string.home_send_email);
            }
        }

        @Override
        public int getItemCount() {
            return screenClasses.length + 1;
        }
    }
}
