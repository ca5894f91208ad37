package com.talvovio.multibooter;

import android.os.Bundle;

/** The Ventoy installation mode's screen: its live state from ModeService. */
public class VentoyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ModeStatusView.show(this, ModeService.MODE_VENTOY);
    }
}
