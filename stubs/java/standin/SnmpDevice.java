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

	SnmpDevice(String walkFile, String community) throws Exception {
		this.community = community.getBytes();
		for (String line : Files.readAllLines(Paths.get(walkFile))) {
			String[] p = line.split(" = ", 2);
			if (p.length < 2 || !p[1].contains(": ")) {
				continue;
			}
			String type = p[1].substring(0, p[1].indexOf(": ")).trim(), v = p[1].substring(p[1].indexOf(": ") + 2).trim();
			Variable var = switch (type) {
				case "INTEGER" -> new Integer32(Integer.parseInt(v.replaceAll(".*\\((-?\\d+)\\)", "$1")));
				case "STRING" -> new OctetString(v.replaceAll("^\"(.*)\"$", "$1"));
				case "Hex-STRING" -> OctetString.fromString(v, ' ', 16);
				case "IpAddress" -> new IpAddress(v);
				default -> throw new IllegalArgumentException("Unsupported type in " + line);
			};
			mib.put(new OID(p[0].trim().replaceFirst("^\\.", "")), var);
		}
	}

	public static void main(String[] args) throws Exception {
		SnmpDevice device = new SnmpDevice(args[0], args.length > 2 ? args[2] : "public");
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + args[1])));
		snmp.addCommandResponder(device);
		snmp.listen();
		System.out.println("SNMP device ready on udp 127.0.0.1/" + args[1] + " with " + device.mib.size() + " values");
		Thread.currentThread().join(); // the transport's listen thread is a daemon
	}

	@Override
	public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		int model = event.getMessageProcessingModel();
		if (request == null || model == 3 || !Arrays.equals(event.getSecurityName(), community)) {
			return;
		}
		boolean v1 = model == 0;
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		response.setErrorStatus(0);
		response.setErrorIndex(0);
		response.setVariableBindings(new ArrayList<>());
		List<? extends VariableBinding> in = request.getVariableBindings();
		int type = request.getType(), fixed = in.size(), reps = 0;
		if (type == PDU.GETBULK) {
			fixed = Math.min(Math.max(request.getNonRepeaters(), 0), in.size());
			reps = Math.min(Math.max(request.getMaxRepetitions(), 0), 50);
		} else if (type != PDU.GET && type != PDU.GETNEXT) {
			return;
		}
		// Non-repeaters (all bindings for GET/GETNEXT) once, then the repeaters reps times, each continuing from its last OID.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < fixed; i++) {
			order.add(i);
		}
		for (int r = 0; r < reps; r++) {
			for (int i = fixed; i < in.size(); i++) {
				order.add(i);
			}
		}
		OID[] cursor = new OID[in.size()];
		for (int i = 0; i < cursor.length; i++) {
			cursor[i] = in.get(i).getOid();
		}
		for (int i : order) {
			VariableBinding vb;
			if (type == PDU.GET) {
				Variable v = mib.get(cursor[i]);
				vb = new VariableBinding(cursor[i], v == null ? Null.noSuchInstance : v);
			} else {
				Map.Entry<OID, Variable> e = mib.higherEntry(cursor[i]);
				vb = e == null ? new VariableBinding(cursor[i], Null.endOfMibView) : new VariableBinding(e.getKey(), e.getValue());
				cursor[i] = vb.getOid();
			}
			if (v1 && vb.getVariable().isException()) {
				response.setVariableBindings(in);
				response.setErrorStatus(PDU.noSuchName);
				response.setErrorIndex(i + 1);
				break;
			}
			response.add(vb);
		}
		send(event, response);
	}

	private <A extends Address> void send(CommandResponderEvent<A> event, PDU response) {
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
			event.setProcessed(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
