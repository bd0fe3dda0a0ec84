/*
 * Installs, starts, stops and removes a Linux service by writing a service definition and then
 * driving whichever init-system tools answer on the host. Each public operation tries Upstart
 * (initctl) first and then systemd (systemctl). If neither handles it, it falls back to a SysV
 * init.d script, registered through chkconfig, insserv or hand-made rc symlinks. Tool names are
 * probed through /bin/sh and cached in instance fields, so each tool is probed at most once per
 * instance. Every external command passes through runCommand. Service names are lowercased and
 * stripped of whitespace before they become file or unit names.
 */
package com.quanevik.linux;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import utils.progtools.ProcessPrinter;

/**
 * The detection caches and flags below are plain instance fields with no synchronization, and each
 * operation reads and fills them as it goes.
 */
public class LinuxServiceManager {

	/**
	 * Cached directories are set only when the candidate exists as a directory, so a null means
	 * the directory was not found and the lookup runs again on the next call.
	 */
	private File initDDirectory = null;
	private File upstartDirectory = null;
	private File systemDDirectory = null;
	/**
	 * Detected command names are either bare (resolved through the shell's PATH) or the /sbin or
	 * /etc path whose probe exited with 0; each stays null until found.
	 */
	private String chkConfigExe = null;
	private String insServExe = null;
	private String initCtlExe = null;
	private String systemctl = null;
	private String service = null;

	/**
	 * Each flag is set as soon as a probe starts, so a tool that was not found is reported as
	 * absent on later calls without running the shell again.
	 */
	private boolean triedUpstart = false;
	private boolean triedInsServ = false;
	private boolean triedChkConfig = false;
	private boolean triedSystemCtl = false;
	private boolean triedService = false;

	/**
	 * When a flag is true, the matching getter returns null before it checks the cache or probes,
	 * so that tool is treated as absent.
	 */
	private boolean neverUseUpstart = false;
	private boolean neverUseInsServ = false;
	private boolean neverUseChkConfig = false;
	private boolean neverUseSystemCtl = false;
	private boolean neverUseService = false;

	/**
	 * The defaults start the service in run levels 2 to 5 at priority 80 and stop it in levels 0,
	 * 1 and 6 at priority 20; the priorities become the number after S or K in rc symlink names
	 * and appear in the chkconfig header.
	 */
	private final static String START_RUN_LEVELS = "2 3 4 5";
	private final static String STOP_RUN_LEVELS = "0 1 6";
	private final static String START_PRIORITY = "80";
	private final static String STOP_PRIORITY = "20";

	/**
	 * These are space-separated lists, written as-is into the LSB header and matched digit by
	 * digit when rc symlinks are made.
	 */
	private String startRunLevels;
	private String stopRunLevels;
	private String stopPriority;
	private String startPriority;

	/**
	 * These hold the run levels with whitespace removed, e.g. "2 3 4 5" becomes "2345", the form
	 * used in the chkconfig header line and in the Upstart runlevel brackets.
	 */
	private String startRunLevels_condensed;
	private String stopRunLevels_condensed;

	/**
	 * This suffix is appended only to the service start and stop commands, which run through
	 * /bin/sh so the redirection takes effect.
	 */
	private String postFix = " > /dev/null 2>&1";	// discard command output

	/**
	 * When true, a failed Upstart or systemd install leaves its written file in place instead of
	 * deleting it.
	 */
	public static boolean DEBUG_SERVICES_FAIL = false;

	/**
	 * The install verb needs exactly five values after it (name, description, start command, stop
	 * command, working directory) and always passes respawn as false; the other verbs take only
	 * the name, and any other argument count prints the usage line.
	 */
	public static void main(String[] args) throws Exception {
		LinuxServiceManager manager = new LinuxServiceManager();
		if (args.length == 6 && args[0].equals("install")) {
			manager.installAndStart(args[1], args[2], args[3], args[4], args[5], false);
		} else if (args.length == 2 && args[0].equals("start")) {
			manager.start(args[1]);
		} else if (args.length == 2 && args[0].equals("stop")) {
			manager.stop(args[1]);
		} else if (args.length == 2 && args[0].equals("remove")) {
			manager.remove(args[1]);
		} else {
			System.out.println("[LinuxServiceManager] Usage: install NAME DESC START STOP DIR | start NAME | stop NAME | remove NAME");
		}
	}

	public LinuxServiceManager() {
		this(START_RUN_LEVELS, STOP_RUN_LEVELS, START_PRIORITY, STOP_PRIORITY);
	}

	/**
	 * The condensed forms are computed once here, so both run-level strings must be non-null or
	 * the constructor throws.
	 */
	public LinuxServiceManager(String startRunLevels, String stopRunLevels, String startPriority, String stopPriority) {
		this.startRunLevels = startRunLevels;
		this.stopRunLevels = stopRunLevels;
		this.startPriority = startPriority;
		this.stopPriority = stopPriority;
		this.startRunLevels_condensed = startRunLevels.replaceAll("\\s", "");
		this.stopRunLevels_condensed = stopRunLevels.replaceAll("\\s", "");
	}

