// Stand-in for the platform's XML reader: parses a stream into a W3C DOM document.
package com.matrixone.jsystem.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLReader {
	public Document parseDocument(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}
}
