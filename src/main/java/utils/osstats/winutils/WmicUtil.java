/*
 * Drives one long-lived wmic process per instance and splits its combined output back into one
 * result per command. The constructor launches wmic in the temp directory, drains stderr on an
 * Ignore thread and starts this thread, whose run copies stdout into bout. Callers queue commands
 * with sendCommand, which also records each one in commands, and then call getResults or
 * getResultsArray once. Those methods send "quit", close stdin, wait for the reader thread to end
 * and then read bout. Every launch method uses the static wmicExe path, which initWindowsDirectory
 * may set.
 */
package utils.osstats.winutils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import utils.ostools.RunCommandGetOutput;

public class WmicUtil extends Thread
{
	private static final boolean VERBOSE = false;
	
	ArrayList<String> commands = new ArrayList<String>();
	InputStream in;
	OutputStream out;
	Object LOCK = new Object();
	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	private static String wmicExe = "wmic.exe";

	/**
	 * Tries the system folder names in turn, then both spellings of the file name; wmicExe changes
	 * only when a file is found, and otherwise the bare "wmic.exe" stays and is resolved through
	 * the executable search path.
	 */
	public static void initWindowsDirectory(String windowsDir)
	{
		File winDir = new File(windowsDir);
		File system32 = new File(winDir,"system32");
		if (!system32.exists()) system32 = new File(winDir,"System32");
		if (!system32.exists()) system32 = new File(winDir,"SysWOW64");
		if (!system32.exists()) system32 = new File(winDir,"system32");
		File wbem = new File(system32, "wbem");
		File wmic = new File(wbem, "WMIC.exe");
		if (!wmic.exists()) wmic = new File(wbem, "wmic.exe");
		if (wmic.exists()) {
			wmicExe = wmic.getAbsolutePath();
			System.out.println("[WmicUtil] Found wmic location: " + wmicExe);
		}
	}

	public WmicUtil()
	{
		try {
			// An empty suffix starts wmic with no command, so whatever is written to out becomes
			// its input.
			Process p = launchWmicCommand("");

			in = new BufferedInputStream(p.getInputStream());
			out = p.getOutputStream();
			
			// stderr has to be read continuously so that a full pipe cannot stall the child
			// process; Ignore reads it and discards it.
			new Ignore(new BufferedInputStream(p.getErrorStream()));
			
			out.write('\n');
		} catch (Exception e) {
			e.printStackTrace();
		}

		start();
	}
	
	public static Process launchWmicCommand(String suffix) throws IOException {
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		// The path is quoted because it may contain spaces, and the temp directory becomes the
		// working directory.
		Process p = Runtime.getRuntime().exec("\""+wmicExe+"\" "+suffix, null, tempDir);
		return p;
	}
	
	public static String[] launchWmicCommandGetOutput(String[] strings) {
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		// The array form passes each argument as it stands, so no quoting is needed here.
		String[] cmd = new String[strings.length+1];
		cmd[0] = wmicExe;
		for (int i=0;i<strings.length;i++) {
			cmd[i+1] = strings[i];
		}
		return RunCommandGetOutput.runCommandGetOutput(cmd, tempDir);
	}
	
	// The service name is placed inside quotes on a wmic command line, so quotes and line breaks must not appear in it
	private static boolean isSafeServiceName(String serviceName)
	{
		return serviceName == null || (serviceName.indexOf('"') < 0 && serviceName.indexOf('\n') < 0 && serviceName.indexOf('\r') < 0);
	}
	
	public void startService(String serviceName)
	{
		if (!isSafeServiceName(serviceName)) return;
		sendCommand("service where Name=\""+serviceName+"\" call StartService", false);
	}
	
	public void stopService(String serviceName)
	{
		if (!isSafeServiceName(serviceName)) return;
		sendCommand("service where Name=\""+serviceName+"\" call StopService", false);
	}

	public void setServiceStartModeDisabled(String serviceName)
	{
		if (!isSafeServiceName(serviceName)) return;
		sendCommand("service where Name=\""+serviceName+"\" call ChangeStartMode Disabled", false);
	}
	
	public void setServiceStartModeAutomatic(String serviceName)
	{
		if (!isSafeServiceName(serviceName)) return;
		sendCommand("service where Name=\""+serviceName+"\" call ChangeStartMode Automatic", false);
	}
	
	public void setServiceStartModeManual(String serviceName)
	{
		if (!isSafeServiceName(serviceName)) return;
		sendCommand("service where Name=\""+serviceName+"\" call ChangeStartMode Manual", false);
	}
	
