/*
 * Declares the system statistics an implementation supplies after refresh, plus the records it
 * returns for processes and disks.
 */
package utils.osstats;

public interface Stats
{
	/**
	 * Refreshes the values that the getters below return.
	 */
	public void update();

	public void updateFake();
	
	/**
	 * Returns error text on failure, or null.
	 */
	public String killProcess(String pid);
	void killProcessListeningOn(int port, boolean tcp, boolean udp);
	
	public double getCpuUsagePercent();
	
	public double getMemoryUsed();
	public double getMemoryFree();
	public double getMemoryUsedPercent();
	
	public double getMaxDiskUsagePercent();
	public double getDiskUsagePercent();
	public double getWifiSignalPercent();
	public double getWifiMbitRate();
	public DiskSpaceStatistic[] getDiskSpaceStatistic();
	
	public ProcessStatistic[] getProcessStatistics();
	
	public long getUptimeMs();
	
	public String getSerialNumber();
	public String getMachineManufacturer();
	public String getMachineVersion();
	public String getMachineModel();		
	public int getBatteryPercent();
	
	
	/**
	 * Holds one process row; percentages are bytes, and toString returns only the name.
	 */
	public static class ProcessStatistic
	{
		public String id;
		public byte cpuPercentage;
		public byte memPercentage;
		public String user;
		public String name;
		public String cmdLine;
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Holds one filesystem; used and free are compared as a pair, and toString returns the name.
	 */
	public static class DiskSpaceStatistic
	{
		public String name;
		public long used;
		public long free;
		
		@Override
		public String toString() {
			return name;
		}
	}
}
