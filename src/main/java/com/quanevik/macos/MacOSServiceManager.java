/*
 * Installs, loads, unloads and removes launchd property-list jobs, either as per-user agents in
 * the agents directory or as system daemons in the daemons directory. install builds the XML
 * through PListCreator, writes it as <name>.plist and sets its mode; the load, unload and remove
 * calls rebuild that same path from the name, so the name passed to each must match. Daemon
 * commands run launchctl directly. Agent commands are repeated for every user found on the
 * console, each wrapped by a temporary uid-setter helper and launchctl asuser or bsexec so the job
 * lands in that user's session. Loading unloads first and ignores any failure from that step.
 */
package com.quanevik.macos;

import com.quanevik.macos.uid.UidSetterUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.ProcessPrinter;
import utils.string.CharStack;

public class MacOSServiceManager {
    /**
     * Directory in which launch agents should be installed.
     *
     */
    public static final String AGENTS_LOCATION = "/Library/LaunchAgents";

    /**
     * Directory in which launch daemons should be installed.
     *
     */
    public static final String DAEMONS_LOCATION = "/Library/LaunchDaemons";
    
    /**
     * Used as the "limit to seesion type" command that limits a launch agent to a particular
     * type of session (e.x. "LoginWindow" means "To be loaded on the login window"). In reality
     * it checks the console to see if it is at the LoginWindow (e.x. no user logged in) or
     * it is "At the Aqua" (meaning at least one user is logged in). 
     * 
     */
    public static final String SESSION_TYPE_LOGIN = "LoginWindow";
    
    /**
     * Used like SESSION_TYPE_LOGIN, but for when a user is logged in.
     * 
     */
    public static final String SESSION_TYPE_AQUA = "Aqua";
    
    /**
     * Gets all the console users.
     * 
     */
    public static String[] getAllConsoleUsers() {
        // Takes the first element of the helper's result as the command's output; w -h prints one
        // session per line with no header, so every line is parsed.
        String output = RunCommandGetOutput.runCommandGetOutput(new String[] {"w", "-h"})[0];
        String[] lines = output.split("\n");
        ArrayList<String> sessions = new ArrayList<String>();
        for(int i = 0;i < lines.length;i++) {
            CharStack cs = new CharStack(lines[i]);
            // Each line is read as whitespace-separated tokens: the first is the user name and the
            // second the terminal, so "alice console ..." gives user alice on terminal console.
            cs.popWhitespace();
            String user = cs.popText(true);
            cs.popWhitespace();
            String console = cs.popText(true);
            // Only sessions whose terminal begins with console, in any letter case, are kept;
            // remote terminals such as ttys000 are logged and skipped. Users are not
            // de-duplicated, so two console lines for one user give two entries.
            if(console.toLowerCase().startsWith("console"))
            {
                System.out.println("[MacOSServiceManager] Console user is " + user);
                sessions.add(user);
            }
            else
            {
                System.out.println("[MacOSServiceManager] Not using console: " + lines[i]);
            }
        }
        String[] array = new String[sessions.size()];
        sessions.toArray(array);
        return array;
    }

    /**
     * A process of a user, as listed by ps.
     * 
     */
    static class PidOption {
        /**
         * Both fields are filled from one ps line in getPid; command holds everything after the
         * pid, arguments included.
         */
        int pid;
        String command;
    }

    
    /**
     * Gets the uid for a user.
     * 
     */
    private static int getUid(String username) throws IOException, InterruptedException {
        // Runs id for the user; the buffer handed to ProcessPrinter is read only after waitFor
        // returns.
        Process p = Runtime.getRuntime().exec(new String[] {
                "id",
                username
        });
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        new ProcessPrinter(p, bout, System.out);
        p.waitFor();
        byte[] output = bout.toByteArray();
        String line = new String(output);
        // Output such as "uid=501(alice) gid=20(staff) ..." is split on spaces, and the first
        // token starting with uid= is used.
        String[] args = line.split(" ");
        for(String s : args) {
            if(s.startsWith("uid=")) {
                s = s.substring("uid=".length());
                // For "501(alice)" the paren is at index 3, so 501 is returned; with no paren the
                // whole remainder is parsed as the number.
                int oparen = s.indexOf('(');
                
                if(oparen != -1) {
                    //strip the "(name)" part after the number
                    return Integer.parseInt(s.substring(0, oparen));
                }
                return Integer.parseInt(s);
            }
        }
        return 0;
    }
    