	/**
	 * The method prefers /etc/init.d over /etc/rc.d/init.d and returns null when neither is a
	 * directory.
	 */
	private final File getInitDDirectory() {

		if (initDDirectory != null) {
			return initDDirectory;
		}

		File candidate = new File("/etc/init.d");

		if (fileExists(candidate) && fileIsDir(candidate)) {
			initDDirectory = candidate;
		}

		candidate = new File("/etc/rc.d/init.d");

		// The null check keeps the first match, so /etc/rc.d/init.d is used only when /etc/init.d
		// is absent.
		if (initDDirectory == null) {
			if (fileExists(candidate) && fileIsDir(candidate)) {
				initDDirectory = candidate;
			}
		}

		// This is printed on every call that misses the cache, including calls where nothing was
		// found.
		System.out.println("[LinuxServiceManager] InitD directory is " + initDDirectory);

		return initDDirectory;
	}

	private final File getSystemDDirectory() {
		if (systemDDirectory != null) {
			return systemDDirectory;
		}

		File candidate = new File("/etc/systemd/system");

		if (fileExists(candidate) && fileIsDir(candidate)) {
			systemDDirectory = candidate;
		}

		System.out.println("[LinuxServiceManager] SystemD directory is " + systemDDirectory);

		return systemDDirectory;
	}

	private final File getUpstartInitDirectory() {

		if (upstartDirectory != null) {
			return upstartDirectory;
		}

		File candidate = new File("/etc/init");

		if (fileExists(candidate) && fileIsDir(candidate)) {
			upstartDirectory = candidate;
		}

		System.out.println("[LinuxServiceManager] Upstart directory is " + upstartDirectory);

		return upstartDirectory;
	}

	/**
	 * The method checks in a fixed order: the never-use flag, then the cached name, then the tried
	 * flag, so a detected tool is returned even after the probe has run.
	 */
	private String getChkConfig() {

		if (neverUseChkConfig) {
			return null;
		}

		if (chkConfigExe != null) {
			return chkConfigExe;
		}

		if (triedChkConfig) {
			return null;
		}

		// The flag is set before the probe, and runCommandSafe turns exceptions into -1, so a
		// failed probe counts as absent and is not repeated.
		triedChkConfig = true;

		// An exit code of 0 from "chkconfig -h" counts as present; any other code, including -1
		// from a failed launch, moves on to the /sbin path.
		int code = runCommandSafe(new String[] { "/bin/sh", "-c", "chkconfig -h" });

		if (code == 0) {
			chkConfigExe = "chkconfig";
			System.out.println("[LinuxServiceManager] Detected chkconfig (" + chkConfigExe + ")");
		} else {
			code = runCommandSafe(new String[] { "/bin/sh", "-c", "/sbin/chkconfig -h" });
			if (code == 0) {
				chkConfigExe = "/sbin/chkconfig";
				System.out.println("[LinuxServiceManager] Detected chkconfig (" + chkConfigExe + ")");
			}
		}

		return chkConfigExe;
	}

	/**
	 * This follows the same probe order as getChkConfig: the bare name through PATH, then
	 * /sbin/systemctl, each with -h, and the first exit code of 0 wins.
	 */
	private String getSystemCtl() {

		if (neverUseSystemCtl) {
			return null;
		}

		if (systemctl != null) {
			return systemctl;
		}

		if (triedSystemCtl) {
			return null;
		}

		triedSystemCtl = true;

		//find systemctl exe
		int code = runCommandSafe(new String[] { "/bin/sh", "-c", "systemctl -h" });

		if (code == 0) {
			systemctl = "systemctl";
			System.out.println("[LinuxServiceManager] Detected systemctl (" + systemctl + ")");
			return systemctl;
		}

		//try /sbin
		code = runCommandSafe(new String[] { "/bin/sh", "-c", "/sbin/systemctl -h" });

		if (code == 0) {
			systemctl = "/sbin/systemctl";
			System.out.println("[LinuxServiceManager] Detected systemctl (" + systemctl + ")");
			return systemctl;
		}

		return systemctl;
	}

	/**
	 * The probe runs "service -h" through PATH and then "/sbin/service -h"; the result is null
	 * when both exit non-zero.
	 */
	private String getService() {

		if (neverUseService) {
			return null;
		}

		if (service != null) {
			return service;
		}

		if (triedService) {
			return null;
		}

		triedService = true;

		//find service exe
		int code = runCommandSafe(new String[] { "/bin/sh", "-c", "service -h" });

		if (code == 0) {
			this.service = "service";
			System.out.println("[LinuxServiceManager] Detected service (" + service + ")");
		} else {
			//try /sbin
			code = runCommandSafe(new String[] { "/bin/sh", "-c", "/sbin/service -h" });
			if (code == 0) {
				this.service = "/sbin/service";
				System.out.println("[LinuxServiceManager] Detected service (" + service + ")");
			}
		}

		return service;
	}

