/*
 * Parses reach XML into a DOM and reads elements, attributes and text from the
 * urn:evriza:ermin:reach:0 namespace. parseXml produces the root, and the find methods then walk
 * it; every lookup maps an absent or empty value to null.
 */
package com.evriza.ermin.android.sdk.reach;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class XmlUtils {

	/**
	 * One factory is shared by all parses and configured once in the static block; each call
	 * builds a new DocumentBuilder from it.
	 */
	private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
			.newInstance();

	static {
		// Namespace awareness is needed for getLocalName and getElementsByTagNameNS to match reach
		// elements.
		documentBuilderFactory.setNamespaceAware(true);
		// Refuse document type declarations where the parser supports it (no external entities)
		try {
			documentBuilderFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
	}

	static Element parseXml(String xml) throws IOException,
			ParserConfigurationException, SAXException {
		Document document = documentBuilderFactory.newDocumentBuilder().parse(
				new InputSource(new StringReader(xml)));
		return document.getDocumentElement();
	}

	static String getAttributeOrNull(Element root, String name) {
		String content = root.getAttribute(name);
		// DOM getAttribute returns an empty string for a missing attribute, so missing and empty
		// both give null.
		return content.length() == 0 ? null : content;
	}

	static final Element findElement(Element element, String descendant,
			String parent) {
		// Searches all descendants in document order, not only children; e.g. findText(root,
		// "label", "exit") skips a label under action and returns the one under exit.
		NodeList nodeList = element.getElementsByTagNameNS(
				"urn:evriza:ermin:reach:0", descendant);
		for (int index = 0; index < nodeList.getLength(); index++) {
			Element candidate = (Element) nodeList.item(index);
			if (parent == null) {
				return candidate;
			}
			Node candidateParent = candidate.getParentNode();
			if ("urn:evriza:ermin:reach:0".equals(candidateParent
					.getNamespaceURI())
					&& candidateParent.getLocalName().equals(parent)) {
				return candidate;
			}
		}
		return null;
	}

	static final String findText(Element element, String descendant,
			String parent) {
		Element resultNode = findElement(element, descendant, parent);
		return resultNode == null ? null : getTextContent(resultNode);
	}

	static final String getTextContent(Node node) {
		// Concatenates the text children, decoding numeric character references
		StringBuilder resultBuilder = new StringBuilder();
		NodeList childNodes = node.getChildNodes();
		for (int index = 0; index < childNodes.getLength(); index++) {
			Node child = childNodes.item(index);
			if (child instanceof Text) {
				resultBuilder.append(child.getNodeValue());
			} else if (child instanceof EntityReference) {
				String ref = child.getNodeName();
				// For example, a reference named #65 gives 65, and #x41 gives hex 41, also 65,
				// appending 'A'; malformed numbers, named entities and child elements add nothing.
				if (ref != null && ref.length() > 1 && ref.charAt(0) == '#') {
					try {
						resultBuilder
								.append((char) ((ref.charAt(1) == 'x' || ref
										.charAt(1) == 'X') ? Integer.parseInt(ref
										.substring(2), 16) : Integer
										.parseInt(ref.substring(1), 10)));
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		String result = resultBuilder.toString();
		// Text that is empty after concatenation is returned as null.
		return TextUtils.isEmpty(result) ? null : result;
	}

}
