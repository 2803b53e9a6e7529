package com.calretro.makeit3d.free;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

/**
 * Lists the picture sizes that the camera preview kept (SimpleCamera22.preview.sizes) as "W x H".
 * The list keeps the array, because the camera screen's surface, and with it the field, goes
 * away while the list covers it. A tap makes that size the selected one, marked as saved so that
 * the surface applies it when it comes back; an open camera gets it at once.
 */
public class ResolutionList extends ListActivity {
    int[] sizes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sizes = SimpleCamera22.preview.sizes;
        String[] items = new String[sizes.length / 2];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.format(Locale.US, "%d x %d", sizes[i * 2], sizes[i * 2 + 1]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        SimpleCamera22.selectedResolution = position;
        SimpleCamera22.hasSavedState = 100;
        SimpleCamera22.pictureWidth = sizes[position * 2];
        SimpleCamera22.pictureHeight = sizes[position * 2 + 1];
        if (SimpleCamera22.preview.camera != null) {
            SimpleCamera22.applyPictureSize(SimpleCamera22.pictureWidth, SimpleCamera22.pictureHeight);
        }
        finish();
    }
}
