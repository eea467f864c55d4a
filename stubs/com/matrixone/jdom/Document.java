// Stand-in for the platform's JDOM document, over a W3C DOM document.
package com.matrixone.jdom;

public class Document {
	private final org.w3c.dom.Document _doc;

	public Document(org.w3c.dom.Document doc) {
		_doc = doc;
	}

	public Element getRootElement() {
		return new Element(_doc.getDocumentElement());
	}
}
