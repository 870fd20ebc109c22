// Stand-in for the host product's SNMP library: an object identifier kept as its dotted text.
package com.adventnet.snmp.snmp2;

public class SnmpOID {
	private final String oid;

	public SnmpOID(String oid) {
		this.oid = oid;
	}

	@Override
	public String toString() {
		return oid;
	}
}
