// Stand-in for the host product's SNMP library: an octet string, one char per byte (ISO-8859-1).
package com.adventnet.snmp.snmp2;

public class SnmpString extends SnmpVar {
	public SnmpString(String octets) {
		super(octets);
	}

	public String toByteString() {
		return text;
	}
}
