/*
 * Titles and class names come from two resource arrays read by position, so a tap on row n opens
 * the n-th class name.
 */
package com.mivorio.dev130378.app157209;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/*
    The launcher: lists the app's entries by title and opens the one tapped. It is the parent
    screen that every station names through R.array.activity_000_classes.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The arrays are matched by index, so launcher_classes needs an entry at every position of
        // launcher_titles.
        String className = getResources().getStringArray(R.array.launcher_classes)[position];
        // That entry is not an activity; it runs through its own runIntent with this screen as
        // context.
        if (className.equals(Email9522.class.getName())) {
            new Email9522().runIntent(this);
        } else {
            // Any other entry must be an activity declared in this app, or startActivity throws.
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
