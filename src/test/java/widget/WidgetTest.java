/*
 * Tests the widget client's form page, action references, work queue, Base64 stream and display
 * stack inside the running emulator. Setup saves AppMain.controller and swaps in an Engine
 * subclass that records each sendRequest and hands out the test's own WorkQueue; teardown restores
 * the controller and stops that queue if its worker is alive. Platform messages from MicroEmulator
 * are gathered by a listener registered once for the whole run, which is how a URL opened by a
 * page is seen. Form pages are shown on their own thread, because showPage waits for a command,
 * and answered by calling commandAction directly.
 */
package widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.Phones;

public class WidgetTest {

	/**
	 * Static so one listener, registered on the first setup, serves every test.
	 */
	private static final Vector platformMessages = new Vector();
	private Controller engine;
	private Display display;
	private Displayable before;

	/**
	 * Each entry is an Object[] of {type, pageId, pageParam} and the data bytes.
	 */
	private final Vector requests = new Vector();
	private final WorkQueue queue = new WorkQueue(new TextDecoder());

	@Before
	public void engine() throws Exception {
		Phones.start();
		synchronized (platformMessages) {
			if (platformMessages.isEmpty()) {
				// A placeholder so the list is no longer empty and later setups skip adding a
				// second listener.
				platformMessages.addElement("");
				Message.addListener(new MessageListener() {
					public void showMessage(int level, String title, String text, Throwable t) {
						platformMessages.addElement(text);
					}
				});
			}
		}
		// The controller is static and shared, so it is kept for restore to put back.
		engine = AppMain.controller;
		AppMain.controller = new Engine() {
			public void sendRequest(short type, int pageId, int pageParam, byte[] data) {
				requests.addElement(new Object[] { new int[] { type, pageId, pageParam }, data });
			}

			public WorkQueue getWorkQueue() {
				return queue;
			}
		};
		display = Display.getDisplay(AppMain.midlet);
		// The game canvas is the screen a page must hand back when it closes.
		before = unnamed.Game.canvas;
		display.setCurrent(before);
		showing(before);
	}

	@After
	public void restore() {
		AppMain.controller = engine;
		if (queue.isAlive()) {
			// The stop marker ends the worker after the work queued before it.
			queue.enqueue(WorkQueue.stopMarker);
		}
	}

