package com.talvovio.multibooter;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VirtualUsbActivityTest {

    @Test
    public void launcherShowsTitleAndEmptyList() {
        VirtualUsbActivity activity = Robolectric.buildActivity(VirtualUsbActivity.class).setup().get();
        android.view.View root = activity.getWindow().getDecorView();
        assertNotNull(Screens.find(root, "Virtual USB drive"));
        assertNotNull(Screens.find(root, "No virtual drives yet"));
    }
}
