package neto;

/**
 * Gets the id of each terminal polled.
 */
public interface ShowPollListener extends java.util.EventListener {
	public void ShowPoll(ShowPollEvent e);
}
