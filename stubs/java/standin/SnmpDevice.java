// Stand-in for an SNMP device: serves a snmpwalk-style file over SNMP4J (v1/v2c GET, GETNEXT, GETBULK).
package standin;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SnmpDevice implements CommandResponder {
	private final TreeMap<OID, Variable> mib = new TreeMap<>();
	private final byte[] community;

	// Usage: java standin.SnmpDevice <walkfile> <port> [community]; lines look like `OID = TYPE: value`.
	SnmpDevice(String walkFile, String community) throws Exception {
		this.community = community.getBytes();
		for (String line : Files.readAllLines(Paths.get(walkFile))) {
			String[] p = line.split(" = ", 2);
			int colon = p.length < 2 ? -1 : p[1].indexOf(": ");
			if (colon < 0) {
				continue;
			}
			String v = p[1].substring(colon + 2).trim();
			mib.put(new OID(p[0].trim().replaceFirst("^\\.", "")), switch (p[1].substring(0, colon)) {
				case "INTEGER" -> new Integer32(Integer.parseInt(v.replaceAll(".*\\((-?\\d+)\\)", "$1")));
				case "STRING" -> new OctetString(v.replaceAll("^\"(.*)\"$", "$1"));
				case "Hex-STRING" -> OctetString.fromString(v, ' ', 16);
				case "IpAddress" -> new IpAddress(v);
				// Counter32, Gauge32, Timeticks, OID and other walk types abort loading here,
				// though a real agent serves them.
				default -> throw new IllegalArgumentException("Unsupported type in " + line);
			});
		}
	}

	public static void main(String[] args) throws Exception {
		SnmpDevice device = new SnmpDevice(args[0], args.length > 2 ? args[2] : "public");
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + args[1])));
		snmp.addCommandResponder(device);
		snmp.listen();
		System.out.println("SNMP device ready on udp 127.0.0.1/" + args[1] + " with " + device.mib.size() + " values");
		Thread.currentThread().join(); // the listen thread is a daemon
	}

	@Override
	public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		int type = request == null ? 0 : request.getType();
		// SET, SNMPv3 and wrong-community requests get no reply, so the manager times out; a
		// standard agent answers a SET with an error PDU.
		if (event.getMessageProcessingModel() > 1 || !Arrays.equals(event.getSecurityName(), community)
				|| (type != PDU.GET && type != PDU.GETNEXT && type != PDU.GETBULK)) {
			return;
		}
		List<? extends VariableBinding> in = request.getVariableBindings();
		// Non-repeaters (every binding for GET/GETNEXT) once, then the repeaters up to 50 times, each going on from its last OID.
		int fixed = type == PDU.GETBULK ? Math.min(Math.max(request.getNonRepeaters(), 0), in.size()) : in.size();
		int reps = type == PDU.GETBULK ? Math.min(request.getMaxRepetitions(), 50) : 0;
		OID[] cursor = in.stream().map(VariableBinding::getOid).toArray(OID[]::new);
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		response.setErrorStatus(0);
		response.setErrorIndex(0);
		response.setVariableBindings(new ArrayList<>());
		for (int n = 0; n < fixed + reps * (in.size() - fixed); n++) {
			int i = n < fixed ? n : fixed + (n - fixed) % (in.size() - fixed);
			Map.Entry<OID, Variable> e = type == PDU.GET ? (mib.containsKey(cursor[i]) ? mib.floorEntry(cursor[i]) : null) : mib.higherEntry(cursor[i]);
			VariableBinding vb = e != null ? new VariableBinding(e.getKey(), e.getValue())
					: new VariableBinding(cursor[i], type == PDU.GET ? Null.noSuchInstance : Null.endOfMibView);
			cursor[i] = vb.getOid();
			if (event.getMessageProcessingModel() == 0 && vb.getVariable().isException()) {
				response.setVariableBindings(in);
				response.setErrorStatus(PDU.noSuchName);
				response.setErrorIndex(i + 1);
				break;
			}
			response.add(vb);
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
			event.setProcessed(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
