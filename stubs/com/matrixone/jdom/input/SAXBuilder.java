// Stand-in for the platform's JDOM builder: parses an XML source.
package com.matrixone.jdom.input;

import com.matrixone.jdom.Document;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class SAXBuilder {
	public Document build(InputSource source) throws Exception {
		return new Document(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source));
	}
}
