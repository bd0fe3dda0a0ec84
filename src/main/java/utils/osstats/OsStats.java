/*
 * Chooses the Stats implementation for the running operating system and, in main, demonstrates it
 * by refreshing the figures once and printing them. main calls update() before any getter, as the
 * cached values depend on it.
 */
package utils.osstats;

import utils.ostools.OS;
import utils.progtools.EnElapsedTimeFormatter;

public class OsStats
{
	
	public static Stats getOsStats()
	{
		if ( OS.isWindows() )
			return new WindowsStats();
		if ( OS.isMacOS() )
			return new MacOSStats();
		if ( OS.isLinux() )
			return new LinuxStats();
		// Returns null for any operating system other than Windows, macOS and Linux, which main
		// does not check.
		return null;
	}
	
	public static void main(String[] args) throws Exception
	{
		Stats s = getOsStats();
		System.out.println("Getting proc stats");
		s.update();
		System.out.println("Memory Used: " + s.getMemoryUsed());
		System.out.println("Memory Free: " + s.getMemoryFree());
		System.out.println("Memory %: " + s.getMemoryUsedPercent());
		System.out.println("CPU: " + s.getCpuUsagePercent());
		Stats.ProcessStatistic[] stats = s.getProcessStatistics();
		
		System.out.println(stats.length);
		for ( int i = 0; i < stats.length; i++ )
		{
			if ( stats[i].cmdLine != null )
			{
				if ( stats[i].cmdLine.toLowerCase().indexOf("java") != -1 )
					System.out.println( stats[i].cmdLine + " " + stats[i].id );
				if ( stats[i].cmdLine.toLowerCase().indexOf("pluginmain") != -1 )
				{
					// Kills each listed process whose command line contains "pluginmain", ignoring
					// case.
					s.killProcess(stats[i].id);
				}
			}
		}
		
		System.out.println("Disk usage: " + s.getMaxDiskUsagePercent());
		
		System.out.println("Wifi strength: " + s.getWifiSignalPercent() + "%");
		System.out.println("Wifi rate: " + s.getWifiMbitRate());
		
		System.out.println("Serial number: " + s.getSerialNumber());
		System.out.println("Manufacturer: " + s.getMachineManufacturer());
		System.out.println("Model: " + s.getMachineModel());
		System.out.println("Model Version: " + s.getMachineVersion());
		
		EnElapsedTimeFormatter etf = new EnElapsedTimeFormatter(); 
		// Uptime in milliseconds is passed to EnElapsedTimeFormatter for a readable form.
		System.out.println("Uptime: " + etf.getCompleteFormattedTime(s.getUptimeMs()));
		System.out.println("Battery percent: " + s.getBatteryPercent());		
		
	}


}
