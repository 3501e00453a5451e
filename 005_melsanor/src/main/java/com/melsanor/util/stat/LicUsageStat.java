/*
 * Holds the product list, a table of users keyed by name and the character offset reached in the
 * usage log. parseUsageLog reads log lines from an offset, and each FileClosed event adds feature
 * codes to that line's user. reportUsageStat then assigns each user to the cheapest product
 * covering their codes and prints the users per product. These three fields are all that is
 * serialized, which lets JVueStat resume a later run from lastPos with the users already seen.
 */
package com.melsanor.util.stat;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class LicUsageStat implements Serializable {
	/**
	 * Each ';'-separated entry is handed to AvProduct, with the feature codes in FC joined by '&'.
	 */
	static String strDefaultProducts = "NAME=AutoVue Office, FC=Office, COST=1;" +
									   "NAME=AutoVue 2D, FC=Office&2D, COST=2;" +
									   "NAME=AutoVue EDA, FC=Office&2D&EDA, COST=3;" +
									   "NAME=AutoVue 3D, FC=Office&2D&3D, COST=4;" +
									   "NAME=AutoVue EMP, FC=Office&2D&EDA&3D, COST=5;";
	static String eventFileClosed = "FileClosed";
	static String delimProduct = ";";
	static String delimFields = ",";
	static String delimFC = "|";
	static String delimFCSub = ":";
	Vector listProduct = null;
	Hashtable tableUser = new Hashtable();
	/**
	 * Character offset, line endings included, just past the last line read; 0 until a log has
	 * been parsed.
	 */
	long lastPos = 0;
	
	LicUsageStat(String strProduct) {
		//initialize the list of products
		if(strProduct == null)
			parseProductList(strDefaultProducts);
		else
			parseProductList(strProduct);
	}
	
	public long getLastPos() {
		return lastPos;
	}
	
	public void reportUsageStat() {
		// Users with no covering product are counted under no product and are left out of the
		// total.
		int totalCount = 0;
		for(int j=0; j<listProduct.size(); j++) {
			AvProduct prod = (AvProduct)listProduct.get(j);
			int count = 0;
			// Hashtable enumeration order is unspecified, so the users under a product may be
			// printed in any order.
			Enumeration enumeration = tableUser.elements();
			while(enumeration.hasMoreElements()) {
				AvUser user = (AvUser)enumeration.nextElement();
				AvProduct reqProd = user.getMinRequiredProduct(listProduct);
				// Matching is by product name, and each user's cheapest product is recomputed on
				// every outer pass.
				if(reqProd == null || !(reqProd.getName().equals(prod.getName())))
					continue;
				// The header is printed only when the first matching user is found, so products
				// with no users print nothing.
				if(count == 0) {
					JVueStat.output("\nProduct: " + prod.getName());
					JVueStat.output("Users:");
				}
				JVueStat.output("  " + user.getName());
				count = count + 1;
			}
			if(count > 0)
				JVueStat.output(count + " user(s)");
			totalCount += count;
		}
		JVueStat.output("\nTotal of " + totalCount + " user(s)");
	}
	
	public void parseUsageLog(String filePath) {
		parseUsageLog(filePath, 0);
	}
	
	public void parseUsageLog(String filePath, long startPos) {
		//parse each line of the file,and call necessary functions
		try {
			FileReader fr = new FileReader(filePath);
			BufferedReader br = new BufferedReader(fr);
			// Counts the chars consumed after startPos.
			long curPos = 0;
			// The skip counts chars, and the offset counts every char read, line endings included.
			br.skip(startPos);
			//starts with the first line, then loop
			String strLine = readRawLine(br);
			while(strLine != null) {
				//keep tracking the read position
				curPos = curPos + strLine.length(); //we didnt trim the spaces or the line ending
				// The regex drops one trailing "\r\n", "\r" or "\n" before the fields are split.
				parseLogLine(strLine.replaceFirst("\r?\n?$", ""));
				strLine = readRawLine(br);
			}
			// For example, a log "a\r\nb\n" read from 0 gives lines of 3 and 2 chars and a lastPos
			// of 5, so the next run skips both lines.
			lastPos = startPos + curPos;
		}
		catch(FileNotFoundException e){
			System.out.println("Can not find file licusage.out");
		}
		catch(IOException e){
			System.out.println("IO Exception");
		}
	}
	
	/**
	 * Unlike readLine, keeps the terminator so that its length can be added to the offset; "\n",
	 * "\r\n" and a lone "\r" each end a line. Returns null only at end of stream with nothing
	 * read.
	 */
	private static String readRawLine(BufferedReader br) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while((c = br.read()) != -1) {
			sb.append((char)c);
			if(c == '\n')
				break;
			if(c == '\r') {
				// mark(1) allows one char of lookahead: if the char after '\r' is not '\n', reset
				// puts it back for the next line.
				br.mark(1);
				if(br.read() == '\n')
					sb.append('\n');
				else
					br.reset();
				break;
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
	
	/**
	 * Only the first field equal to FileClosed counts: the next field is the code list and the one
	 * after it the user name, and any later fields are ignored. A line like "x, FileClosed,
	 * Office:1|2D:3, user1" gives user1 the codes Office and 2D.
	 */
	void parseLogLine(String str) {
		StringTokenizer tokenizer = new StringTokenizer(str, delimFields);
		while(tokenizer.hasMoreTokens()) {
			if(tokenizer.nextToken().trim().equals(eventFileClosed)) {
				//we found a event file closed event
				//get fc list field
				if(tokenizer.hasMoreTokens()) {
					String strFC = tokenizer.nextToken();
					strFC = strFC.trim();
					//get user name field
					if(tokenizer.hasMoreTokens()) {
						String strUserName = tokenizer.nextToken();
						strUserName = strUserName.trim();
						//update appropriate user option info
						AvUser user = (AvUser)tableUser.get(strUserName);
						// A user is created on first sight even if the code field yields no codes.
						if(user == null) {
							user = new AvUser();
							user.setName(strUserName);
							tableUser.put(strUserName, user);
						}
						Vector listFC = parseFC(strFC);
						if(listFC.size() > 0) {
							for(int i=0; i<listFC.size(); i++)
								user.addFC((String)listFC.get(i));
						}
					}
				}
				//we have already retrieved all info we need, return now
				return;
			}
		}
	}
	
	Vector parseFC(String str) {
		StringTokenizer tokenizer = new StringTokenizer(str, delimFC);
		Vector listFC = new Vector();
		while(tokenizer.hasMoreTokens()) {
			String strToken = tokenizer.nextToken();
			if(strToken == null)
				continue;
			strToken = strToken.trim();
			if(strToken.length() <= 0)
				continue;
			// idx > 0 strips a ":..." suffix only when the colon is not first, so ":x" is kept
			// whole.
			int idx = strToken.indexOf(delimFCSub);
			if(idx > 0)
				strToken = strToken.substring(0, idx);
			listFC.addElement(strToken);
		}
		return listFC;
	}
	
	/**
	 * Blank entries are skipped, and listProduct is replaced only if at least one entry was found;
	 * otherwise it keeps its earlier value.
	 */
	public void parseProductList(String str) {
		StringTokenizer tokenizer = new StringTokenizer(str, delimProduct);
		Vector list = new Vector();
		while(tokenizer.hasMoreTokens()) {
			String strToken = tokenizer.nextToken();
			if(strToken == null)
				continue;
			strToken = strToken.trim();
			if(strToken.length() <= 0)
				continue;
			list.addElement(new AvProduct(strToken));
		}
		if(list.size() > 0)
			listProduct = list;
	}
	
	private void writeObject(ObjectOutputStream o)
	throws IOException {
		// readObject must read lastPos, the product Vector and the user Hashtable in this same
		// order.
		o.writeLong(lastPos);
		o.writeObject(listProduct);
		o.writeObject(tableUser);
	}
	
	private void readObject(ObjectInputStream o)
	throws IOException, ClassNotFoundException {
		lastPos = o.readLong();
		listProduct = (Vector)o.readObject();
		tableUser = (Hashtable)o.readObject();
	}
}
