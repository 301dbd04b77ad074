package neto;

/**
 * Gets the progress of the file being transferred and of all files of the run.
 */
public interface ProgressListener extends java.util.EventListener {
	public void Progress(ProgressEvent e);
}
