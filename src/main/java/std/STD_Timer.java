package std;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks after a delay, once or repeatedly, one at a time on the timer's own thread.
 * The thread does not keep the JVM from exiting.
 */
public class STD_Timer {
	private final ScheduledThreadPoolExecutor executor;
	private final ArrayList<Future<?>> pending=new ArrayList<Future<?>>();

	public STD_Timer() {
		executor=new ScheduledThreadPoolExecutor(1, runnable -> {
			Thread thread=new Thread(runnable, "STD_Timer");
			thread.setDaemon(true);
			return thread;
		});
		executor.setRemoveOnCancelPolicy(true);
	}

	/**
	 * runs the task once after delay milliseconds
	 */
	public synchronized void schedule(STD_TimerTask task, long delay) {
		pending.add(executor.schedule(task, delay, TimeUnit.MILLISECONDS));
	}

	/**
	 * runs the task after delay milliseconds, then every period milliseconds
	 */
	public synchronized void schedule(STD_TimerTask task, long delay, long period) {
		pending.add(executor.scheduleWithFixedDelay(task, delay, period, TimeUnit.MILLISECONDS));
	}

	/**
	 * drops every pending run, a running task ends its run; the timer stays usable
	 */
	public synchronized void cancel() {
		for (Future<?> run : pending)
			run.cancel(false);
		pending.clear();
	}

	/**
	 * ends the timer
	 */
	public void close() {
		cancel();
		executor.shutdown();
	}
}
