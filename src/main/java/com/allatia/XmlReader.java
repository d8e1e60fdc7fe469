/*
 * Loads one XML document at a time and answers XPath queries against it. The document can come
 * from a byte array, a file read by native code, or an app asset. Every open path ends in
 * OpenStream, which parses namespace-aware into doc. Each read uses whatever the last open left in
 * doc, and a failed parse sets doc to null. Reads return an empty string when the query fails or
 * matches nothing.
 */
package com.allatia;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlReader {
	
	public JNexusInterface m_parent;
	public  AssetManager assetMgr;
	public Document doc;

	public XmlReader(JNexusInterface parent) {
		m_parent = parent;
		assetMgr = m_parent.getAssets();
	}
	
	private void Log(String msg) {
		JNexusInterface.PrintDebug("XML-READER: " + msg);
	}
	
	/**
	 * A new expression is compiled on each call; msg records whether compiling or evaluating
	 * failed so the log names that step, and either failure returns null.
	 */
	private Object getXpath(String xpathStr, QName returnValue) {
	    String msg = "Xpath compile failed";
	    XPathFactory xFactory = XPathFactory.newInstance();
	    XPath xpath = xFactory.newXPath();
	    Log("query is " + xpathStr);
	    Object ret = null;
	    try {
    	    XPathExpression expr = xpath.compile(xpathStr);
    	    if(expr != null){
                msg = "Xpath evaluation failed";
        	    ret = expr.evaluate(doc, returnValue);
	    	}
        } catch (XPathExpressionException e) {
	    	Log(msg);
	    	e.printStackTrace();
    	    return null;
		}
	    
	    Log( ret != null ? "returning " + ret.toString() : "returning null" );
	    return ret;
	}
	
	public boolean OpenData(byte[] data) {
		Log("OpenData " + new String(data));
		ByteArrayInputStream is = null;
		try {
			is = new ByteArrayInputStream(data);
		} catch (Exception e) {
			Log("OpenData - " + e);
			e.printStackTrace();
		}
		return OpenStream(is);
	}
	
	public boolean OpenFilePak(String path) {
		try {
			// If native code returns null, OpenData throws while logging; the exception is caught
			// here and false is returned.
			byte[] data = NativeFunctions.read_file_in_pak(path);
			return OpenData(data);
		} catch (Exception e) {
			Log("OpenFilePak - " + e);
		}		
		return false;
	}

	public boolean OpenFile(String path) {
		try {
			InputStream is = assetMgr.open(path);
			return OpenStream(is);
		} catch (Exception e) {
			Log("OpenFile - " + e);
		}
		return false;
	}
	
	public boolean OpenStream(InputStream is) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A successful parse replaces doc, and a failed one clears it at the catch, so a
			// failed open never leaves the older document in place.
			doc = builder.parse(is);
			is.close();
			return true;
		} catch (Exception e) {
			doc = null;
			Log("OpenStream - " + e);
			// If the stream is null, close throws and that is swallowed.
			try { is.close(); } catch (Exception ce) {}
		}
		return false;
	}

	public String ReadNodeAttribute(String xpath) {
		Object obj = getXpath(xpath, XPathConstants.NODE);
		if (obj == null) return "";
		return ((Node)obj).getNodeValue();
	}

	public String ReadNodeValue(String xpath) {
		String retval = "";
		Object obj = getXpath(xpath, XPathConstants.NODESET);
		if (obj == null) return retval;
        NodeList nList =  ((NodeList) obj);
        if (nList.getLength() == 0) {
        	return retval;
        }
        // Only the first match is used; to get element text, the expression must end in text(),
        // because an element's own node value is null.
        return nList.item(0).getNodeValue();
	}

}
