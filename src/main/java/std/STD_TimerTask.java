package std;

/**
 * A task that a STD_Timer runs, once or repeatedly; the same task may be scheduled again and again.
 */
public abstract class STD_TimerTask implements Runnable {
	public abstract void run();
}
