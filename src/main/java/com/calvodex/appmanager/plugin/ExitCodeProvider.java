/*
 * Reads the serverRole attribute of the first INTERFACES element in an XML config file and maps it
 * to a numeric role code, which the caller uses as a process exit status.
 */
package com.calvodex.appmanager.plugin;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ExitCodeProvider {

	/**
	 * Stays 0 when parsing or lookup fails, because the catch block leaves it unchanged.
	 */
	private int exitCode=0;
	private String nmsInterfacesConfFilePath;
	public static final int PROFESSIONAL=3;
	public static final int CENTRAL=4;
	public static final int PROBE=5;
	
	ExitCodeProvider(String nmsInterfacesConfFilePath) {
		this.nmsInterfacesConfFilePath = nmsInterfacesConfFilePath;
	}
	
	public int exitCodeProvider() throws SAXException, IOException, ParserConfigurationException {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new File(nmsInterfacesConfFilePath));
				document.getDocumentElement().normalize();
				// If no INTERFACES element exists, the cast yields null and the next call throws,
				// so 0 is returned.
				Element interfacesNode = (Element) document.getElementsByTagName("INTERFACES").item(0);
				if (interfacesNode.hasAttribute("serverRole")) {
					exitCode = exitCodeGeneration(interfacesNode.getAttribute("serverRole"));
				} else {
					// A missing attribute means the default role code 3.
					exitCode = PROFESSIONAL;
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			return exitCode;
	}
	
	/**
	 * Matches by suffix, so "EdgeCentral" gives 4, "EdgeProbe" gives 5 and anything else gives 0.
	 */
	private int exitCodeGeneration(String serverRole) {
		if (serverRole.endsWith("Central")) {
			return CENTRAL;
		} else if (serverRole.endsWith("Probe")) {
			return PROBE;
		} else {
			return 0;
		}
	}
}