    /**
     * Gets a username's PID.
     * 
     */
    private static int getPid(String username) throws IOException, InterruptedException {
        // Lists every process with its owner, pid and full command line, one per line after a
        // header line.
        Process p = Runtime.getRuntime().exec("ps -axo user,pid,command");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        new ProcessPrinter(p, bout, System.out);
        p.waitFor();
        byte[] output = bout.toByteArray();
        String text = new String(output);
        String[] lines = text.split("\\n");
        
        ArrayList<PidOption> options = new ArrayList<PidOption>();

        for(int i = 0;i < lines.length;i++)
        {
            // The trailing space keeps a short name from matching longer names that start with it,
            // so al does not select lines owned by alice.
            if(lines[i].trim().startsWith(username + " "))
            {
                try
                {
                    String line = lines[i];
                    // Drops the user column, then splits the rest at its first space: "alice   88
                    // /usr/bin/foo -x" gives pid 88 and command "/usr/bin/foo -x".
                    int ch1 = line.indexOf(' ');
                    String lineWithNoLogin = line.substring(ch1).trim();
                    int ch2 = lineWithNoLogin.indexOf(' ');
                    int pid = Integer.parseInt(
                            lineWithNoLogin.substring(0, ch2).trim());
                    String command = lineWithNoLogin.substring(ch2).trim();
                    // The user's own launchd process is never picked.
                    if(command.endsWith("/launchd"))
                        continue;
                    PidOption option = new PidOption();
                    option.pid = pid;
                    option.command = command;
                    options.add(option);
                }
                catch(Throwable t)
                {
                    // A line whose pid is not numeric, or that has no space after the pid, throws
                    // during parsing and is logged and skipped instead of ending the search.
                    System.out.println("[MacOSServiceManager] Skipping " + lines[i] +
                            ": " + t.getMessage() + " [" + t.getClass().getName() + "]");
                }
            }
        }
        
        //find the best match
        String[] commandTries = new String[] {
        "/loginwindow",
        "/pboard",
        "/distnoted agent"
        };
        // Suffixes are tried in priority order across all candidates, so a loginwindow process
        // wins over a pboard one wherever it sits in the list; a suffix matches only when the
        // command ends with it, with no trailing arguments.
        for(int k = 0;k < commandTries.length;k++)
        {
            for(int i = 0;i < options.size();i++)
            {
                PidOption option = options.get(i);
                if(option.command.endsWith(commandTries[k]))
                    return option.pid;
            }
        }
        
        //fall back to the last one
        return options.get(options.size() - 1).pid;
    }
    
    /**
     * Prints the uid and the chosen pid for a fixed account name, exercising both lookups.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println(getUid("exampleuser"));
        System.out.println(getPid("exampleuser"));
    }
    
    /**
     * Runs one launchctl command inside each console user's session and returns the last nonzero
     * exit code, or 0 when every run succeeded or no console user was found.
     */
    private static int runLaunchCtlCommandForAllConsoleUsers(String[] command) throws IOException, InterruptedException
    {
        int nonzero = 0;
        String[] users = MacOSServiceManager.getAllConsoleUsers();
        File uidSetter = UidSetterUtil.getUidSetter();
        try
        {
            for(int i = 0;i < users.length;i++)
            {
                // Eight slots precede the command: helper path, launchctl, asuser or bsexec, its
                // id, sudo, -S, -u and the user name, giving for example <helper> launchctl asuser
                // 501 sudo -S -u alice launchctl load -F -S Aqua <plist>.
                String[] ucmd = new String[command.length + 8];
                int index = 0;
                ucmd[index++] = uidSetter.getAbsolutePath();
                ucmd[index++] = "launchctl";
                // When OS.isMacOS_10_11_OrLater is true the session is chosen by uid; otherwise
                // bsexec needs the pid of one of the user's processes, chosen by getPid.
                if(OS.isMacOS_10_11_OrLater())
                {
                    int uid = getUid(users[i]);
                    ucmd[index++] = "asuser";
                    ucmd[index++] = "" + uid;
                }
                else
                {
                    int pid = MacOSServiceManager.getPid(users[i]);
                    ucmd[index++] = "bsexec";
                    ucmd[index++] = "" + pid;
                }
                ucmd[index++] = "sudo";
                ucmd[index++] = "-S";
                ucmd[index++] = "-u";
                ucmd[index++] = users[i];
                System.arraycopy(command, 0, ucmd, index, command.length);
                int ret = runCommand(ucmd);
                // A later success does not clear an earlier failure code.
                if(ret != 0)
                {
                    nonzero = ret;
                }
            }
            return nonzero;
        }
        finally
        {
            // The helper file is deleted on every exit path, including exceptions thrown by a
            // lookup or a run.
            if(uidSetter != null)
            {
                uidSetter.delete();
            }
        }
    }

