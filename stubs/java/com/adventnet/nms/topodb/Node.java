// Stand-in for the host product's topology: a network node with its DNS name.
package com.adventnet.nms.topodb;

public class Node extends TopoObject {
	private String dnsName;

	public String getDnsName() { return dnsName; }
	public void setDnsName(String dnsName) { this.dnsName = dnsName; }
}
