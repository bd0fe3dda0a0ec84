/*
 * Polls a properties document at a configured check URL to decide whether this application should
 * move to another update server, and if so relaunches itself pointed there. getMyTargetURL reads
 * the document, groups its level_alias entries, finds the level and alias of the current update
 * URL and picks the same alias at the required level. doCheckNow then lets a FailoverListener
 * postpone within the allowed wait before relaunchToFailoverURL overrides update_url, forks and
 * exits. checkSetup runs one immediate check and can start a single background thread that repeats
 * it, sleeping at least ten seconds per round; the thread and listener live in static fields.
 */
package dortanix.failover;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWApp;
import dortanix.updater.JWLaunchProperties;

import utils.string.CharStack;

public class FailoverMonitor extends Thread {

    /**
     * Set once by setup, so at most one polling thread is started per process.
     */
    static FailoverMonitor INSTANCE;
    /**
     * Read by run on every round, so setListener changes the listener used by later checks of a
     * thread already running.
     */
    static FailoverListener listener;

    private URL url;
    /**
     * Ten seconds; also the floor run applies to any shorter sleep a check asks for.
     */
    private static final long DEFAULT_POLLING_DELAY = 1000 * 10;

    private FailoverMonitor(URL url) {
        super("FailoverMonitor");
        this.url = url;
    }

    // Index of the path part, found by skipping the first three slashes (scheme and host)
    private static int getPathIndex(String url) {
        CharStack cs = new CharStack(url);
        cs.popUntil('/', false);
        cs.popUntil('/', false);
        cs.popUntil('/', false);
        return cs.getIndex();
    }

    private static String getFirst(String url) {
        return url.substring(0, getPathIndex(url));
    }

    private static String getLast(String url) {
        return url.substring(getPathIndex(url));
    }

    /**
     * Combines the scheme and host of next with the path of old, inserting a slash between them
     * when the scheme and host part does not already end in one, so a server switch keeps the same
     * path.
     */
    public static String make(String old, String next) {
        String first = getFirst(next);
        if (!first.endsWith("/"))
            first = first + "/";
        return first + getLast(old);
    }

    /**
     * Manual entry point that runs one check against a local URL with a listener that always asks
     * to postpone by one minute.
     */
    public static void main(String[] args) throws Exception {
        doCheckNow(new URL("http://localhost/shtarget.txt"), new FailoverListener() {
            public long mustFailoverTo(String newURL, long maxWait, long autoSwitchTimeMS) {
                return 1000*60;
            }

            public void prepareForRelaunch(String newURL) {
            }
        });
    }

    /**
     * Returns null when failover_update_url is unset, blank after trimming, or not a valid URL;
     * callers treat null as failover disabled.
     */
    private static URL getCheckURL() {
        String check = JWLaunchProperties.getProperty("failover_update_url");
        if (check == null) {
            System.out.println("[HAF] No Failover Check URL specified");
        } else {
            check = check.trim();
            if (check.length() > 0) {
                System.out.println("[HAF] Using Failover Check URL " + check);
                try {
                    URL url = new URL(check);
                    return url;
                } catch (Exception x) {
                    return null;
                }
            }
        }
        return null;
    }

    public static void checkSetup(boolean startOngoing) {
        checkSetup(startOngoing, null);
    }

