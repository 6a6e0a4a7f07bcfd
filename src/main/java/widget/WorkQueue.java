package widget;

import java.util.Vector;

/**
 * A single worker thread hands items to the viewer in priority order. The first insertAt starts
 * it, and an insertAt after it has ended starts a new one.
 */
public class WorkQueue extends Thread {
	private TextDecoder viewer;

	/** The thread running the queue: the queue itself, then a new one for each restart. */
	private Thread worker;

	/**
	 * Number of queued items at each priority level.
	 */
	private int[] queueCounts = new int[3];

	/**
	 * Queued work items, ordered by priority level.
	 */
	private Vector queue = new Vector();

	/**
	 * A marker object that, when taken from the queue, signals the thread to stop
	 * working and exit the main processing loop (without doing anything with it)
	 */
	public static final Object stopMarker = new Object();

	/**
	 * Create a new work queue for the specified handler.
	 * 
	 * @param viewer The handler that processes each work item
	 */
	public WorkQueue(TextDecoder viewer) {
		super();
		this.viewer = viewer;
	}

	/**
	 * return and remove the first work item from the queue. if stopMarker is encountered return null.
	 */
	private synchronized Object takeNext() {
		// Blocks until an item is queued. Taking stopMarker or being interrupted returns null,
		// which ends run.
		try {
			// will return when the while loop is not entered
			while (queue.size() == 0) {
				// this is where the Thread is going to wait.
				//wait until gets waked up
				wait();
			}
			Object first = removeAt(0);
			if (stopMarker == first)
				return null;
			return first;
		}
		catch (InterruptedException in) {
			return null;
		}
	}

	public void enqueue(Object work) {
		insertAt(2, work);
	}

	/**
	 * Insert the specified work item into the work queue at the specified priority level (0-2), with lower values
	 * taken first. Starts the work queue if needed.
	 * 
	 * @param priority The priority of the work item
	 * @param work The work items
	 */
	public synchronized void insertAt(int priority, Object work) {
		// The insertion point is the total count of all bands up to and including this priority,
		// so the item joins the end of its band (FIFO within a band). With counts {1,2,3},
		// priority 1 inserts at index 3.
		int n = 0;
		for (int i = 0; i <= priority; ++i)
			n += queueCounts[i];
		queue.insertElementAt(work, n);
		++queueCounts[priority];

		//wake the waiting worker thread
		notify();
		if (worker == null || !worker.isAlive()) {
			worker = (worker == null) ? this : new Thread(this);
			worker.start();
		}
	}

	/**
	 * return the item at the given index in the queue and remove it
	 * 
	 * @param index
	 */
	private synchronized Object removeAt(int index) {
		// Finds which priority band holds the index so that band's count stays in step with the
		// vector. Returns null past the end.
		int n = 0;
		for (int i = 0; i <= 2; ++i) {
			n += queueCounts[i];
			if (n > index) {
				--queueCounts[i];
				Object work = queue.elementAt(index);
				queue.removeElementAt(index);
				return work;
			}
		}
		return null;
	}

	/**
	 * Matching uses equals, which for ActionRef removes every item with the same kind and major.
	 */
	public synchronized boolean remove(Object work) {
		boolean removed = false;
		for (int index = 0; index < queue.size();)
			if (queue.elementAt(index).equals(work)) {
				removeAt(index);
				removed = true;
			}
			else
				++index;
		return removed;
	}

	public final void run() {
		Object work;
		while ((work = takeNext()) != null)
			viewer.processWork(work);
	}
}
