package widget;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.__;

/**
 * Static runtime state and helpers shared by the whole client.
 */
public class AppMain {
    /** Application id. */
    public static int appId = 3498;
    /** The MIDP Application for which the engine is running. */
    public static MIDlet midlet;
    /** The instance of AppMain bootstrapping the runtime operation. */
    public static AppMain instance = new AppMain();
    /** <code>Controller</code> for the runtime in progress. */
    public static Controller controller;
    /** Has this client (not engine!) ever been started? */
    public static boolean started = false;
    /** Is the client in the process of shutting down? */
    public static boolean shuttingDown = false;
    /** Stack of displayables to pop back to. */
    private static Stack displayStack = new Stack();
    /** Current displayable we're showing. */
    private static Displayable currentDisplayable;
    /**
     * Nesting depth of displayables; while nonzero, pushed
     * displayables are stacked instead of shown.
     * @see #pushDisplayable(Display, Displayable)
     */
    private static int displayDepth;
    /** Have we ever called pushDisplayable? */
    private static boolean displayed;
    /**
     * A minor efficiency hack to reduce allocations in
     * <code>#skipBytes(DataInput, int)</code>.  Only used
     * locally in that method.
     */
    private static byte[]	scratch = new byte[32];

    /**
     * Are we using a SonyEricsson phone?
     */
    private static boolean sonyEricsson;

    public static void pauseEngine() {
        Engine.pause();
    }

    public static void resumeEngine() {
        Engine.resume();
    }

    /**
     * @see #started
     */
    public void markStarted() {
        // The pause-then-resume pair runs only on the first call.
        if (!started) {
            started = true;
            pauseEngine();
            resumeEngine();
        }
    }

    /**
     * The flag is set under the class lock, so Engine.shutdown runs at most once, and never before
     * start.
     */
    public static synchronized void shutdown() {
        if (!started || shuttingDown)
            return;
        shuttingDown = true;
        Engine.shutdown();
    }


    public static final char[] base64Chars = new char[64];
    public static final byte[] base64Values = new byte[128];
    static {
        String platform = System.getProperty("microedition.platform");
        sonyEricsson = ((platform != null) && platform.startsWith("SonyEricsson"));

        // Builds the alphabet A–Z, a–z, 0–9, '+', '/'. The reverse table maps each of those ASCII
        // codes to its position ('a' maps to 26) and every other code below 128 to -1.
        int n = 0;
        for (char ch = 'A'; ch <= 'Z'; ++ch)
            base64Chars[n++] = ch;
        for (char ch = 'a'; ch <= 'z'; ++ch)
            base64Chars[n++] = ch;
        for (char ch = '0'; ch <= '9'; ++ch)
            base64Chars[n++] = ch;
        base64Chars[n++] = '+';
        base64Chars[n++] = '/';

        for (int nn = 0; nn < base64Values.length; ++nn)
            base64Values[nn] = (byte) -1;
        for (int nn = 0; nn < 64; ++nn)
            base64Values[base64Chars[nn]] = (byte) nn;
    }

    public static void pushDisplayable(Display display, Displayable displayable) {
        displayed = true;
        // At depth zero the displayable is shown at once. Otherwise it is stacked for
        // popDisplayable.
        if (displayDepth == 0) {
            currentDisplayable = displayable;
            Display.getDisplay(midlet).setCurrent(displayable);
        } else
            AppMain.displayStack.push(displayable);
    }

    public static void resetDisplays() {
        displayDepth = 0;
        currentDisplayable = null;
        AppMain.displayStack.removeAllElements();
    }

    /**
     * Switches to the previous front-most displayable, unwinding one
     * step in the history of displayables previously shown to the
     * user.  An alert on the stack is shown in front of the
     * displayable beneath it.
     */
    public static void popDisplayable() {
        // An Alert on the stack must have a displayable beneath it, or the second pop throws
        // EmptyStackException.
        Display display = Display.getDisplay(midlet);
        currentDisplayable = null;
        if (!displayStack.empty()) {
            currentDisplayable = (Displayable) displayStack.pop();
            if (currentDisplayable instanceof Alert) {
                Alert a = (Alert) currentDisplayable;
                currentDisplayable = (Displayable) displayStack.pop();
                display.setCurrent(a, currentDisplayable);
            } else
                display.setCurrent(currentDisplayable);
        }
        // The depth never drops below zero, so later pushes are shown again.
        if (displayDepth > 0)
            displayDepth--;
    }

    public static boolean enableFullScreen(Canvas canvas) {
        String platform = System.getProperty("microedition.platform");
        // On this platform no attempt is made and the method returns false.
        if (platform != null && platform.indexOf("Nokia6600") != -1)
            return false;
        try {
            canvas.setFullScreenMode(true);
            return true;
        } catch (Throwable possibleException) {
            return false;
        }
    }

    public static boolean openUrl(String theUrl) {
        try {
            // When platformRequest returns true, or always on Sony Ericsson, the MIDlet exits. The
            // method returns true whether or not it exits.
            if (midlet.platformRequest(theUrl) || sonyEricsson)
                midlet.notifyDestroyed();
            return true;
        } catch (Exception possibleException) {
            return false;
        }
    }

    public void quit() {
        ((__) AppMain.midlet).exit();
    }

    public static void showError(String anErrorMessage, Throwable t) {
        Alert anAlertBox = new Alert("error", anErrorMessage, null, AlertType.ERROR);
        anAlertBox.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(anAlertBox);
    }

    public static DataInputStream openStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    /**
     * Bytes are consumed in chunks of at most 32 through the shared scratch buffer, so calls must
     * not overlap. For example, 70 bytes are read as 32, 32, then 6. A short stream throws
     * EOFException.
     */
    public static final void skipBytes(DataInput in, int amount) throws IOException {
        int amountReadThisRound;
        while (amount > 0) {
            amountReadThisRound = Math.min(amount, scratch.length);
            in.readFully(scratch, 0, amountReadThisRound);
            amount -= amountReadThisRound;
        }
    }
}
