package dortanix.failover;

/**
 * A listener that never lets the switch happen: FailoverMonitor, handed one, waits
 * forever instead of relaunching, so the app keeps its update server until it ends.
 */
public class InfiniteDelayFailoverListener implements FailoverListener {

	public long mustFailoverTo(String newURL, long maxWaitTimestamp, long autoSwitchAfterMS) {
		System.out.println("[InfiniteDelayFailoverListener] Postponing the switch to " + newURL + " for ever");
		return Long.MAX_VALUE;
	}

	public void prepareForRelaunch(String newURL) {
		System.out.println("[InfiniteDelayFailoverListener] Relaunching with update URL " + newURL);
	}
}
