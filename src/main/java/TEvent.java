/**
 * A monitor flag: signal() sets it; waitFor returns at once if it was set since the last wait,
 * else after the next signal or the timeout, and clears it.
 */
public class TEvent {

	private boolean signalled=false;

	public synchronized void signal() {
		signalled=true;
		notifyAll();
	}

	public synchronized void waitFor(long ms) {
		if (!signalled) {
			try {
				wait(ms);
			} catch (InterruptedException e) {}
		}
		signalled=false;
	}

}
