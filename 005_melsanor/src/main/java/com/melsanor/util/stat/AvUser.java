/*
 * Records the distinct feature codes one user has used and picks the cheapest product whose codes
 * cover all of them; the name, id and code list are serialized by hand in a fixed order.
 */
package com.melsanor.util.stat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class AvUser implements Serializable {
	String m_name = "Unknown";
	long m_id = -1;
	Vector m_listFCUsed = new Vector();
	
	void setName(String str) {
		m_name = str;
	}
	
	String getName() {
		return m_name;
	}
	
	void addFC(String str) {
		//only add to list when the fc does not exist
		if(!m_listFCUsed.contains(str))
			m_listFCUsed.addElement(str);
	}
	
	Vector getFCUsed() {
		return m_listFCUsed;
	}
		
	/**
	 * Returns null when no product covers the codes. With the default products, a user who used
	 * Office and 2D is covered by 2D (cost 2), EDA, 3D and EMP, and gets 2D; an equal cost keeps
	 * the earlier product because the test is strict. A user with no codes gets the cheapest
	 * product that has a code list.
	 */
	AvProduct getMinRequiredProduct(Vector products) {
		AvProduct retProd = null;
		for(int i=0; i<products.size(); i++) {
			AvProduct prod = (AvProduct)products.get(i);
			Vector listFC = prod.getAvailableFC();
			// Products whose FC list never parsed are skipped.
			if(listFC != null && listFC.containsAll(getFCUsed())) {
				if(retProd != null){
					if(prod.getCost() < retProd.getCost())
						retProd = prod;
				}
				else
					retProd = prod;
			}
		}
		return retProd;
	}
	
	private void writeObject(ObjectOutputStream o)
	throws IOException {
		o.writeObject(m_name);
		o.writeLong(m_id);
		o.writeObject(m_listFCUsed);
	}
	
	private void readObject(ObjectInputStream o)
	throws IOException, ClassNotFoundException {
		m_name = (String)o.readObject();
		m_id = o.readLong();
		m_listFCUsed = (Vector)o.readObject();
	}
}
