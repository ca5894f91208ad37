package com.talvovio.multibooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** A mode's notification, progress, screen and result, as the mode screens show them. */
@RunWith(RobolectricTestRunner.class)
public class ModeServiceTest {

    @Test
    public void isoModeShowsProgressThenItsResult() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ModeService.begin(app, ModeService.MODE_ISO, "Writing ubuntu.iso", null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ModeService> service = Robolectric.buildService(ModeService.class, start).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ModeService.progress(app, ModeService.MODE_ISO, 40, "Writing ubuntu.iso: 40%");
        Screens.idle();
        Notification progress = shadowOf(nm).getNotification(1000 + ModeService.MODE_ISO);
        assertEquals("Writing ISO to USB", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        Intent open = new Intent(app, ModeService.activityOf(ModeService.MODE_ISO));
        Activity screen = Robolectric.buildActivity(IsoWriterActivity.class, open).setup().get();
        View root = screen.getWindow().getDecorView();
        assertNotNull(Screens.find(root, "Writing ISO to USB"));
        assertNotNull(Screens.find(root, "Writing ubuntu.iso: 40%"));

        ModeService.end(app, ModeService.MODE_ISO, false, "The drive was removed.");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("The drive was removed.", shadowOf(nm).getNotification(2000 + ModeService.MODE_ISO)
                .extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(Screens.find(root, "The drive was removed."));
        assertTrue(Screens.find(root, "CLOSE").isShown());
        assertEquals(ModeService.MODE_ISO, OperationHistory.list(app).get(0).mode);
        service.destroy();
    }

    /** A mode begun after the last one ended, while that service is stopping, starts a new service. */
    @Test
    public void modeBegunWhileTheServiceStopsGetsANewService() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ModeService.begin(app, ModeService.MODE_ISO, "Writing ubuntu.iso", null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ModeService> first = Robolectric.buildService(ModeService.class, start).create().startCommand(0, 1);
        ModeService.end(app, ModeService.MODE_ISO, true, "Done.");
        Screens.idle();
        assertTrue(shadowOf(first.get()).isStoppedBySelf());

        ModeService.begin(app, ModeService.MODE_VENTOY, "Installing Ventoy 1.0", null);
        Screens.idle();
        first.destroy();
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(again);
        Robolectric.buildService(ModeService.class, again).create().startCommand(0, 1);
        assertEquals("Installing Ventoy 1.0", shadowOf(nm).getNotification(1000 + ModeService.MODE_VENTOY)
                .extras.getString(Notification.EXTRA_TEXT));
    }
}