	/**
	 * Unlike the other probes, insserv is tried in three places with --help: PATH, /sbin and /etc,
	 * in that order.
	 */
	private String getInsserv() {

		if (neverUseInsServ) {
			return null;
		}

		if (insServExe != null) {
			return insServExe;
		}

		if (triedInsServ) {
			return null;
		}

		triedInsServ = true;

		//find insserv exe
		int code = runCommandSafe(new String[] { "/bin/sh", "-c", "insserv --help" });

		if (code == 0) {
			insServExe = "insserv";
			System.out.println("[LinuxServiceManager] Detected insserv (" + insServExe + ")");
			return insServExe;
		}

		//try /sbin
		code = runCommandSafe(new String[] { "/bin/sh", "-c", "/sbin/insserv --help" });

		if (code == 0) {
			insServExe = "/sbin/insserv";
			System.out.println("[LinuxServiceManager] Detected insserv (" + insServExe + ")");
			return insServExe;
		}

		//try /etc
		code = runCommandSafe(new String[] { "/bin/sh", "-c", "/etc/insserv --help" });

		if (code == 0) {
			insServExe = "/etc/insserv";
			System.out.println("[LinuxServiceManager] Detected insserv (" + insServExe + ")");
			return insServExe;
		}

		return null;
	}

	/**
	 * Upstart is detected by "initctl --version" exiting with 0; this result decides whether every
	 * public operation tries Upstart first.
	 */
	private String getUpstart() {

		if (neverUseUpstart) {
			return null;
		}

		if (initCtlExe != null) {
			return initCtlExe;
		}

		if (triedUpstart) {
			return null;
		}

		triedUpstart = true;

		//find upstart exe - initctl
		int code = runCommandSafe(new String[] { "/bin/sh", "-c", "initctl --version" });

		if (code == 0) {
			initCtlExe = "initctl";
			System.out.println("[LinuxServiceManager] Detected initctl (" + initCtlExe + ")");
			return initCtlExe;
		}

		//try /sbin
		code = runCommandSafe(new String[] { "/bin/sh", "-c", "/sbin/initctl --version" });

		if (code == 0) {
			initCtlExe = "/sbin/initctl";
			System.out.println("[LinuxServiceManager] Detected initctl (" + initCtlExe + ")");
			return initCtlExe;
		}

		return initCtlExe;
	}

