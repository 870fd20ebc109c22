// Stand-in for the host product's topology: a managed object; its key is its name.
package com.adventnet.nms.topodb;

public class ManagedObject {
	private String name;
	private long moID;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getKey() { return name; }
	public long getMoID() { return moID; }
	public void setMoID(long moID) { this.moID = moID; }
}
