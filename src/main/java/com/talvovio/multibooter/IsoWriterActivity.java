package com.talvovio.multibooter;

import android.os.Bundle;

/** The ISO writing mode's screen: its live state from ModeService. */
public class IsoWriterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ModeStatusView.show(this, ModeService.MODE_ISO);
    }
}
