/*
 * Bridges a Swing JList to the CList interface: borders, cell renderers and selection listeners
 * are cast or wrapped in adapters before they reach the JList methods, and getValues reads the
 * current model into an array. The copy constructor builds a second view over another list's model
 * and takes over its four colors.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.event.CListDataListener;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.gui.swing.event.ListSelectionListenerAdapter;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.border.Border;

class SList
    extends JList
    implements CList
{
    static final long serialVersionUID = 4604283038208025632L;
    
    public SList()
    {
        super();
    }
    
    public SList(JList list)
    {
        // Shares the source list's model instead of copying its items, so changes made through
        // either list show in both; only the selection and normal colors are taken over, not the
        // renderer or the selection mode.
        super(list.getModel());
        
        setSelectionBackground(list.getSelectionBackground());
        setSelectionForeground(list.getSelectionForeground());
        setBackground(list.getBackground());
        setForeground(list.getForeground());
    }
    
    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }
    
    public void setCellRenderer(CListCellRenderer renderer)
    {
        super.setCellRenderer(new CListCellRendererAdapter(renderer));
    }
    
    public void addListSelectionListener(CListSelectionListener listener)
    {
        super.addListSelectionListener(new ListSelectionListenerAdapter(listener));
    }
    public void addListDataListener(CListDataListener listener)
    {
    	/* No corresponding function in the JList */
    }
    public Object[] getValues()
    {
        // Takes a snapshot in index order; an empty model yields a zero-length array, and later
        // model changes do not touch the returned array.
        ListModel model = this.getModel();
        int size = model.getSize();
        Object[] values = new Object[size];
        
        for( int i=0; i<size; i++ )
        {
            values[i] = model.getElementAt(i);
        }
        
        return values;
    }

    
    public void setListData(Vector vector)
    {
        super.setListData(vector);
    }
}
