package dortanix.failover;

/**
 * Asked by FailoverMonitor before it switches this app to another update server.
 */
public interface FailoverListener {

	/**
	 * @param newURL the update URL the app is to switch to
	 * @param maxWaitTimestamp the time (ms since the epoch) by which the switch must happen, -1 for none
	 * @param autoSwitchAfterMS the page's auto-switch-after-mins in ms, -1 when not given
	 * @return ms to postpone the switch by (asked again after that); 0 or less to switch now
	 */
	long mustFailoverTo(String newURL, long maxWaitTimestamp, long autoSwitchAfterMS);

	/** Called after the launch property update_url is set to newURL, just before the app is relaunched. */
	void prepareForRelaunch(String newURL);
}
