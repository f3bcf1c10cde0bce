/*
 * Loads one XML asset into a DOM document and answers XPath queries against it as strings. Call
 * load before getValue; until a load succeeds, every query answers "".
 */
package com.allatia;

import android.content.Context;

import org.w3c.dom.Document;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

/**
 * An XML file from the app's assets, read through XPath.
 */
public class XmlConfig {

	private final Context context;
	/**
	 * Replaced only by a successful load, so a failed load keeps the previous document.
	 */
	private Document document;

	public XmlConfig(Context context) {
		this.context = context;
	}

	/**
	 * Any failure, from a missing asset to malformed XML, is logged and gives false.
	 */
	public boolean load(String assetPath) {
		try (InputStream in = context.getAssets().open(assetPath)) {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			return true;
		} catch (Exception e) {
			JNexusInterface.log("XmlConfig: cannot load " + assetPath + ": " + e);
			return false;
		}
	}

	/**
	 * The XPath's string value; "" when nothing matches or nothing is loaded.
	 */
	public String getValue(String xpath) {
		if (document == null) {
			return "";
		}
		try {
			// A fresh XPath is built on each call; an expression that fails is logged and answered
			// with "".
			return XPathFactory.newInstance().newXPath().evaluate(xpath, document);
		} catch (Exception e) {
			JNexusInterface.log("XmlConfig: " + xpath + ": " + e);
			return "";
		}
	}

	public String getString(String xpath) {
		return getValue(xpath);
	}
}
