package org.solneren.my2iu.gradients.elemental;

import elemental.dom.Document;
import elemental.dom.Text;
import elemental.html.DivElement;

/**
 * Shorthand for creating DOM nodes in one document.
 */
public class DomCreator
{
	Document doc;

	public DomCreator(Document doc)
	{
		this.doc = doc;
	}

	public Text text(String str)
	{
		return doc.createTextNode(str);
	}

	public DivElement div()
	{
		return doc.createDivElement();
	}
}
