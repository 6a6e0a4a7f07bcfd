/*
 * Stand-in for the embedded content/ad engine that the widget client talks to. The engine itself
 * is not rebuilt: this class has only the members the build calls. It reports the requests it is
 * given, expands no templates, and runs the one WorkQueue over a TextDecoder.
 */
package widget;

import java.util.Hashtable;

public class Engine implements Controller {

    private static WorkQueue workQueue;

    private static final Engine expander = new Engine();

    public static void pause() {
        Log.log(expander, "pause");
    }

    public static void resume() {
        Log.log(expander, "resume");
    }

    /** Ends the work queue's worker once the work queued before it is done. */
    public static synchronized void shutdown() {
        Log.log(expander, "shutdown");
        if (workQueue != null && workQueue.isAlive())
            workQueue.enqueue(WorkQueue.stopMarker);
    }

    public static Engine getExpander() {
        return expander;
    }

    /** The stand-in expands nothing: the text comes back as it was given. */
    public String expand(String text, Object[] extraData, Hashtable dynamicValues) {
        return text;
    }

    public void sendRequest(short type, int pageId, int pageParam, byte[] data) {
        Log.log(this, "request " + type + " page " + pageId + "," + pageParam + ": "
                + (data == null ? 0 : data.length) + " bytes");
    }

    public synchronized WorkQueue getWorkQueue() {
        if (workQueue == null)
            workQueue = new WorkQueue(new TextDecoder());
        return workQueue;
    }
}
