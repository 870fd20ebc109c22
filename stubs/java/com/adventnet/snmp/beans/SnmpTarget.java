// Stand-in for the host product's SNMP target bean: table walks over SNMP4J (v1, v2c; v3 noAuthNoPriv).
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SnmpTarget {
	private String host = "localhost", community = "public", principal = "", contextName = "", error;
	private int timeout = 5, retries = 0, port = 161, version = 0;
	private boolean attemptPartial;
	private SnmpOID[] oids = {};
	private Snmp snmp;

	public void setTargetHost(String host) { this.host = host; }
	public void setTimeout(int seconds) { timeout = seconds; }
	public void setRetries(int retries) { this.retries = retries; }
	public void setTargetPort(int port) { this.port = port; }
	public void setCommunity(String community) { this.community = community; }
	public void setAttemptPartial(boolean partial) { attemptPartial = partial; }
	public void setSnmpVersion(int version) { this.version = version; }
	public void setPrincipal(String principal) { this.principal = principal; }
	public void setContextName(String contextName) { this.contextName = contextName; }
	public void setSnmpOIDList(SnmpOID[] oids) { this.oids = oids; }
	public String getErrorString() { return error; }

	/** Rows x columns of the listed columns; null when the walk fails. Without attemptPartial, any error or missing cell fails it. */
	public SnmpVarBind[][] snmpGetAllVariableBindings() {
		error = null;
		try {
			AbstractTarget<UdpAddress> target;
			if (snmp == null) {
				snmp = new Snmp(new DefaultUdpTransportMapping());
				snmp.listen();
			}
			UdpAddress address = new UdpAddress(InetAddress.getByName(host), port);
			if (version == 3) {
				USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
				usm.addUser(new UsmUser(new OctetString(principal), null, null, null, null));
				SecurityModels.getInstance().addSecurityModel(usm);
				target = new UserTarget<>(address, new OctetString(principal), new byte[0], SecurityLevel.NOAUTH_NOPRIV);
			} else {
				target = new CommunityTarget<>(address, new OctetString(community));
			}
			target.setVersion(version);
			target.setTimeout(timeout * 1000L);
			target.setRetries(retries);
			DefaultPDUFactory factory = new DefaultPDUFactory(PDU.GETNEXT);
			factory.setContextName(new OctetString(contextName));
			OID[] columns = new OID[oids.length];
			for (int i = 0; i < oids.length; i++) {
				columns[i] = new OID(oids[i].toString().replaceFirst("^\\.", ""));
			}
			List<SnmpVarBind[]> rows = new ArrayList<>();
			for (TableEvent event : new TableUtils(snmp, factory).getTable(target, columns, null, null)) {
				if (event.isError()) {
					error = event.getErrorMessage();
					if (!attemptPartial || rows.isEmpty()) {
						return null;
					}
					continue;
				}
				VariableBinding[] cells = event.getColumns();
				SnmpVarBind[] row = new SnmpVarBind[cells.length];
				for (int i = 0; i < cells.length; i++) {
					if (cells[i] == null) {
						if (!attemptPartial) {
							error = "Missing column " + oids[i] + " in row " + event.getIndex();
							return null;
						}
						continue;
					}
					row[i] = new SnmpVarBind(new SnmpOID("." + cells[i].getOid()), toSnmpVar(cells[i].getVariable()));
				}
				rows.add(row);
			}
			return rows.toArray(new SnmpVarBind[0][]);
		} catch (Exception e) {
			error = e.toString();
			return null;
		}
	}

	private static SnmpVar toSnmpVar(Variable v) {
		if (v instanceof OctetString) {
			return new SnmpString(new String(((OctetString) v).getValue(), StandardCharsets.ISO_8859_1));
		}
		return new SnmpVar(v instanceof Integer32 || v instanceof UnsignedInteger32 ? String.valueOf(v.toLong()) : v.toString());
	}

	public void releaseResources() {
		try {
			if (snmp != null) {
				snmp.close();
			}
		} catch (Exception e) {
			// nothing left to release
		}
		snmp = null;
	}
}
