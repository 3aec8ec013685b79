/*
 * A list screen that maps each row position to a class name. launcher_titles and launcher_classes
 * are read by the same index, so they must have the same length and order.
 */
package fr.NortaLia.Quran.Audio;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The app's start: one row per screen, titled from launcher_titles. A click hands the matching
 * launcher_classes name to ActivityLauncher, which starts the screen or runs its runIntent.
 */
public class LauncherActivity extends SherlockListActivity {
    private String[] classNames;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field so a click reads the array without reloading it.
        classNames = getResources().getStringArray(R.array.launcher_classes);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The row's title is passed along with the class name; a row past the end of
        // launcher_classes would throw ArrayIndexOutOfBoundsException here.
        ActivityLauncher.launchByClassName(this, classNames[position], (String) getListAdapter().getItem(position));
    }
}
