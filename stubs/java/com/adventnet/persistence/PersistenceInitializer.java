// Stand-in for the host product's persistence layer: JDBC on database_params.conf.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PersistenceInitializer {
	private static Properties params = new Properties();
	private static List<TableDefinition> tableDefs = new ArrayList<>();
	private static Connection connection;

	public static synchronized void initialize(String confDir) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(confDir, "database_params.conf"))) {
			p.load(in);
		}
		List<TableDefinition> defs = new ArrayList<>();
		File dd = new File(confDir, "data-dictionary.xml");
		if (dd.exists()) {
			NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dd).getElementsByTagName("table");
			for (int i = 0; i < tables.getLength(); i++) {
				Element table = (Element) tables.item(i);
				StringBuilder sql = new StringBuilder();
				NodeList cols = table.getElementsByTagName("column");
				for (int j = 0; j < cols.getLength(); j++) {
					Element c = (Element) cols.item(j);
					sql.append(j > 0 ? ", " : "").append(c.getAttribute("name")).append(' ').append(c.getAttribute("type"));
					if ("false".equalsIgnoreCase(c.getAttribute("nullable"))) {
						sql.append(" NOT NULL");
					}
					if (c.hasAttribute("default")) {
						sql.append(" DEFAULT ").append(c.getAttribute("default"));
					}
				}
				NodeList pk = table.getElementsByTagName("primary-key");
				if (pk.getLength() > 0) {
					sql.append(", PRIMARY KEY (").append(((Element) pk.item(0)).getAttribute("columns")).append(')');
				}
				defs.add(new TableDefinition(table.getAttribute("name"), sql.toString()));
			}
		}
		params = p;
		tableDefs = defs;
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	public static synchronized Connection getConnection() throws Exception {
		if (connection == null || !connection.isValid(5)) {
			connection = DriverManager.getConnection(params.getProperty("url"), params.getProperty("userName"), params.getProperty("password"));
		}
		return connection;
	}

	public static List<TableDefinition> getTableDefinitions() {
		return tableDefs;
	}

	public static TableDefinition getTableDefinition(String name) {
		for (TableDefinition td : tableDefs) {
			if (td.getTableName().equalsIgnoreCase(name)) {
				return td;
			}
		}
		return null;
	}
}
