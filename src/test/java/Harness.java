import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts Twenty12 headless in MicroEmulator, as its JAD does, and presses keys as a user would. */
final class Harness {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final List<String> errors = new ArrayList<String>();
    /** The URLs the game asked the host to open (MIDlet.platformRequest); nothing is opened. */
    static final List<String> requests = new ArrayList<String>();

    /** Starts the MIDlet with the JAD keys of Twenty12.jad plus the given "Key: value" lines. */
    static void start(String... jadLines) throws Exception {
        // Set before any AWT class loads, so no window is needed.
        System.setProperty("java.awt.headless", "true");
        org.microemu.log.StdOutAppender.enabled = false;
        // A fresh JAD each start with the base MIDlet keys; the test's lines are appended after
        // them.
        File jad = File.createTempFile("twenty12", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Twenty12, , Twenty12\nMIDlet-Name: Twenty12\nMIDlet-Vendor: Twenty12\nMIDlet-Version: 1.0.0\n");
        for (String line : jadLines) w.write(line + "\n");
        w.close();
        // Emulator errors are collected so waitFor and the tests can report them.
        Message.addListener((level, title, text, t) -> {
            if (level == Message.ERROR) errors.add(title + ": " + text + (t == null ? "" : " " + t));
        });
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        // The display needs the context, and the context returns the display, so it is filled in
        // after creation.
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
            // Records the URL and reports that nothing was opened.
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        // The system class loader makes the MIDlet use the same classes whose static fields the
        // tests read. Record stores live in memory only.
        List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "--device", "twenty12/device.xml", "--propertiesjad", jad.getAbsolutePath(), "Twenty12"));
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** True once the MIDlet has been destroyed and its context is gone. */
    static boolean destroyed() {
        return MIDletBridge.getMIDletContext(GameScreen.instance.getMidlet()) == null;
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(GameScreen.instance.getMidlet()).getDisplayAccess();
    }

    /** Waits until the game shows the screen, failing after the time limit. */
    static void waitFor(int screenId, long millis) throws InterruptedException {
        // Polls every 20 ms until the screen shows or the limit passes.
        long end = System.currentTimeMillis() + millis;
        while (GameScreen.screenId != screenId) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + GameScreen.screenId + " instead of " + screenId + " " + errors);
            Thread.sleep(20);
        }
    }

    static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /** Presses and releases a key, each held for a few frames. */
    static void press(int keyCode) throws InterruptedException {
        access().keyPressed(keyCode);
        Thread.sleep(150);
        // A press that destroys the MIDlet leaves no context to release into.
        if (!destroyed())
            access().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        access().keyPressed(keyCode);
        Thread.sleep(millis);
        access().keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Reads a private field, to see what a screen shows. */
    static Object field(Class<?> owner, Object target, String name) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The text of the current message panel (help, about, prompts). */
    static String panelText() throws Exception {
        return (String) field(WrappedText.class, field(MenuPanel.class, null, "textLayout"), "text");
    }

    /** Moves through the current menu with the left and right keys to the entry and selects it with FIRE. */
    static void choose(int key) throws InterruptedException {
        boolean back = false;
        // At most 24 presses: right until the last entry, then left until the first.
        for (int i = 0; i < 24 && GameMenu.currentMenu.currentKey() != key; i++) {
            back = back ? !GameMenu.currentMenu.isFirst() : GameMenu.currentMenu.isLast();
            press(back ? LEFT : RIGHT);
        }
        // Fails rather than selecting the wrong entry.
        if (GameMenu.currentMenu.currentKey() != key)
            throw new AssertionError("menu entry " + key + " not found");
        press(FIRE);
    }

    /** Starts the game and answers the sound prompt, up to the main menu. */
    static void toMainMenu(String... jadLines) throws Exception {
        start(jadLines);
        // Waits for the sound prompt (115). SOFT_LEFT answers it with sound on, as
        // bootReachesTheMainMenuInEnglish expects.
        waitFor(115, 10000);
        sleep(1500);
        press(SOFT_LEFT);
        waitFor(102, 20000);
        sleep(1000);
    }
}