	/**
	 * @param shortName  		the name of the service
	 * @param desc       		the description of the service
	 * @param startExec  		the exec command to start the application
	 * @param stopExec   		stop exec command
	 * @param workingDir 		the directory to work from
	 * @param tryToRespawn      if something fails, attempt to restart automatically. Only supported by Upstart
	 */
	public void installAndStart(String shortName, String desc, String startExec, String stopExec, String workingDir, boolean tryToRespawn) throws Exception {

		//is upstart configured?
		if (getUpstart() != null) {

			//we have upstart
			try {
				// A false result or an exception falls through to systemd; exceptions are printed
				// and swallowed so the later mechanisms still run.
				boolean worked = installForUpstart(shortName, desc, startExec, workingDir, tryToRespawn);

				if (worked) {
					System.out.println("[LinuxServiceManager] Installed using Upstart");
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Systemd is reached only when Upstart is absent or its install failed, and the same
		// swallow-and-fall-through rule applies.
		if (getSystemCtl() != null) {
			try {
				boolean worked = installForSystemD(shortName, desc, startExec, workingDir, tryToRespawn);

				if (worked) {
					System.out.println("[LinuxServiceManager] Installed using SystemD");
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		//default - fallback to initD
		installForInitD(shortName, desc, startExec, stopExec, workingDir);
		// The init.d path has no success check, so this message prints whenever installForInitD
		// returns without throwing, even if registering or starting failed.
		System.out.println("[LinuxServiceManager] Installed using InitD");
	}

	/**
	 * Removes and uninstalls a service
	 * @param shortName
	 */
	public void remove(String shortName) throws Exception {
		// The service is stopped before its registration is deleted; stop normalises its own copy
		// of the name, and any exception it throws aborts the removal.
		stop(shortName);

		shortName = normalise(shortName);

		//try upstart first
		if (getUpstart() != null) {
			// When Upstart is present and its .conf file exists, only that file is deleted and the
			// method returns, so systemd or init.d entries with the same name are left untouched.
			File upstartScriptFile = getUpstartScriptFile(shortName);
			if (fileExists(upstartScriptFile)) {
				fileDelete(upstartScriptFile);
				return;
			}
		}

		//try systemd
		if (getSystemCtl() != null) {
			// The .service file is deleted without a daemon-reload here; stop has already run
			// systemctl disable and stop whenever Upstart did not handle the stop.
			File systemDScriptFile = getSystemDScriptFile(shortName);
			if (fileExists(systemDScriptFile)) {
				fileDelete(systemDScriptFile);
				return;
			}
		}

		//remove it using InitD
		File initDScriptFile = getInitDScript(shortName);
		// Run-level registrations and links are removed first, and only then is the script file
		// deleted.
		setInitDRunLevels(shortName, initDScriptFile, false);
		fileDelete(initDScriptFile);

	}

	/**
	 * Each mechanism is tried in turn, and a false result falls through to the next; the init.d
	 * step returns nothing, so start cannot tell whether the service actually started.
	 */
	public void start(String shortName) throws Exception {
		shortName = normalise(shortName);

		//try upstart first
		if (getUpstart() != null) {
			boolean success = setUpstartScriptStatus(shortName, true);
			if (success) {
				return;
			}
		}

		//try system-D next
		if (getSystemCtl() != null) {
			boolean success = setSystemDScriptStatus(shortName, true);
			if (success) {
				return;
			}
		}

		//okay, definitely need to use initD
		File initDScriptFile = getInitDScript(shortName);
		setInitDScriptStatus(shortName, initDScriptFile, true);
	}

	public void stop(String shortName) throws Exception {
		shortName = normalise(shortName);

		//try upstart first
		if (getUpstart() != null) {
			boolean success = setUpstartScriptStatus(shortName, false);
			if (success) {
				return;
			}
		}

		//try system-D next
		if (getSystemCtl() != null) {
			boolean success = setSystemDScriptStatus(shortName, false);
			if (success) {
				return;
			}
		}

		//okay, definitely need to use initD
		File initDScriptFile = getInitDScript(shortName);
		setInitDScriptStatus(shortName, initDScriptFile, false);
	}

	/**
	 * The unit file is written, set to mode 644 and given to root, then reloaded, enabled and
	 * started; if any step reports failure the file is deleted unless DEBUG_SERVICES_FAIL is set.
	 */
	private boolean installForSystemD(String shortName, String desc, String exec, String workingDir, boolean respawn) throws Exception {

		shortName = normalise(shortName);
		File systemdScript = installSystemDScript(shortName, desc, exec, workingDir, respawn);
		setOwnershipAndPermissions(systemdScript, false);

		if (setSystemDScriptStatus(shortName, true)) {
			return true;
		} else {
			//fail / remove the registration
			if (!DEBUG_SERVICES_FAIL) {
				fileDelete(systemdScript);
			}
			return false;
		}
	}

	/**
	 * The Upstart job file follows the same write, permission, start and delete-on-failure
	 * sequence as the systemd path, but uses initctl.
	 */
	private boolean installForUpstart(String shortName, String desc, String exec, String workingDir, boolean respawn) throws UnsupportedEncodingException, IOException, InterruptedException {

		shortName = normalise(shortName);
		File upstartScript = installUpstartScript(shortName, desc, exec, workingDir, respawn);
		setOwnershipAndPermissions(upstartScript, false);

		if (setUpstartScriptStatus(shortName, true)) {
			return true;
		} else {
			//fail / remove the registration
			if (!DEBUG_SERVICES_FAIL) {
				fileDelete(upstartScript);
			}
			return false;
		}
	}

	/**
	 * Mode 755 is used because the init.d script is run directly. The order is fixed: write the
	 * script, set permissions, register run levels, then start it.
	 */
	private File installForInitD(String shortName, String desc, String startExec, String stopExec, String workingDir) throws UnsupportedEncodingException, IOException, InterruptedException {
		shortName = normalise(shortName);
		File initDScript = installInitDScript(shortName, desc, startExec, stopExec, workingDir);
		setOwnershipAndPermissions(initDScript, true);
		setInitDRunLevels(shortName, initDScript, true);
		setInitDScriptStatus(shortName, initDScript, true);
		return initDScript;
	}

	/**
	 * For example, "My Service" becomes "myservice"; toLowerCase uses the default locale.
	 */
	private String normalise(String shortName) {
		shortName = shortName.toLowerCase();
		shortName = shortName.replaceAll("\\s", "");
		return shortName;
	}

	/**
	 * When chkconfig is present, the method switches the service on or off and then starts or
	 * stops it through systemctl, falling back to service. Only the exit code of the last start or
	 * stop command sets worked; the chkconfig result is only logged.
	 */
	private void setInitDScriptStatus(String scriptName, File initDScript, boolean startIt) throws IOException, InterruptedException {

		System.out.println("[LinuxServiceManager] Setting script status for '" + scriptName + "' in dir '" + initDScript + "' where start=" + startIt);

		boolean worked = false;

		//try using chkconfig first
		if (getChkConfig() != null) {

			//add or remove it
			if (startIt) {
				int retCode = runCommand(new String[] { "/bin/sh", "-c", getChkConfig() + " " + scriptName + " on" });
				System.out.println("[LinuxServiceManager] Set " + scriptName + " to start using ChkConfig (" + retCode + ")");

				//try systemctl
				retCode = runCommand(new String[] { "/bin/sh", "-c", getSystemCtl() + " start " + scriptName + ".service" });
				if (retCode == 0) {
					System.out.println("[LinuxServiceManager] Started " + scriptName + " using systemctl");
				} else {
					//try service
					retCode = runCommand(new String[] { "/bin/sh", "-c", getService() + " " + scriptName + " start" + postFix });
					System.out.println("[LinuxServiceManager] Started " + scriptName + " using service (" + retCode + ")");
				}

				// For example, if chkconfig exits 1 but systemctl start exits 0, worked is true
				// and the direct script call below is skipped.
				worked = (retCode == 0);

			} else {
				int retCode = runCommand(new String[] { "/bin/sh", "-c", getChkConfig() + " " + scriptName + " off" });
				System.out.println("[LinuxServiceManager] Stopped " + scriptName + " using ChkConfig (" + retCode + ")");

				//try systemctl
				retCode = runCommand(new String[] { "/bin/sh", "-c", getSystemCtl() + " stop " + scriptName + ".service" });
				if (retCode == 0) {
					System.out.println("[LinuxServiceManager] Stopped " + scriptName + " using systemctl");
				} else {
					//try service
					retCode = runCommand(new String[] { "/bin/sh", "-c", getService() + " " + scriptName + " stop" + postFix });
					System.out.println("[LinuxServiceManager] Stopped " + scriptName + " using service (" + retCode + ")");
				}

				worked = (retCode == 0);
			}
		}

		// The script is run directly with start or stop when chkconfig is absent or the last
		// command failed; this exit code is only logged.
		if (!worked) {
			if (startIt) {
				int retCode = runCommand(new String[] { "/bin/sh", "-c", getFullPath(initDScript) + " start" });
				System.out.println("[LinuxServiceManager] Started " + scriptName + " (" + retCode + ")");
			} else {
				int retCode = runCommand(new String[] { "/bin/sh", "-c", getFullPath(initDScript) + " stop" });
				System.out.println("[LinuxServiceManager] Stopped " + scriptName + " (" + retCode + ")");
			}
		}
	}

	/**
	 * Registration is tried as a chain: chkconfig --add or --del first, then insserv or insserv
	 * -r, and finally hand-made rc symlinks if neither exited with 0.
	 */
	private void setInitDRunLevels(String scriptName, File initDScript, boolean addIt) throws InterruptedException, IOException {
		boolean worked = false;

		//try using chkconfig first
		if (getChkConfig() != null) {

			//add or remove it
			if (addIt) {
				int retCode = runCommand(new String[] { "/bin/sh", "-c", getChkConfig() + " --add " + scriptName });
				System.out.println("[LinuxServiceManager] Added " + scriptName + " using ChkConfig (" + retCode + ")");
				worked = (retCode == 0);

			} else {
				int retCode = runCommand(new String[] { "/bin/sh", "-c", getChkConfig() + " --del " + scriptName });
				System.out.println("[LinuxServiceManager] Removed " + scriptName + " using ChkConfig (" + retCode + ")");
				worked = (retCode == 0);
			}
		}

		if (!worked) {
			if (getInsserv() != null) {
				if (addIt) {
					int retCode = runCommand(new String[] { "/bin/sh", "-c", getInsserv() + " " + scriptName });
					System.out.println("[LinuxServiceManager] Added " + scriptName + " using Insserv (" + retCode + ")");
					worked = (retCode == 0);
				} else {
					int retCode = runCommand(new String[] { "/bin/sh", "-c", getInsserv() + " -r " + scriptName });
					System.out.println("[LinuxServiceManager] Removed " + scriptName + " using Insserv (" + retCode + ")");
					worked = (retCode == 0);
				}

			}
		}

		if (!worked) {
			if (addIt) {
				//add symlinks

				for (int i = 0; i <= 6; i++) {
					if (startRunLevels.contains(Integer.toString(i))) {

						//add start link
						File runLevelDir = new File("/etc/rc" + i + ".d");
						File targetFile = new File(runLevelDir, "S" + startPriority + scriptName);
						symlink(initDScript, targetFile);
					}

					if (stopRunLevels.contains(Integer.toString(i))) {
						//add stop link
						File runLevelDir = new File("/etc/rc" + i + ".d");
						File targetFile = new File(runLevelDir, "K" + stopPriority + scriptName);
						symlink(initDScript, targetFile);
					}

				}
			} else {
				//remove symlink
				for (int i = 0; i <= 6; i++) {
					// Removal rebuilds the same names from the current levels and priorities, so
					// they must match the values used at install or the old links stay.
					if (startRunLevels.contains(Integer.toString(i))) {

						//remove start link
						File runLevelDir = new File("/etc/rc" + i + ".d");
						File targetFile = new File(runLevelDir, "S" + startPriority + scriptName);
						if (fileExists(targetFile)) {
							fileDelete(targetFile);
						}
					}

					if (stopRunLevels.contains(Integer.toString(i))) {

						//remove stop link
						File runLevelDir = new File("/etc/rc" + i + ".d");
						File targetFile = new File(runLevelDir, "K" + stopPriority + scriptName);
						if (fileExists(targetFile)) {
							fileDelete(targetFile);
						}
					}

				}
			}
		}
	}

	/**
	 * The link is made with ln -sf, which replaces an existing link at the target. Failures are
	 * only logged and never thrown, so the caller continues without knowing the result.
	 */
	private void symlink(File initDScript, File targetFile) {

		try {
			int retCode = -1;

			try {

				retCode = runCommand(new String[] { "/bin/sh", "-c", "ln -sf " + getFullPath(initDScript) + " " + getFullPath(targetFile) });
			} catch (Exception ex) {
				System.out.println("[LinuxServiceManager] ERROR symlinking " + getFullPath(initDScript) + " -> " + getFullPath(targetFile));
				ex.printStackTrace();
			}

			// retCode is still -1 when runCommand threw, so that case prints the error line a
			// second time.
			if (retCode == 0) {
				System.out.println("[LinuxServiceManager] Symlinked " + getFullPath(initDScript) + " -> " + getFullPath(targetFile));
			} else {
				System.out.println("[LinuxServiceManager] ERROR symlinking " + getFullPath(initDScript) + " -> " + getFullPath(targetFile));
			}

		} catch (IOException ex) {
			System.out.println("[LinuxServiceManager] ERROR determining paths for symlinking " + initDScript + " -> " + targetFile);
			ex.printStackTrace();
		}

	}

	/**
	 * FileOutputStream truncates an existing file, and the finally block closes the stream even
	 * when the write fails.
	 */
	protected void writeFile(File targetFile, byte[] dat) throws IOException {
		FileOutputStream fout = new FileOutputStream(targetFile);
		try {
			fout.write(dat);
		} finally {
			fout.close();
		}
	}

	/**
	 * This and the following small protected methods are the only file-system access in the class,
	 * and a subclass can override them.
	 */
	protected boolean fileExists(File f) {
		return f.exists();
	}

	protected boolean fileIsDir(File f) {
		return f.isDirectory();
	}

	protected boolean fileDelete(File f) {
		return f.delete();
	}

	protected String getFullPath(File f) throws IOException {
		return f.getCanonicalPath();
	}

	/**
	 * Runtime.exec takes the array without a shell, so redirection and PATH lookups work only for
	 * commands wrapped in /bin/sh -c. The method blocks until the process exits and returns its
	 * exit status.
	 */
	protected int runCommand(String[] command) throws IOException, InterruptedException {

		System.out.println("[LinuxServiceManager] Executing '" + Arrays.toString(command) + "'");

		Process p = Runtime.getRuntime().exec(command);

		//print all output to console for support / troubleshoot
		ProcessPrinter processPrinter = new ProcessPrinter(p, System.out, System.err, false);

		int ret = p.waitFor();

		System.out.println("[LinuxServiceManager] Completed with return code: " + ret);

		// The printer is closed only after waitFor returns, so its streams stay open while the
		// process runs.
		processPrinter.closeAll();

		return ret;
	}

	/**
	 * IOException and InterruptedException are mapped to -1, which every probe treats as the tool
	 * being absent.
	 */
	private int runCommandSafe(String[] command) {

		try {
			return runCommand(command);
		} catch (IOException x) {
			x.printStackTrace();
			return -1;
		} catch (InterruptedException x) {
			x.printStackTrace();
			return -1;
		}

	}

	/**
	 * Reload, enable or disable, then start or stop must each exit with 0; the first failure
	 * returns false. The name is passed without a suffix, which systemctl treats as a .service
	 * unit.
	 */
	private boolean setSystemDScriptStatus(String shortName, boolean enabled) throws Exception {
		try {
			//refresh
			int retCode = runCommand(new String[] { "/bin/sh", "-c", "systemctl daemon-reload" });
			if (retCode != 0) {
				return false;
			}

			String action = "enable";
			if (!enabled) {
				action = "disable";
			}

			//try enable / disable
			retCode = runCommand(new String[] { "/bin/sh", "-c", "systemctl " + action + " " + shortName });
			if (retCode != 0) {
				return false;
			}

			action = "start";
			if (!enabled) {
				action = "stop";
			}

			//try start / stop
			retCode = runCommand(new String[] { "/bin/sh", "-c", "systemctl " + action + " " + shortName });

			System.out.println("[LinuxServiceManager] SystemD script status (" + retCode + ")");

			if (retCode == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Upstart has no enable step here: the configuration is reloaded and the job is started or
	 * stopped, and only that second exit code decides the result.
	 */
	private boolean setUpstartScriptStatus(String shortName, boolean enabled) throws IOException, InterruptedException {
		try {
			//reload configuration
			int retCode = runCommand(new String[] { "/bin/sh", "-c", "initctl reload-configuration" });
			if (retCode != 0) {
				return false;
			}

			String action = "start";
			if (!enabled) {
				action = "stop";
			}

			//try starting / stopping it
			retCode = runCommand(new String[] { "/bin/sh", "-c", "initctl " + action + " " + shortName });
			System.out.println("[LinuxServiceManager] Updated upstart script status (" + retCode + ")");
			if (retCode == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * The name is normalised again here, and characters outside ISO-8859-1 become '?' in the
	 * written bytes.
	 */
	private File installSystemDScript(String shortName, String desc, String exec, String workingDir, boolean respawn) throws Exception {
		shortName = shortName.toLowerCase();
		shortName = shortName.replaceAll("\\s", "");

		String contents = createSystemDScript(shortName, desc, exec, workingDir, respawn);

		File targetFile = getSystemDScriptFile(shortName);
		writeFile(targetFile, contents.getBytes("ISO-8859-1"));
		return targetFile;
	}

	private File installUpstartScript(String shortName, String desc, String exec, String workingDir, boolean respawn) throws UnsupportedEncodingException, IOException {
		shortName = shortName.toLowerCase();
		shortName = shortName.replaceAll("\\s", "");

		String contents = createUpstartScript(shortName, desc, exec, workingDir, respawn);

		File targetFile = getUpstartScriptFile(shortName);
		writeFile(targetFile, contents.getBytes("ISO-8859-1"));
		return targetFile;
	}

	/**
	 * The result is /etc/systemd/system/<name>.service; when the directory lookup returns null,
	 * java.io.File ignores the null parent and the path is just the relative file name.
	 */
	private File getSystemDScriptFile(String shortName) {
		File systemDDirectory = getSystemDDirectory();
		File targetFile = new File(systemDDirectory, shortName + ".service");
		return targetFile;
	}

	/**
	 * Upstart jobs are named <name>.conf under /etc/init, with the same null-parent behaviour.
	 */
	private File getUpstartScriptFile(String shortName) {
		File upstartDirectory = getUpstartInitDirectory();
		File targetFile = new File(upstartDirectory, shortName + ".conf");
		return targetFile;
	}

	/**
	 * chmod and chown run without a shell. The finally block runs chown even when chmod throws,
	 * and an exception from chown replaces the one from chmod.
	 */
	private void setOwnershipAndPermissions(File target, boolean executable) throws InterruptedException, IOException {

		try {
			int retCode = 0;
			if (executable) {
				retCode = runCommand(new String[] { "chmod", "-R", "755", getFullPath(target) });
			} else {
				retCode = runCommand(new String[] { "chmod", "-R", "644", getFullPath(target) });
			}

			System.out.println("[LinuxServiceManager] Completed chmod (" + retCode + ")");
		} finally {

			//always hand the file to root, even if chmod failed
			int retCode = runCommand(new String[] { "chown", "root:root", getFullPath(target) });

			System.out.println("[LinuxServiceManager] Completed chown (" + retCode + ")");
		}
	}

	/**
	 * The name is not normalised here, so callers must pass the already normalised form to keep
	 * the file name consistent with the other paths.
	 */
	private File installInitDScript(String shortName, String desc, String startExec, String stopExec, String workingDir) throws UnsupportedEncodingException, IOException {

		String contents = createInitDScript(shortName, desc, startExec, stopExec, workingDir);

		File targetFile = getInitDScript(shortName);
		writeFile(targetFile, contents.getBytes("ISO-8859-1"));
		return targetFile;
	}

	/**
	 * The script file is named after the service inside the init.d directory found by
	 * getInitDDirectory.
	 */
	private File getInitDScript(String shortName) throws IOException {
		File initDDirectory = getInitDDirectory();
		File targetFile = new File(initDDirectory, shortName);
		return targetFile;
	}

	/**
	 * The script carries both a chkconfig header and an LSB INIT INFO block so either registration
	 * tool can read it. With the defaults the first header reads "# chkconfig: 2345 80 20".
	 */
	private String createInitDScript(String shortName, String desc, String startExec, String stopExec, String workingDir) {

		// Quoting lets the generated cd command handle directories that contain spaces.
		workingDir = quoteIfRequired(workingDir);

		StringBuffer buffer = new StringBuffer();
		buffer.append("#!/bin/bash\n");
		buffer.append("# " + shortName + " Daemon\n");
		buffer.append("# chkconfig: " + startRunLevels_condensed + " " + startPriority + " " + stopPriority + "\n");
		buffer.append("# description: " + desc + "\n\n");

		//LSB init info
		buffer.append("### BEGIN INIT INFO\n");
		buffer.append("# Provides: " + shortName + "\n");
		buffer.append("# Required-Start: $local_fs $network $all\n");
		buffer.append("# Required-Stop: $local_fs $network\n");
		buffer.append("# Default-Start: " + startRunLevels + "\n");
		buffer.append("# Default-Stop: " + stopRunLevels + "\n");
		buffer.append("# Short-Description: " + shortName + " service script\n");
		buffer.append("# Description: " + desc + "\n");
		buffer.append("### END INIT INFO\n");

		buffer.append("case \"$1\" in\n");
		buffer.append("start)\n");
		buffer.append("\tprintf \"%-50s\" \"Starting " + shortName + "\"\n");
		buffer.append("\tcd " + workingDir + "\n");
		// The start command runs in the background with &, so the script prints Ok and returns
		// without waiting for it.
		buffer.append("\t" + startExec + " &\n");
		buffer.append("\tprintf \"%s\\n\" \"Ok\"\n");
		buffer.append(";;\n");

		buffer.append("stop)\n");
		// With a null stopExec the stop branch is empty, so stopping through this script does
		// nothing and exits successfully.
		if (stopExec != null) {
			buffer.append("\tprintf \"%-50s\" \"Stopping " + shortName + "\"\n");
			buffer.append("\tcd " + workingDir + "\n");
			buffer.append("\t" + stopExec + "\n");
			buffer.append("\tprintf \"%s\\n\" \"Ok\"\n");
		}
		buffer.append(";;\n");

		buffer.append("restart)\n");
		// Restart re-invokes the script itself through $0 with stop and then start.
		buffer.append("\t$0 stop\n");
		buffer.append("\t$0 start\n");
		buffer.append(";;\n");

		buffer.append("*)\n");
		buffer.append("\techo \"Usage: $0 {status|start|stop}\"\n");
		buffer.append("\texit 1\n");
		buffer.append(";;\n");
		buffer.append("esac\n");

		return buffer.toString();
	}

	/**
	 * Only a leading quote is checked; for example, /opt/my app becomes "/opt/my app", while a
	 * value that already starts with a quote is returned unchanged.
	 */
	private String quoteIfRequired(String workingDir) {

		if (workingDir.startsWith("\"")) {
			return workingDir;
		}

		return "\"" + workingDir + "\"";
	}

	/**
	 * The unit orders the service after network.target and installs it under multi-user.target;
	 * the working directory is written without quotes.
	 */
	private String createSystemDScript(String shortName, String desc, String exec, String workingDir, boolean respawn) {

		StringBuffer buffer = new StringBuffer();

		buffer.append("[Unit]\n");

		buffer.append("Description=" + desc + "\n");
		buffer.append("After=network.target\n\n");

		//handle shell scripts
		if (exec.startsWith("\"") && exec.contains(".sh")) {
			exec = "/bin/sh " + exec;
		}

		buffer.append("[Service]\n");
		buffer.append("WorkingDirectory=" + workingDir + "\n");
		buffer.append("ExecStart=" + exec + "\n\n");

		buffer.append("[Install]\n");
		buffer.append("WantedBy=multi-user.target\n");

		return buffer.toString();
	}

	/**
	 * The method removes the quotes around a leading quoted segment and backslash-escapes the
	 * spaces inside it. For example, "/opt/my app/run" -x (with the quotes) becomes /opt/my\
	 * app/run -x; when there is no closing quote, only the opening quote is dropped.
	 */
	private static String stripQuotes(String exec) {

		if (exec.startsWith("\"")) {
			exec = exec.substring(1);
			int next = exec.indexOf('\"');
			if (next != -1) {
				String first = exec.substring(0, next).replace(" ", "\\ ");
				String second = "";
				if (next + 1 < exec.length()) {
					second = exec.substring(next + 1);
				}
				exec = first + second;
			}
		}

		return exec;
	}

	/**
	 * With the defaults the job gets "start on runlevel [2345]" and "stop on runlevel [016]". The
	 * respawn stanza is added only when requested, and the chdir and exec values are written
	 * unquoted.
	 */
	private String createUpstartScript(String shortName, String desc, String exec, String workingDir, boolean respawn) {

		StringBuffer buffer = new StringBuffer();

		buffer.append("# Upstart script for " + shortName + "\n");
		buffer.append("description \"" + desc + "\"\n\n");

		buffer.append("# Specify the target run levels\n");
		buffer.append("start on runlevel [" + startRunLevels_condensed + "]\n");
		buffer.append("stop on runlevel [" + stopRunLevels_condensed + "]\n\n");

		if (respawn) {
			buffer.append("# Automatically restart process\n");
			buffer.append("respawn\n\n");
		}

		buffer.append("chdir " + workingDir + "\n");
		buffer.append("exec " + exec + "\n");

		return buffer.toString();
	}

}