	public void sendCommand(String s, boolean interactive)
	{
		try {
			// The prefix becomes part of the stored command, so the echo search in getResultsArray
			// has to match it as well.
			if (!interactive)
				s = "/interactive:off "+s;
			// Stored before the write, so the index in commands matches the result slot even if
			// the write throws.
			commands.add(s);
			out.write(s.getBytes());	
			out.write('\n');
		} catch (Exception e) {
		}
	}
	
	/**
	 * Closing stdin ends wmic's input, which lets the process exit and lets run() reach end of
	 * stream; a second call fails on the closed stream and the exception is swallowed.
	 */
	public void finish()
	{
		try
		{
			String s = "quit";
			out.write(s.getBytes());	
			out.write('\n');
			out.flush();	
			out.close();
		}
		catch (Exception e) {
		}
	}
	
	public String getResults()
	{
		finish();
		synchronized(LOCK)
		{
			// join waits until run has copied all of stdout, so bout is complete when it is read.
			try { join(); }
			catch (Exception e) {}
			
			return new String(bout.toByteArray());
		}
	}
	
	public String[] getResultsArray()
	{
		finish();
		synchronized(LOCK)
		{
			try { join(); }
			catch (Exception e) {}
			
			String output = new String(bout.toByteArray());
			
			if (output.length()==0)
			{
				System.err.println("[WmicUtils] WARNING: Wmic has failed to produce any output.");
				// Returns null rather than an empty array when wmic printed nothing.
				return null;
			}
			
			final String PROMPT = "wmic:root\\cli>";
			
			String[] results = new String[commands.size()];
			int lastIndex = 0;
			for (int i=0; i<results.length; i++)
			{
				// The leading ">" matches the last character of the prompt, so the search finds
				// the spot where the prompt is followed by this command's text, including its
				// "/interactive:off " prefix.
				String command = ">"+commands.get(i);
				String nextcommand = null;
				if (i<commands.size()-1)
					nextcommand = ">"+commands.get(i+1);
				
				int commandBegin = output.indexOf(command,lastIndex);

				// When the command text is not found, the result starts after the next prompt and
				// after any prompts that directly follow it.
				if (commandBegin==-1)
				{
					commandBegin = output.indexOf(PROMPT,lastIndex);
					while (output.substring(commandBegin).startsWith(PROMPT))
						commandBegin+=PROMPT.length();
				}
				else
					commandBegin = commandBegin+command.length();
				
				// The last command runs to the end of output; earlier ones stop where the next
				// command's text begins, or, if that is not found, at the last prompt in a run of
				// consecutive prompts.
				int end = output.length();
				if (nextcommand!=null)
				{
					end = output.indexOf(nextcommand,commandBegin);
					if (end==-1)
					{
						end = output.indexOf(PROMPT,commandBegin);
						while (output.substring(end+PROMPT.length()).startsWith(PROMPT))
							end+=PROMPT.length();
					}
				}
				
				results[i] = output.substring(commandBegin,end).trim();
				
				// The next search starts from this result's start, so a command sent twice, as in
				// main, matches its own later echo and not the first one.
				lastIndex = commandBegin;
			}
			
			return results;
		}
	}

	/**
	 * Reads one byte at a time until end of stream; a read error ends the copy and keeps what was
	 * gathered so far.
	 */
	public void run()
	{
		try
		{
			int n = in.read();
			while (n!=-1)
			{
				bout.write(n);
				n = in.read();
			}
		}
		catch (Exception e) {}
	}

	
	/**
	 * Throw the results away.
	 */
	class Ignore extends Thread
	{
		InputStream in;
		
		public Ignore(InputStream in)
		{
			this.in = in;
			start();
		}
		
		public void run()
		{
			try
			{
				byte buf[] = new byte[1024];
				int n = 0;
				do {n=in.read(buf,0,buf.length);} while(n!=-1);
			}
			catch (Exception e) {}
		}
	}
	
	public static void main(String[] args)
	{
		WmicUtil util = new WmicUtil();

		util.sendCommand("service get DisplayName,Description,PathName,Started,StartMode", false);
		util.sendCommand("service get DisplayName,StartMode", false);
		util.sendCommand("service get DisplayName,Description,PathName,Started,StartMode", false);
		
		WmicRows rows = new WmicRows(util.getResultsArray()[0]);
		
		String[][] data = rows.getData();
		for (int i=0; i<data.length; i++)
			System.out.println(i+": "+Arrays.toString(data[i]));
	}
}