    /**
     * When a switch is required doCheckNow ends in System.exit, so the second message and the
     * thread start are reached only when no switch happened.
     */
    public static void checkSetup(boolean startOngoing, FailoverListener failListener) {
        URL url = getCheckURL();

        if (url != null) {
            try {
                System.out.println("[HAF] Checking if immediate failover required...");
                doCheckNow(url, failListener);
                System.out.println("[HAF] Immediate failover not required, setting up ongoing checks");
                if (startOngoing)
                    setup(url, failListener);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parsed check result: switchTo null means stay on the current server; maxWaitMS of -1 means
     * no limit and 0 means no postponement allowed.
     */
    public static class TargetURL {
        public String switchTo;
        public long maxWaitMS = -1, autoFailoverAfterMS;
        public long failoverSleepMS = DEFAULT_POLLING_DELAY;

        public String toString() {
            return switchTo+" ["+maxWaitMS+"]";
        }
    }

    /**
     * Passes force as true, so switchTo is filled even when the current level already matches the
     * required one and may equal the current update URL.
     */
    public static FailoverMonitor.TargetURL checkTargetURL() {
        URL url = getCheckURL();
        return getMyTargetURL(url, true);
    }

    /**
     * If the document cannot be opened or read, the outer catch returns the defaults: switchTo
     * null, maxWaitMS -1, autoFailoverAfterMS 0 and the default sleep.
     */
    private static TargetURL getMyTargetURL(URL url, boolean force) {
        TargetURL result = new TargetURL();
        try {
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);
            Properties props = new Properties();
            props.load(new BufferedInputStream(conn.getInputStream()));

            // Each setting is parsed on its own and keeps its default when absent or not a number;
            // for example max-wait-mins=5 gives 300000 ms and failover-sleep-secs=30 gives 30000
            // ms.
            result.maxWaitMS = -1;
            try {
                String maxWaitString = props.getProperty("max-wait-mins");
                if (maxWaitString != null)
                    result.maxWaitMS = Long.parseLong(maxWaitString) * 60 * 1000;
            } catch (Throwable t) {
            }
            result.failoverSleepMS = DEFAULT_POLLING_DELAY;
            try {
                String failoverSleepString = props.getProperty("failover-sleep-secs");
                if (failoverSleepString != null)
                    result.failoverSleepMS = Long.parseLong(failoverSleepString) * 1000;
            } catch (Throwable t) {
            }

            result.autoFailoverAfterMS = -1;
            try {
                String autoFailoverAfter = props.getProperty("auto-switch-after-mins");
                if (autoFailoverAfter != null)
                    result.autoFailoverAfterMS = Long.parseLong(autoFailoverAfter) * 60 * 1000;
            } catch (Throwable t) {
            }



            String myUpdateURL = JWSystem.getUpdateURL();
            String useLevel = "unknown";
            String myLevel = "unknown";
            String myAlias = "unknown";
            HashMap levels = new HashMap();
            try {

                // A missing use property throws NullPointerException here, caught below, so the
                // result keeps switchTo null and no switch happens.
                useLevel = props.getProperty("use").trim();
                System.out.println("[HAF] Required: " + useLevel);
                System.out.println("[HAF] Max Wait (MS): " + result.maxWaitMS);
                System.out.println("[HAF] Auto Switch After (MS): " + result.autoFailoverAfterMS);
                Object[] keys = props.keySet().toArray();
                Arrays.sort(keys);
                for (int i = 0; i < keys.length; i++) {
                    String key = (String) keys[i];
                    // Only keys containing an underscore are server entries; use and the
                    // hyphenated timing keys have none and are skipped. A key primary_eu gives
                    // level primary and alias eu.
                    int index = key.indexOf('_');
                    if (index != -1) {
                        // Each entry value is rebuilt with make, so comparing it to myUpdateURL
                        // compares full URLs that share the current path.
                        String curTarget = make(myUpdateURL, props.getProperty(key));
                        String curLevel = key.substring(0, index);
                        String curAlias = key.substring(index + 1);
                        HashMap level = (HashMap) levels.get(curLevel);
                        if (level == null) {
                            level = new HashMap();
                            levels.put(curLevel, level);
                        }
                        level.put(curAlias, curTarget);

                        // When several entries match the current URL, the last in sorted key order
                        // wins, because keys were sorted above.
                        if (curTarget.equals(myUpdateURL)) {
                            myLevel = curLevel;
                            myAlias = curAlias;
                            System.out.println("[HAF] *** " + key + "=" + curTarget + " (" + curAlias + "/" + curLevel + ")");
                        } else {
                            System.out.println("[HAF] " + key + "=" + curTarget + " (" + curAlias + "/" + curLevel + ")");
                        }

                    }
                }
                System.out.println("[HAF] Status: (alias:" + myAlias + ") " + myLevel + " vs " + useLevel);
                String switchTo = null;
                if (!useLevel.equals(myLevel) || force) {
                    // If the required level or the alias is absent, this either throws
                    // NullPointerException, caught below, or leaves switchTo null.
                    switchTo = (String) ((HashMap) levels.get(useLevel)).get(myAlias);
                    if (force) {
                        System.out.println("[HAF] Target server change forced (" + myAlias + " : " + myUpdateURL + " -> " + switchTo + ")");
                    } else {                        
                        System.out.println("[HAF] Target server changed (" + myAlias + " : " + myUpdateURL + " -> " + switchTo + ")");
                    }
                }
                result.switchTo = switchTo;
                return result;
            } catch (NullPointerException x) {
                System.out.println("[HAF] Problem reading properties " + x);
                x.printStackTrace();
                return result;
            } catch (Exception x) {
                System.out.println("[HAF] Problem reading properties " + x);
            }

        } catch (Exception x) {
            x.printStackTrace();
        }
        return result;
    }

    public static long doCheckNow(URL url, FailoverListener listener) {
        TargetURL switchToTarget = getMyTargetURL(url, false);
        try {
            if ((switchToTarget != null) && (switchToTarget.switchTo != null)) {
                String switchTo = switchToTarget.switchTo;
                long maxWait = switchToTarget.maxWaitMS;
                long autoSwitchAfterMS = switchToTarget.autoFailoverAfterMS;
                // An absolute deadline handed to the listener; it stays -1 when the document gives
                // no maximum wait.
                long maxWaitTimestamp = -1;
                if (maxWait > -1)
                    maxWaitTimestamp = System.currentTimeMillis() + maxWait;

                System.out.println("[HAF] Confirming with listener (" + switchTo + "," + maxWait + "," + autoSwitchAfterMS + "," + maxWaitTimestamp + ")...");
                if (listener != null) {
                    long startTime = System.currentTimeMillis();
                    // The returned value is a requested postponement in milliseconds; zero or less
                    // means switch now.
                    long T = listener.mustFailoverTo(switchTo, maxWaitTimestamp, autoSwitchAfterMS);


                    System.out.println("[HAF] Listener requested a delay of " + T);
                    if (listener instanceof InfiniteDelayFailoverListener) {
                        System.out.println("[HAF] Infinite Delay FailoverListener requested. Delaying...");
                        T = 1000*60*10;
                        while (T>0) {
                            try {
                                Thread.sleep(T);
                            } catch (Exception e) {
                            }
                        }
                    }


                    // With maxWait -1 the end time is unbounded, so the listener can keep
                    // postponing as long as it returns a positive delay.
                    if (maxWait != 0) {
                        System.out.println("[HAF] MaxWait is not zero");
                        long maxEndTime;

                        if (maxWait > 0)
                            maxEndTime = startTime + maxWait;
                        else
                            maxEndTime = Long.MAX_VALUE;

                        // Sleeps only while the next delay ends before the deadline. With maxWait
                        // 300000 and a listener always returning 60000, four sleeps happen; at
                        // 240000 ms the next end, 300000, is not below the limit, so the loop
                        // stops and the relaunch follows.
                        while (T > 0 && (System.currentTimeMillis() + T) < maxEndTime) {
                            System.out.println("[HAF] Asked to postpone " + T + "ms");
                            try {
                                Thread.sleep(T);
                            } catch (Exception e) {
                            }
                            T = listener.mustFailoverTo(switchTo, maxWaitTimestamp, autoSwitchAfterMS);
                        }
                        if ((System.currentTimeMillis() + T) > maxEndTime) {
                            System.out.println("[HAF] Time limit exceeded.");
                        }
                    } else {
                        System.out.println("[HAF] Not giving the option to postpone since maxWait == 0");
                    }
                }
                // Reached without asking anyone when there is no listener.
                relaunchToFailoverURL(switchTo, listener);
            } else {
                System.out.println("[HAF] Switch not required (" + (switchToTarget == null ? switchToTarget : switchToTarget.switchTo) + ")");
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        // The next polling interval comes from the document's failover-sleep-secs, or the default
        // when it was absent or unreadable.
        if (switchToTarget != null)
            return switchToTarget.failoverSleepMS;
        else
            return DEFAULT_POLLING_DELAY;
    }

    public static void relaunchToFailoverURL(String switchTo, FailoverListener listener) throws Exception {
        System.out.println("[HAF] Relaunching now");

        // Overridden before the listener is called, so prepareForRelaunch and the printed
        // getUpdateURL already see the new server.
        JWLaunchProperties.overrideProperty("update_url", switchTo);
        if (listener != null) {
            System.out.println("[HAF] Preparing launch properties for relaunch.");
            listener.prepareForRelaunch(switchTo);
        }
        System.out.println("[HAF] Set my update URL to " + JWSystem.getUpdateURL());
        String appname = null;
        try {
            appname = JWApp.getMyVirtualApp().getUserVisibleName();
        } catch (Exception x) {
            System.out.println("[HAF] GU is forking, no virtual app");
        }
        // The short sleep before System.exit gives the forked application time to start before
        // this process ends.
        JWSystem.forkVirtualApp(appname, null, null, false, true);
        System.out.println("[HAF] Exiting...");
        try {
            Thread.sleep(750);
        } catch (Exception x) {
        }
        System.exit(0);
    }

    /**
     * Later calls do nothing once a thread exists, including not replacing the listener;
     * setListener does that.
     */
    private static void setup(URL checkPage, FailoverListener listener) {
        if (INSTANCE == null) {
            INSTANCE = new FailoverMonitor(checkPage);
            FailoverMonitor.listener = listener;
            INSTANCE.start();
        }
    }

    public static void setListener(FailoverListener listener) {
        FailoverMonitor.listener = listener;
    }

    public void run() {
        while (true) {
            long nextSleep = doCheckNow(url, listener);
            // A document asking for a shorter sleep, for example 5000 ms, is raised to 10000 ms to
            // limit how often the check URL is fetched.
            if (nextSleep < DEFAULT_POLLING_DELAY)
                nextSleep = DEFAULT_POLLING_DELAY;
            try {
                Thread.sleep(nextSleep);
            } catch (Exception e) {
            }
        }
    }
}
