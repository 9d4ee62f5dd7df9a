/*
 * Stand-in for the maker's SDK MIDlet base class, which is not available here. It keeps the
 * running MIDlet so that the game can read its application properties and end it; only the
 * members the game calls are present.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet {
    private static SDKMIDlet running;

    protected SDKMIDlet() {
        running = this;
    }

    /** The running MIDlet's application property {@code key}, or null. */
    public static String a(String key) {
        return running == null ? null : running.getAppProperty(key);
    }

    /** Ends the running MIDlet. */
    public static void c() {
        SDKMIDlet m = running;
        if (m == null) {
            return;
        }
        try {
            m.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
        m.notifyDestroyed();
    }
}
