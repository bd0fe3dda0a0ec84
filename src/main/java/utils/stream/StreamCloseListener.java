package utils.stream;

/** Told by a StreamCloseDetector when the other side of a stream has gone away. */
public interface StreamCloseListener {
	public void streamClosed(String reason);
}
