package com.melsanor.vueframe.markup;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.BytesConverter;
import com.melsanor.markupbean.MarkupEntityReader;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  Serialize UserView objects as Markup UserData
 *  Note that nothing is serialized unless 
 *  there are userviews defined by the user.
 */
public class UserViewSerializer implements BytesConverter{
    
	public Object fromBytes(byte[] data) {
		ConvertedInputStream dis = new ConvertedInputStream(new ByteArrayInputStream(data));
		try {
			int total = dis.readInt();
			// A count of zero reads as no views, and toBytes never writes one.
			if(total == 0)
				return null;
			
			Hashtable table = new Hashtable();
			for(int i = 0; i < total; ++i) {
				int page = dis.readInt();
				String name = MarkupEntityReader.readString(dis, true);
				int viewID = dis.readInt();
				// Keyed by name, so a duplicate name in the data keeps only the last view read.
				table.put(name, new UserViewEntry(name, page, viewID));
				Messages.debugMsg("Read in User View " + name + " id: " + viewID);
			}
			return table;
		} catch (IOException e) {
			Messages.debugMsg("Error while reading in user defined views", e);
		}
		// On a read error, views already read are discarded and null is returned.
		return null;
	}

	public byte[] toBytes(Object o) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ConvertedOutputStream dos = new ConvertedOutputStream(baos, false);
		if(o == null || !(o instanceof Hashtable))
		{
			return null;
		}
		Hashtable views = (Hashtable)o;
		int total = views.size();
		// An empty table serializes to null, so nothing is stored when there are no user views.
		if(total == 0)
			return null;
		
		try {					
			dos.writeInt(total);
			// Writes the page, name and state ID for each view, the order fromBytes reads them back in;
			// every value must be a UserView.
			for(Enumeration e = views.elements(); e.hasMoreElements();) {
				UserViewEntry uv = (UserViewEntry)e.nextElement();
				dos.writeInt(uv.getPage());
				MarkupEntityReader.writeString(dos, uv.getName(), true);
				dos.writeInt(uv.getStateId());
			}
			return baos.toByteArray();
		} catch (IOException e) {
			Messages.debugMsg("Error while writing out user defined views", e);
			return null;
		}
	}
}
