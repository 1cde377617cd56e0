/*
 * Builds a headless 240x320 MicroEmulator device once per JVM, so that lcdui images and record
 * stores work in tests without a running MIDlet. An anonymous EmulatorContext supplies the
 * display, input, fonts and resource loading, and Common then sets up the device from it.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Makes MicroEmulator's 240x320 device, without a MIDlet, so that lcdui and rms work in unit tests. */
public class TestDevice {

    /**
     * Makes later calls no-ops, so every test class can call start() from its setup.
     */
    private static boolean started;

    /**
     * Synchronized so that two threads cannot both pass the check and build the device twice.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            // The device display is handed the context that is still being built.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources such as sprite files are read from the test classpath.
            public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // The device is resizable and set to 240x320, and record stores are kept in memory, so
        // nothing persists between runs.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--resizableDevice", "240", "320", "--rms", "memory"})),
                new DeviceEntry("240x320", null, "org/microemu/device/resizable/device.xml", true, false),
                J2SEDevice.class);
    }
}
