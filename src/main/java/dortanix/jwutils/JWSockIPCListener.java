package dortanix.jwutils;

public interface JWSockIPCListener {
	/** Called once when the other side of the IPC has gone away. */
	public void ipcClosed();
}