    /**
     * Logs the argument array, passes the process's output and error streams to ProcessPrinter
     * with the console streams, and blocks until the process exits, returning its exit status.
     */
    private static int runCommand(String[] command) throws IOException, InterruptedException {
        System.out.println("[MacOSServiceManager] Running command " + Arrays.toString(command));
        Process p = Runtime.getRuntime().exec(command);
        new ProcessPrinter(p, System.out, System.err);
        return p.waitFor();
    }
    private static File install(String fullyQualifiedName, String[] command,
            File workingDir, String[] sessionType, boolean isDaemon, 
            PrintStream printStream, boolean abandonProcessGroup) throws Exception {
        
        // programName is null and keepAlive true, so command[0] becomes the first ProgramArguments
        // entry and the job is marked to be kept running.
        String plist = PListCreator.getPList(fullyQualifiedName, null, command, true,
                workingDir.getAbsolutePath(), sessionType, abandonProcessGroup);
        if(isDaemon) {
            printStream.println("[ServiceManager] Writing Launch Daemon");
        }
        else {
            printStream.println("[ServiceManager] Writing Launch Agent");
        }
        File outFile;

        // The file name is the label plus .plist, the same path that the load, unload and remove
        // methods rebuild from the name.
        if(isDaemon) {
            outFile = new File(DAEMONS_LOCATION + File.separator + fullyQualifiedName + ".plist");
        }
        else {
            outFile = new File(AGENTS_LOCATION + File.separator + fullyQualifiedName + ".plist");
        }

        // Overwrites any existing plist at that path; the stream is closed even when the write
        // throws.
        FileOutputStream fout = new FileOutputStream(outFile);
        try {
            fout.write(plist.getBytes("UTF-8"));
        } finally {
            fout.close();
        }
        // Mode 644 leaves the file writable by its owner and readable by everyone.
        runCommand(new String[] {
            "chmod", "644", outFile.getAbsolutePath()     
        });
        return outFile;
    }
    
    /**
     * 
     * Need to call <i>loadAgent</i> to load the agent.
     * 
     */
    public static File installAgent(String fullyQualifiedName, String[] command,
            File workingDir, String[] sessionType,
            PrintStream printStream, boolean abandonProcessGroup) throws Exception {
        return install(fullyQualifiedName, command, workingDir, sessionType, false, printStream, abandonProcessGroup);
    }
    
    public static File installDaemon(String fullyQualifiedName, String[] command,
            File workingDir, String[] sessionType,
            PrintStream printStream) throws Exception {
        // Daemons always get abandonProcessGroup false, so their plist never carries
        // AbandonProcessGroup.
        return install(fullyQualifiedName, command, workingDir, sessionType, true, printStream, false);
    }

    public static void removeAgent(String fullyQualifiedName, PrintStream printStream) {
        File plistPath = new File(AGENTS_LOCATION + "/" + fullyQualifiedName + ".plist");
        if(plistPath.exists()) {
            try {
                // Unload errors are swallowed so the file is still deleted; when the plist is
                // absent nothing is done.
                unloadAgent(fullyQualifiedName, printStream);
            } catch(Throwable t) {}
            plistPath.delete();
        }
    }
    
    public static void unloadAgent(String fullyQualifiedName, PrintStream printStream) throws Exception {
        File plist = new File(AGENTS_LOCATION + "/" + fullyQualifiedName + ".plist");
        printStream.println("[ServiceManager] Unloading previous agent.");
        // The -S Aqua option limits the unload to logged-in user sessions.
        runLaunchCtlCommandForAllConsoleUsers(new String[] {
            "launchctl",
            "unload", "-F", "-S", SESSION_TYPE_AQUA, plist.getAbsolutePath()
        });
    }
    
    public static void loadAgent(String fullyQualifiedName, PrintStream printStream) throws Exception {
        // unload previous if could be loaded (if exists)
        try {
            // Any unload failure, such as when nothing is loaded yet, is ignored so the fresh load
            // still runs.
            unloadAgent(fullyQualifiedName, printStream);
        } 
        catch(Throwable t) {}

        printStream.println("[ServiceManager] Loading new agent.");
        File plist = new File(AGENTS_LOCATION + "/" + fullyQualifiedName + ".plist");
        runLaunchCtlCommandForAllConsoleUsers(new String[] {
           "launchctl",
           "load", "-F", "-S", SESSION_TYPE_AQUA, plist.getAbsolutePath()
        });
    }
    
    public static void removeDaemon(String fullyQualifiedName,
            PrintStream printStream) throws Exception {
        File plist = new File(DAEMONS_LOCATION + "/" + fullyQualifiedName + ".plist");
        if(plist.exists()) {
            try {
                unloadDaemon(fullyQualifiedName, printStream);
            } catch(Throwable t) {}
            plist.delete();
        }
    }
    
    public static void unloadDaemon(String fullyQualifiedName, PrintStream printStream) throws Exception {
        printStream.println("[ServiceManager] Unloading previous daemon.");
        File plist = new File(DAEMONS_LOCATION + "/" + fullyQualifiedName + ".plist");
        // Daemons are handled by launchctl in the caller's own context, with no per-user wrapping.
        runCommand(new String[] {
                "launchctl",
              "unload", "-F", plist.getAbsolutePath()
        });
    }
    
    public static void loadDaemon(String fullyQualifiedName, PrintStream printStream) throws Exception {
        try {
            unloadDaemon(fullyQualifiedName, printStream);
        } catch(Throwable t) {}
        printStream.println("[ServiceManager] Loading new daemon.");
        File plist = new File(DAEMONS_LOCATION + "/" + fullyQualifiedName + ".plist");
        runCommand(new String[] {
           "launchctl",
           "load", "-F", plist.getAbsolutePath()
        });
    }
}
