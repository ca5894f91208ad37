package com.talvovio.multibooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talvovio.multibooter.settings.SettingsManager;
import com.talvovio.multibooter.stubs.UsbDriveShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** DebugLog, DiagnosticReport, OperationHistory and RootHelper on the app's own context. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private Context app;
    private SettingsManager settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DebugLog.init(app);
        settings = SettingsManager.get(app);
        DebugLog.clear(app);
    }

    @After
    public void tearDown() {
        settings.setBoolean("debug.enabled", false);
        settings.setString("debug.level", "info");
        DebugLog.clear(app);
    }

    @Test
    public void debugLogWritesOnlyWhenEnabledAndMasks() {
        DebugLog.i(DebugLog.Module.USB, "before");
        assertEquals(0, DebugLog.sizeBytes(app));

        settings.setBoolean("debug.enabled", true);
        DebugLog.i(DebugLog.Module.USB, "opened /storage/emulated/0/Download/ubuntu.iso from 192.168.1.20");
        DebugLog.d(DebugLog.Module.USB, "a debug line below the info level");
        List<String> tail = DebugLog.tail(app, 10);
        assertEquals(1, tail.size());
        assertTrue(tail.get(0), tail.get(0).endsWith(" I/usb: opened /storage/emulated/.../ubuntu.iso from 192.168.x.x"));
        assertTrue(DebugLog.sizeBytes(app) > 0);

        settings.setString("debug.level", "debug");
        settings.setBoolean("debug.module.tftp", false);
        DebugLog.d(DebugLog.Module.USB, "now debug shows");
        DebugLog.e(DebugLog.Module.TFTP, "module off");
        assertEquals(2, DebugLog.tail(app, 10).size());
        settings.setBoolean("debug.module.tftp", true);

        DebugLog.clear(app);
        assertEquals(0, DebugLog.sizeBytes(app));
        assertEquals("serialno=*** ***@*** xx:xx:xx:xx:xx:xx content://***",
                DebugLog.mask("serialno: R58M123 me@example.com 0a:1b:2c:3d:4e:5f content://media/x/1"));
    }

    @Test
    public void reportHoldsDeviceUsbSettingsAndLogTail() throws Exception {
        settings.setBoolean("debug.enabled", true);
        settings.setString("usb.verify_level", "partial");
        DebugLog.w(DebugLog.Module.GADGET, "a line for the report");
        UsbDriveShadow.plugIn(app, File.createTempFile("drive", ".img"), false);
        String report = DiagnosticReport.build(app);
        assertTrue(report, report.contains("Android: "));
        assertTrue(report, report.contains("1234:5678 class=0 permission=not granted"));
        assertTrue(report, report.contains("(mass storage)"));
        assertTrue(report, report.contains("usb.verify_level"));
        assertTrue(report, report.contains("W/gadget: a line for the report"));
        settings.setString("usb.verify_level", "full");
    }

    @Test
    public void historyKeepsTheNewestThirtyFirst() {
        OperationHistory.clear(app);
        for (int i = 1; i <= 31; i++) OperationHistory.add(app, ModeService.MODE_ISO, i % 2 == 0, "run " + i);
        List<OperationHistory.Entry> entries = OperationHistory.list(app);
        assertEquals(30, entries.size());
        assertEquals("run 31", entries.get(0).message);
        assertEquals("run 2", entries.get(29).message);
        assertFalse(entries.get(0).success);
        OperationHistory.clear(app);
        assertTrue(OperationHistory.list(app).isEmpty());
    }

    /** RootHelper asks the same su that UsbGadget uses and saves a grant; a refusal is a denial. */
    @Test
    public void rootCheckThroughSu() throws Exception {
        VirtualUsbActivity activity = Robolectric.buildActivity(VirtualUsbActivity.class).setup().get();
        int[] result = {-2};
        RootHelper.check(activity, granted -> result[0] = granted);
        Screens.waitFor(() -> result[0] != -2);
        assertEquals(RootHelper.RESULT_GRANTED, result[0]);
        assertTrue(RootHelper.isRootSaved(activity));
        File denied = new File(System.getenv("MULTIBOOTER_GADGET"), "su-denied");
        assertTrue(denied.createNewFile());
        try {
            assertEquals(RootHelper.RESULT_DENIED, RootHelper.probe());
        } finally {
            denied.delete();
        }
    }
}
