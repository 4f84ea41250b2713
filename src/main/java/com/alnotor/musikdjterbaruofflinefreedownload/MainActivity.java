/*
 * Shows the three track-list screens as a tappable list and starts the chosen one by class name.
 * The titles array and SCREENS share one order, which is what maps a tapped row to its screen.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: it lists the three track-list screens by title and opens the one tapped. It is
 * the screens' Up parent and has no parent of its own.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * The screens' class names in list order, matching the titles in onCreate.
     */
    private static final String[] SCREENS = {
            "com.alnotor.musikdjterbaruofflinefreedownload.Audio610986",
            "com.alnotor.musikdjterbaruofflinefreedownload.Audio610988",
            "com.alnotor.musikdjterbaruofflinefreedownload.Audio610996" };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The toolbar shows the app name, because the launcher has no title of its own.
        setToolbarTitle(R.string.app_name);

        // The order must match SCREENS; a row's position is used directly as the index into that
        // array.
        String[] titles = {
                getString(R.string.Audio610986_activity_title),
                getString(R.string.Audio610988_activity_title),
                getString(R.string.Audio610996_activity_title) };

        // The layout must already be set at this point, which is why it is supplied through the
        // setContentView() hook below rather than here.
        ListView list = (ListView) findViewById(R.id.main_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    /**
     * Supplies the layout that contains main_list; if main_list were missing, findViewById in
     * onCreate would return null.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The class is named by a string, so a renamed screen is not caught at compile time and
        // startActivity throws ActivityNotFoundException.
        intent.setClassName(this, SCREENS[position]);
        startActivity(intent);
    }
}
