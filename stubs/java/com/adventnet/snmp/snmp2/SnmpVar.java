// Stand-in for the host product's SNMP library: a value with its text form.
package com.adventnet.snmp.snmp2;

public class SnmpVar {
	final String text;

	public SnmpVar(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
