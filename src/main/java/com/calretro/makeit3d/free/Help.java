package com.calretro.makeit3d.free;

import android.app.Activity;
import android.os.Bundle;

/**
 * The help screen opened by the help icon: one page of text on how to make a 3D picture.
 */
public class Help extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
