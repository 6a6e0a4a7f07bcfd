package widget;

import java.io.UnsupportedEncodingException;

/**
 * The work queue's viewer: runs the queued actions. It also reads the text of a binary action,
 * which is stored as UTF-8.
 */
public class TextDecoder {

    public static String decodeText(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * A plain URL opens through the platform; a blank one does nothing. Other actions belong to
     * the engine and are only logged.
     */
    public void processWork(Object work) {
        if (!(work instanceof ActionRef))
            return;
        ActionRef action = (ActionRef) work;
        if (action.isBlank())
            return;
        if (action.kind == 1)
            AppMain.openUrl((String) action.args[0]);
        else
            Log.log(this, "action " + action.kind + "," + action.major + "," + action.minor);
    }
}
