package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Graphics;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Boots the game's resources in-process without the frame loop: a headless MicroEmulator device
 * (images, Graphics), a memory record store, the canvas, then the MIDlet's boot steps.
 * boot() once per test JVM; store() gives a fresh record store; frame(key) runs one front-end pass.
 */
final class Fixture {
    static MemoryRecordStoreManager store;
    static final java.util.Map<Object, String> jad = new java.util.HashMap<>();
    private static boolean booted;

    static void boot() throws Exception {
        store();
        if (booted) {
            return;
        }
        booted = true;
        device();
        midlet();
        GameCanvas canvas = new GameCanvas();
        GameGraphics.canvas = canvas;
        GameGraphics.loadHeader();
        GameGraphics.buildCrcTable();
        GameGraphics.initTextCache();
        GameGraphics.loadColorPalette();
        while (!GameGraphics.loadSpriteTable()) {
        }
        while (!GameGraphics.loadLayoutData()) {
        }
        GameGraphics.initResources();
        Game.loadResources();
    }

    /** A fresh empty record store for the game's settings and saves. */
    static void store() {
        store = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Fixture.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? store
                        : m.getName().equals("getAppProperty") ? jad.get(a[0]) : null));
    }

    // game.jad's properties (MIDlet-Version for About), read by SDKMIDlet.a through an unconstructed MIDlet
    private static void midlet() throws Exception {
        for (String l : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("game.jad"))) {
            int c = l.indexOf(':');
            if (c > 0) {
                jad.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
            }
        }
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Field r = com.ea.sdk.SDKMIDlet.class.getDeclaredField("running");
        r.setAccessible(true);
        r.set(null, ((sun.misc.Unsafe) u.get(null)).allocateInstance(GameMIDlet.class));
    }

    /** A new game with an empty record store, tips and vibration off (town-play tests). */
    static void freshGame() {
        store();
        Game.resetPlayer();
        Game.showTips = false;
        GameGraphics.vibrationEnabled = false;
    }

    // a headless MicroEmulator device just far enough for images and their Graphics
    private static void device() throws Exception {
        DeviceFactory.setDevice(new J2SEDevice());
        J2SEFontManager fonts = new J2SEFontManager();
        J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
        Object context = Proxy.newProxyInstance(Fixture.class.getClassLoader(), new Class[] {EmulatorContext.class},
                (p, m, a) -> m.getName().equals("getDeviceFontManager") ? fonts : m.getName().equals("getDeviceDisplay") ? display[0] : null);
        display[0] = new J2SEDeviceDisplay((EmulatorContext) context);
        display[0].setIsColor(true);
        display[0].setNumColors(65536);
        // white on black: the colours that leave drawing unfiltered, so the screen reads back true
        for (String n : new String[] {"backgroundColor", "foregroundColor"}) {
            Field c = J2SEDeviceDisplay.class.getDeclaredField(n);
            c.setAccessible(true);
            c.set(display[0], n.startsWith("b") ? java.awt.Color.white : java.awt.Color.black);
        }
        Field c = DeviceImpl.class.getDeclaredField("context");
        c.setAccessible(true);
        c.set(null, context);
    }

    /** One pass of the top-level state machine with key pressed during it (0 = none), then the key fold. */
    static void frame(int key) {
        if (key != 0) {
            GameGraphics.pressKey(key);
        }
        GameGraphics.limitFrameRate();
        GameGraphics.updateStateMachine();
        if (key != 0) {
            GameGraphics.releaseKey(key);
        }
        GameGraphics.limitFrameRate();
        GameGraphics.limitFrameRate();
    }

    static Graphics screen() {
        return GameGraphics.graphics;
    }
}
