/*
 * Builds the launcher list at run time. Each name in R.array.home_screens needs a string resource
 * named name plus "_activity_title" for its row. Tapping a row starts the activity class of that
 * name in the app's package.
 */
package com.veltedor.ringtonayam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the screens of R.array.home_screens by their titles and opens the one tapped. */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] screens = getResources().getStringArray(R.array.home_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            // getIdentifier gives 0 when no such string exists, and getString(0) then throws, so
            // every listed screen needs its title resource.
            titles[i] = getString(getResources().getIdentifier(screens[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match screens, because titles was filled in the same order.
                startActivity(new Intent().setClassName(HomeActivity.this, getPackageName() + "." + screens[position]));
            }
        });
        setContentView(list);
    }
}
