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
import java.util.Arrays;
import java.util.List;

public class SnmpTarget {
	private String host, community = "public", principal = "", contextName = "", error;
	private int timeout = 5, retries, port = 161, version;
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

	/** Rows x columns; null on failure. attemptPartial keeps rows read before an error and rows with missing (null) cells. */
	public SnmpVarBind[][] snmpGetAllVariableBindings() {
		error = null;
		try {
			if (snmp == null) {
				snmp = new Snmp(new DefaultUdpTransportMapping());
				snmp.listen();
			}
			UdpAddress address = new UdpAddress(InetAddress.getByName(host), port);
			AbstractTarget<UdpAddress> target = new CommunityTarget<>(address, new OctetString(community));
			if (version == 3) {
				USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
				usm.addUser(new UsmUser(new OctetString(principal), null, null, null, null));
				SecurityModels.getInstance().addSecurityModel(usm);
				// Only noAuthNoPriv is set up here, since this stub has no authentication or
				// privacy settings; the AdventNet SnmpTarget bean also takes auth and priv
				// protocols and passwords.
				target = new UserTarget<>(address, new OctetString(principal), new byte[0], SecurityLevel.NOAUTH_NOPRIV);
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
				error = event.isError() ? event.getErrorMessage() : error;
				VariableBinding[] cells = event.getColumns();
				if (cells == null || (!attemptPartial && Arrays.asList(cells).contains(null))) {
					if (!attemptPartial || rows.isEmpty()) {
						error = error == null ? "Incomplete row " + event.getIndex() : error;
						return null;
					}
					continue;
				}
				SnmpVarBind[] row = new SnmpVarBind[cells.length];
				for (int i = 0; i < cells.length; i++) {
					if (cells[i] != null) {
						Variable v = cells[i].getVariable();
						row[i] = new SnmpVarBind(new SnmpOID("." + cells[i].getOid()), v instanceof OctetString
								? new SnmpString(new String(((OctetString) v).getValue(), StandardCharsets.ISO_8859_1))
								: new SnmpVar(v instanceof Integer32 || v instanceof UnsignedInteger32 ? String.valueOf(v.toLong()) : v.toString()));
					}
				}
				rows.add(row);
			}
			return rows.toArray(new SnmpVarBind[0][]);
		} catch (Exception e) {
			error = e.toString();
			return null;
		}
	}

	public void releaseResources() {
		try {
			snmp.close();
		} catch (Exception e) {
			// nothing open
		}
		snmp = null;
	}
}
