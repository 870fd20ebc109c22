// Stand-in for the host product's topology: an object with its SNMP settings.
package com.adventnet.nms.topodb;

public class TopoObject extends ManagedObject {
	private boolean isSNMP;
	private int snmpTimeout = 5, snmpRetries = 1, snmpport = 161;
	private String community = "public", version = "v1", userName = "", contextName = "";

	public boolean getIsSNMP() { return isSNMP; }
	public void setIsSNMP(boolean isSNMP) { this.isSNMP = isSNMP; }
	public int getSnmpTimeout() { return snmpTimeout; }
	public void setSnmpTimeout(int seconds) { snmpTimeout = seconds; }
	public int getSnmpRetries() { return snmpRetries; }
	public void setSnmpRetries(int retries) { snmpRetries = retries; }
	public int getSnmpport() { return snmpport; }
	public void setSnmpport(int port) { snmpport = port; }
	public String getCommunity() { return community; }
	public void setCommunity(String community) { this.community = community; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getContextName() { return contextName; }
	public void setContextName(String contextName) { this.contextName = contextName; }
}
