package com.talvovio.multibooter;

import android.content.Context;
import android.os.Bundle;

/** The USB Gadget mode's screen: the live state of a shared drive, with Stop. */
public class GadgetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ModeStatusView.show(this, ModeService.MODE_GADGET);
    }

    /** Stops sharing: unbinds the gadget and ends the mode with the outcome. */
    static ModeService.StopHook stopHook(Context context) {
        final Context app = context.getApplicationContext();
        return new ModeService.StopHook() {
            @Override
            public void stop() {
                boolean ok = UsbGadget.disableMassStorage(app);
                ModeService.end(app, ModeService.MODE_GADGET, ok,
                        ok ? "USB Gadget disabled." : UsbGadget.getLastError());
            }
        };
    }
}
