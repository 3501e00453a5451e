/*
 * Parses one product description of comma-separated NAME=, FC= and COST= pairs into a name, a cost
 * and a list of feature codes, and serializes those three fields by hand. For example
 * "NAME=AutoVue 2D, FC=Office&2D, COST=2" yields the name "AutoVue 2D", the codes [Office, 2D] and
 * a cost of 2.0. Keys match without regard to case, and a later pair overwrites an earlier one
 * with the same key.
 */
package com.melsanor.util.stat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AvProduct implements Serializable {
	static public String ATTRI_NAME = "NAME";
	static public String ATTRI_FC = "FC";
	static public String ATTRI_COST = "COST";
	static String delimAttribute = ",";
	static String delimNameValue = "=";
	static String delimFC = "&";
	/**
	 * Stays null until an FC pair with at least one non-blank code is parsed.
	 */
	Vector m_listAvailableFC = null;
	float m_cost = 0.0f;
	String m_name = "Unkown";
	
	AvProduct(String str) {
		parseAttributes(str);
	}
	
	Vector getAvailableFC() {
		return m_listAvailableFC;
	}
	
	float getCost() {
		return m_cost;
	}
	
	String getName() {
		return m_name;
	}
	
	void parseAttributes(String str) {
		StringTokenizer tokenizer = new StringTokenizer(str, delimAttribute);
		while(tokenizer.hasMoreTokens()) {
			String strToken = tokenizer.nextToken();
			//parse the name=value string
			int idx = strToken.indexOf(delimNameValue);
			// Skips tokens with no '=' or with '=' first, so an empty key never reaches the checks
			// below.
			if(idx <= 0)
				continue;
			String strAttri = strToken.substring(0, idx);
			String strValue = strToken.substring(idx+1);
			if(strAttri == null || strValue == null)
				continue;
			strAttri = strAttri.trim();
			strValue = strValue.trim();
			if(strAttri.length() <= 0 || strValue.length() <= 0)
				continue;
			//check the attribute and assign value
			if(strAttri.equalsIgnoreCase(ATTRI_NAME)) {
				m_name = strValue;
			}
			else if(strAttri.equalsIgnoreCase(ATTRI_FC)) {
				parseFC(strValue);
			}
			else if(strAttri.equalsIgnoreCase(ATTRI_COST)) {
				// A COST that is not a number throws NumberFormatException out of the constructor;
				// the NaN test only drops a literal "NaN".
				if(!Float.isNaN(Float.parseFloat(strValue)))
					m_cost = Float.parseFloat(strValue);
			}
		}
	}
	
	void parseFC(String str) {
		StringTokenizer tokenizer = new StringTokenizer(str, delimFC);
		Vector list = new Vector();
		while(tokenizer.hasMoreTokens()) {
			String strToken = tokenizer.nextToken();
			if(strToken == null)
				continue;
			strToken = strToken.trim();
			if(strToken.length() <= 0)
				continue;
			list.addElement(strToken);
		}
		// An FC value made only of separators or blanks, such as "&&", leaves any earlier list in
		// place.
		if(list.size() > 0)
			m_listAvailableFC = list;
	}
	
	String FCToString() {
		String strRet = "";
		for(int i=0; i<m_listAvailableFC.size(); i++) {
			strRet += (String)m_listAvailableFC.get(i);
			// Puts '&' between codes but not after the last, so [Office, 2D] becomes "Office&2D",
			// the same form parseFC reads.
			if(i < m_listAvailableFC.size() - 1)
				strRet = strRet + delimFC;
		}
		return strRet;
	}
	
	private void writeObject(ObjectOutputStream o)
	throws IOException {
		// readObject must read these fields back in this same order and with the same types.
		o.writeObject(m_name);
		o.writeFloat(m_cost);
		o.writeObject(m_listAvailableFC);
	}
	
	private void readObject(ObjectInputStream o)
	throws IOException, ClassNotFoundException {
		m_name = (String)o.readObject();
		m_cost = o.readFloat();
		m_listAvailableFC = (Vector)o.readObject();
	}
}