	/**
	 * Builds a page descriptor byte by byte: a title, a sprite image with a short length prefix, a
	 * text field "name" preset to "ann", a boolean "news", a two-option choice "size", and a
	 * "Send" action with a URL and a field reference.
	 */
	private static byte[] descriptor() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(6);
		out.writeByte(2);
		out.writeUTF("Sign up");
		InputStream png = WidgetTest.class.getResourceAsStream("/sprites/26.png");
		byte[] img = new byte[png.available()];
		new DataInputStream(png).readFully(img);
		out.writeByte(1);
		out.writeByte(2);
		out.writeShort(img.length);
		out.write(img);
		out.writeByte(7);
		out.writeUTF("name");
		out.writeByte(3);
		out.writeUTF("Name");
		out.writeUTF("ann");
		out.writeByte(TextField.ANY);
		out.writeByte(20);
		out.writeByte(4);
		out.writeUTF("news");
		out.writeUTF("Send news");
		out.writeBoolean(false);
		out.writeByte(5);
		out.writeUTF("size");
		out.writeByte(2);
		out.writeByte(0);
		out.writeUTF("Small");
		out.writeUTF("s");
		out.writeUTF("Large");
		out.writeUTF("l");
		out.writeByte(6);
		out.writeUTF("Send");
		out.writeByte(2);
		out.writeUTF("http://localhost/join?n=");
		// Resolved to the name field's value when the action runs: the submit test expects n=bob.
		out.writeUTF("\0name");
		return bytes.toByteArray();
	}

	/** Shows the page on its own thread, as the engine does, and waits for its form. */
	private Thread show(final FormPage page) throws Exception {
		final byte[] d = descriptor();
		Thread t = new Thread() {
			public void run() {
				// Page 7, param 9 come back as the request's page id and param.
				page.showPage(7, 9, d);
			}
		};
		t.start();
		// Ready once a Form is current and the page thread is parked waiting for a command, for up
		// to 2 seconds.
		for (int i = 0; i < 200 && !(display.getCurrent() instanceof Form && t.getState() == Thread.State.WAITING); i++) {
			Thread.sleep(10);
		}
		return t;
	}

	/** Display changes land on the event thread: waits for this one. */
	private boolean showing(Displayable d) throws Exception {
		for (int i = 0; i < 200 && display.getCurrent() != d; i++) {
			Thread.sleep(10);
		}
		return display.getCurrent() == d;
	}

	private static Command command(Displayable form, String label) throws Exception {
		// getCommands is not public, so it is reached by reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(form);
		for (int i = 0; i < commands.size(); i++) {
			if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
				return (Command) commands.elementAt(i);
			}
		}
		// No command with that label.
		return null;
	}

	@Test
	public void formPageSubmitSendsTheValuesAndRunsTheAction() throws Exception {
		FormPage page = new FormPage();
		Thread t = show(page);
		Form form = (Form) display.getCurrent();
		// Five items: 2 is the name field, 3 and 4 the two choice groups.
		assertEquals(5, form.size());
		((TextField) form.get(2)).setString("bob");
		((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
		// Called directly, as the platform would on the Send command.
		page.commandAction(command(form, "Send"), form);
		t.join(2000);
		assertFalse(t.isAlive());
		// Closing the page puts the game canvas back.
		assertTrue(showing(before));

		assertEquals(1, requests.size());
		Object[] request = (Object[]) requests.elementAt(0);
		// Type 2 with the page id and param given to showPage.
		assertArrayEquals(new int[] { 2, 7, 9 }, (int[]) request[0]);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) request[1]));
		// The data starts with the action's label under key _action, then one UTF key and one UTF
		// value per field.
		assertEquals("_action", in.readUTF());
		assertEquals("Send", in.readUTF());
		Hashtable values = new Hashtable();
		while (in.available() > 0) {
			values.put(in.readUTF(), in.readUTF());
		}
		assertEquals("bob", values.get("name"));
		// The checked news box goes as T; size sends option 1's value, l, not its label.
		assertEquals("T", values.get("news"));
		assertEquals("l", values.get("size"));

		// The message the emulator posts when the page opens its action URL, which carries the
		// typed name.
		String opened = "MIDlet requests that the device handle the following URL: http://localhost/join?n=bob";
		for (int i = 0; i < 200 && !platformMessages.contains(opened); i++) {
			Thread.sleep(10);
		}
		assertTrue(platformMessages.contains(opened));
	}

	@Test
	public void formPageCancelOnlyReleasesThePage() throws Exception {
		FormPage page = new FormPage();
		Thread t = show(page);
		Form form = (Form) display.getCurrent();
		page.commandAction(command(form, "Cancel"), form);
		t.join(2000);
		assertFalse(t.isAlive());
		assertTrue(showing(before));
		assertEquals(0, requests.size());
		// Cancel sends nothing and never starts the test queue's worker.
		assertFalse(queue.isAlive());
	}

	@Test
	public void actionRefReadsItsThreeForms() throws Exception {
		// Text form: after the admgr: prefix, comma-separated kind, major, minor, then string
		// args.
		ActionRef admgr = new ActionRef("admgr: 5, 2, 7, a, b");
		assertEquals(5, admgr.kind);
		assertEquals(2, admgr.major);
		assertEquals(7, admgr.minor);
		assertArrayEquals(new Object[] { "a", "b" }, admgr.args);

		ActionRef url = new ActionRef("http://localhost/x");
		// Any other text is a kind-1 reference whose one arg is the whole text.
		assertEquals(1, url.kind);
		assertArrayEquals(new Object[] { "http://localhost/x" }, url.args);
		assertTrue(new ActionRef("").isBlank());
		// Empty text and a bare kind both count as blank.
		assertTrue(new ActionRef("admgr: 1").isBlank());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Binary form: a short of -1, kind, major and minor as ints, an arg count byte, then
		// tagged args: 1 a UTF string, 2 a short-prefixed byte array, 3 an int.
		out.writeShort(-1);
		out.writeInt(4);
		out.writeInt(3);
		out.writeInt(2);
		out.writeByte(3);
		out.writeByte(1);
		out.writeUTF("text");
		out.writeByte(2);
		out.writeShort(2);
		out.write(new byte[] { 9, 8 });
		out.writeByte(3);
		out.writeInt(42);
		// A positive short is a length: the second reference is that many UTF-8 bytes in text
		// form.
		byte[] text = "admgr:6,1,0".getBytes("UTF-8");
		out.writeShort(text.length);
		out.write(text);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

		ActionRef binary = new ActionRef(in, null, null);
		assertEquals(4, binary.kind);
		assertEquals(3, binary.major);
		assertEquals(2, binary.minor);
		assertEquals("text", binary.args[0]);
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) binary.args[1]);
		assertEquals(new Integer(42), binary.args[2]);

		ActionRef encoded = new ActionRef(in, null, null);
		assertEquals(6, encoded.kind);
		assertEquals(1, encoded.major);
		// No args after kind, major and minor leaves args null.
		assertNull(encoded.args);
	}

	@Test
	public void workQueueHandsOverInPriorityOrderAndRemovesMatches() throws Exception {
		final Vector done = new Vector();
		final boolean[] open = new boolean[1];
		final TextDecoder viewer = new TextDecoder() {
			// synchronized so the test can notify this object to release the worker.
			public synchronized void processWork(Object work) {
				done.addElement(work);
				// The first item holds the worker until everything else is queued.
				while (!open[0]) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
		};
		WorkQueue q = new WorkQueue(viewer);
		// Taken first and held in processWork, so everything after it queues up behind.
		q.insertAt(2, "first");
		while (done.isEmpty()) {
			Thread.sleep(5);
		}
		q.insertAt(2, "c");
		q.insertAt(0, "a");
		q.insertAt(1, new ActionRef(5, 1, 0));
		q.insertAt(1, "b");
		q.insertAt(1, new ActionRef(5, 1, 9));
		q.insertAt(2, new ActionRef(5, 2, 0));
		// Removes both 5,1 refs though their minors, 0 and 9, differ from 3: done ends with five
		// items.
		assertTrue(q.remove(new ActionRef(5, 1, 3)));
		assertFalse(q.remove("missing"));
		q.enqueue(WorkQueue.stopMarker);
		synchronized (viewer) {
			open[0] = true;
			viewer.notifyAll();
		}
		q.join(2000);
		// Lower priority number first, queue order within a priority: a, b, c, then the 5,2 ref.
		assertEquals(5, done.size());
		assertEquals("first", done.elementAt(0));
		assertEquals("a", done.elementAt(1));
		assertEquals("b", done.elementAt(2));
		assertEquals("c", done.elementAt(3));
		assertEquals(2, ((ActionRef) done.elementAt(4)).major);
		// Work queued after the worker has ended starts a new one.
		q.insertAt(2, "again");
		for (int i = 0; i < 200 && done.size() < 6; i++) {
			Thread.sleep(10);
		}
		assertEquals("again", done.lastElement());
		q.enqueue(WorkQueue.stopMarker);
	}

	@Test
	public void base64StreamDecodes() throws Exception {
		// Characters outside the Base64 alphabet, the newline and é, are skipped; the padding ends
		// the data.
		InputStream in = new Base64InputStream(new ByteArrayInputStream("SGVsbG8s\n\u00e9IHdvcmxkIQ==".getBytes("ISO-8859-1")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		assertEquals("Hello, world!", out.toString());
	}

	@Test
	public void appMainDisplayStackShowsAPushAfterAPop() throws Exception {
		Form a = new Form("a");
		Form b = new Form("b");
		try {
			// Starts from an empty stack so earlier pushes cannot change what shows.
			AppMain.resetDisplays();
			AppMain.pushDisplayable(display, a);
			assertTrue(showing(a));
			// After the pop empties the stack, the next push must still show.
			AppMain.popDisplayable();
			AppMain.pushDisplayable(display, b);
			assertTrue(showing(b));
		} finally {
			AppMain.resetDisplays();
			// Puts the game canvas back for later tests.
			display.setCurrent(before);
		}
	}

	@Test
	public void appMainShutsDownOnceAndNeverBeforeStart() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The shutdown log line is read from captured System.out.
		System.setOut(new PrintStream(log, true));
		try {
			AppMain.started = false;
			// Before start, shutdown does nothing and shuttingDown stays false.
			AppMain.shutdown();
			assertFalse(AppMain.shuttingDown);
			AppMain.started = true;
			AppMain.shutdown();
			// A second call must not log again.
			AppMain.shutdown();
		} finally {
			System.setOut(out);
		}
		assertTrue(AppMain.shuttingDown);
		String text = log.toString();
		// Equal first and last index means at most one shutdown line; the next check makes it
		// exactly one.
		assertEquals(text.indexOf("] shutdown"), text.lastIndexOf("] shutdown"));
		assertTrue(text.indexOf("] shutdown") >= 0);
	}
}
