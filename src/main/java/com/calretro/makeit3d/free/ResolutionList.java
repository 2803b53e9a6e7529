package com.calretro.makeit3d.free;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

/**
 * Lists the picture sizes that the camera preview kept (SimpleCamera22.preview.sizes) as "W x H".
 * A tap makes that size the selected one, applies it to the camera and returns.
 */
public class ResolutionList extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] sizes = SimpleCamera22.preview.sizes;
        String[] items = new String[SimpleCamera22.preview.sizeCount];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.format(Locale.US, "%d x %d", sizes[i * 2], sizes[i * 2 + 1]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        int[] sizes = SimpleCamera22.preview.sizes;
        SimpleCamera22.selectedResolution = position;
        SimpleCamera22.pictureWidth = sizes[position * 2];
        SimpleCamera22.pictureHeight = sizes[position * 2 + 1];
        SimpleCamera22.applyPictureSize(SimpleCamera22.pictureWidth, SimpleCamera22.pictureHeight);
        finish();
    }
}
