/*
 * Shows a list of three screen titles and starts the matching screen activity when a row is
 * tapped.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Must line up index by index with the titles built in onCreate, because a tapped row's
     * position indexes this array.
     */
    private static final Class<?>[] SCREENS = {Audio604801.class, Audio604805.class, Audio604808.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = {getString(R.string.Audio604801_activity_title),
                getString(R.string.Audio604805_activity_title), getString(R.string.Audio604808_activity_title)};
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the adapter, so it is always within the three titles.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
