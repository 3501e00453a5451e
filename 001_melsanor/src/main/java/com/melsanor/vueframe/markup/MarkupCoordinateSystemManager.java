package com.melsanor.vueframe.markup;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.markupbean.BytesConverter;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntityReader;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * This entity associates user defined coordinate systems with the markup bean.
  * It also handles change of coordinate system to the proper context in the markup.
  */
public class MarkupCoordinateSystemManager implements BytesConverter, MarkupEventListener,
VueMarkupListener, VueModelListener, VueFileListener {

    private VueFrame frame;

    private static final int MODE_LOCAL = 0;
    private static final int MODE_GLOBAL = 1;
    private static final int MODE_USER = 2;

    // key of the coordinate system table in the markup's user data
    private static final String USER_COORD_SYS_KEY = "UserCoordSys";

    private Markup currentMarkup = null;
    private Hashtable pageCoordSystems = new Hashtable();

    public MarkupCoordinateSystemManager(VueFrame frame)
    {
        this.frame = frame;

        if (frame.getActiveBean().is3dPage())
            pageCoordSystems = attachCoordSystems(pageCoordSystems);

        // we need to listen to markup events
        frame.getMarkupBroadcaster().addMarkupEventListener(this);

        // we need to receive markup, model and file events
        frame.getVueBroadcaster().addMarkupListener(this);
        frame.getVueBroadcaster().addModelListener(this);
        frame.getVueBroadcaster().addFileListener(this);

        MarkupBean mb = frame.getActiveBean().getMarkupBean();

        if (mb != null) mb.setFireHandler("com.melsanor.markupbean.Vertex3DSpec", new VertexCoordinateHandler(frame));
    }

    /**
      * Reconstructs a Hashtable (of coordinate systems) from bytearray
      */
    public Object fromBytes(byte[] arr)
    {
        ConvertedInputStream cis = new ConvertedInputStream(new ByteArrayInputStream(arr));

        int i, j,
            count,
            page,
            id;

        String
                name;

        try
        {
            count = cis.readInt();

            Hashtable table = new Hashtable();

            for (i=0; i<count; i++)
            {
                page = cis.readInt();
                id = cis.readInt();
                name = MarkupEntityReader.readString(cis, true);

                Messages.debugMsg("read coordinate system: " + name + " " + id + " " + page);

                int flag = cis.readInt();
                double[][] mat = new double[4][4];

                for (j=0; j<4; j++)
                {
                    for (int k=0; k<4; k++)
                    {
                        mat[j][k] = cis.readDouble();
                    }
                }

                CoordinateSystem sys = new CoordinateSystem(id, name);
                sys.setMatrixData(new HMatrix(mat));
                sys.displayTrihedron((flag & 0x0002) != 0);

                CoordinateSystemSet set = (CoordinateSystemSet)table.get(new Integer(page));

                if (set == null)
                {
                    set = new CoordinateSystemSet(page);
                    table.put(new Integer(page), set);
                }

                set.addSystem(sys);

                if ((flag & 0x0001) != 0)
                {
                    set.setType(id);
                }
            }

            return table;
        }
        catch (IOException e)
        {
            Messages.debugMsg("Error reading coordinate system table from Markup", e);
            return null;
        }

    } // fromBytes

    /**
      * Converts Hashtable of coordinate systems to byte array
      * format for storing in Markup user data.
      */
    public byte[] toBytes(Object o)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ConvertedOutputStream cos = new ConvertedOutputStream(bos, false);

        int i,
            count = 0,
            type,
            flag;

        CoordinateSystem[] sys;

        try
        {
            Hashtable t = new Hashtable();

            if ((o != null) && o instanceof Hashtable)
            {
                t = (Hashtable)o;
            }

            // First count the number of coordinate systems we have
            Enumeration en = t.elements();

            while (en.hasMoreElements())
            {
                CoordinateSystemSet set = (CoordinateSystemSet)en.nextElement();
                count += set.getSystemCount();
            }

            cos.writeInt(count);

            en = t.elements();

            while (en.hasMoreElements())
            {
                CoordinateSystemSet set = (CoordinateSystemSet)en.nextElement();
                type = set.getType();

                sys = set.getSystems();

                if (sys.length == 0) continue;

                for (i=0; i<sys.length; i++)
                {
                    cos.writeInt(set.getIndex());
                    cos.writeInt(sys[i].getID());
                    MarkupEntityReader.writeString(cos, sys[i].getName(), true);

                    // Put matrix information in flat buffer
                    HMatrix matrix = sys[i].getMatrixData(null);

                    // The flag is made up of two bits.  The bit at position 0 indicates
                    // the current coordinate system (1), bit at position 1 indicates the
                    // display trihedron flag (1).
                    flag = 0;

                    if (sys[i].isTrihedronDisplayed())
                    {
                        flag |= (1 << 1);
                    }

                    // An id that matches the set's type sets bit 0, which fromBytes uses to
                    // restore the active system.
                    if (sys[i].getID() == type)
                    {
                        flag |= (1 << 0);
                    }

                    cos.writeInt(flag);

                    for (int j=0; j<4; j++)
                    {
                        for (int k=0; k<4; k++)
                        {
                            cos.writeDouble(matrix.getElement(j, k));
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            Messages.debugMsg("Error while writing outcoordinate system user data", e);
        }

        return bos.toByteArray();
    }

    public void onMarkupEvent(VueEvent e)
    {
        // On this event the manager detaches from all broadcasters and puts back the page systems
        // captured when it was constructed.
        if (e.getEvent() == VueEvent.ONEXITMARKUPMODE)
        {
            frame.getMarkupBroadcaster().removeMarkupEventListener(this);
            frame.getVueBroadcaster().removeMarkupListener(this);
            frame.getVueBroadcaster().removeModelListener(this);
            frame.getVueBroadcaster().removeFileListener(this);

            if (frame.getActiveBean().is3dPage())
            {
                // restore original coordinate systems
                CoordinateSystemSet set = (CoordinateSystemSet)pageCoordSystems.get(new Integer(
                                                                                                    frame.getActiveBean().getPage()));

                if (set != null)
                {
                    getCoordinateSystem().set(set.getSystems(), set.getType());
                }
            }
        }
    } // onMarkupEvent

    public void onMarkupEvent(MarkupEvent e)
    {
        switch (e.getEvent())
        {
        case MarkupEvent.ONENTITYADDED:
            MarkupEntityImpl s = (MarkupEntityImpl)e.getParameter();

            // save the markup for later reference
            Markup markup = (s).getMarkupLayer().getMarkup();
            currentMarkup = markup;

            // check to see if the user data is initialized
            if (markup.getUserData(USER_COORD_SYS_KEY) == null
                    && frame.getActiveBean().is3dPage())
            {
                markup.setUserData(USER_COORD_SYS_KEY, attachCoordSystems((Hashtable)null));
            }

            break;

        case MarkupEvent.ONCREATEMARKUP:
            markup = (Markup)e.getParameter();
            currentMarkup = markup;

            MarkupBean mb = frame.getActiveBean().getMarkupBean();

            // check to see if the user data is initialized
            if (markup.getUserData(USER_COORD_SYS_KEY) == null
                    && frame.getActiveBean().is3dPage())
            {
                // With more than one markup, clear all the coordinate systems
                // and set the active one to 0
                if (mb.getMarkupsCount() > 1)
                {
                    getCoordinateSystem().clear();
                    getCoordinateSystem().setActiveSystem(0);
                }
                else
                {
                    markup.setUserData(USER_COORD_SYS_KEY, attachCoordSystems((Hashtable)null));
                }
            }

            break;

        case MarkupEvent.ONACTIVEMARKUPCHANGED:
        case MarkupEvent.ONMARKUPCHANGED:
            markup = (Markup)e.getParameter();
            // Systems are swapped only when the markup actually changes; currentMarkup is updated
            // in either case.
            if (markup != currentMarkup && frame.getActiveBean().is3dPage())
            {
                markup = (Markup)e.getParameter();
                Object o = markup.getUserData(USER_COORD_SYS_KEY);

                if (o != null && o instanceof Hashtable)
                {
                    // replace the current coordinate systems with the ones stored in the markup
                    Hashtable table = (Hashtable)o;

                    CoordinateSystemSet set = (CoordinateSystemSet)table.get(new Integer(getCurrentPage ()));

                    if (set != null)
                    {
                        getCoordinateSystem().set(set.getSystems(), set.getType());
                    }
                }
            }

            currentMarkup = markup;
            break;
        }

    } // onMarkupEvent

    public void onFileEvent(VueEvent e)
    {
        if (e.getEvent() == VueEvent.ONSETPAGE && currentMarkup != null
                && frame.getActiveBean().is3dPage())
        {
            Object o = currentMarkup.getUserData(USER_COORD_SYS_KEY);

            if (o == null || !(o instanceof Hashtable)) return;

            CoordinateSystemSet set = (CoordinateSystemSet)((Hashtable)o).get(new Integer(getCurrentPage ()));

            if (set != null)
            {
                CoordinateSystem[] systems = set.getSystems();
                getCoordinateSystem().set(systems, set.getType());
            }
        }
    }
    /**
      * get current page.
      */
    private int getCurrentPage() {
    	return frame.getActiveBean().getPage();
    }

    /**
      * Stores the current coordinate systems in the current markup again.
      */
    public void onModelEvent(VueModelEvent e)
    {
        if (e.getType() == VueModelEvent.ONCOORDINATESYSTEMCHANGED && currentMarkup != null)
        {
            Object o = currentMarkup.getUserData(USER_COORD_SYS_KEY);

            Hashtable table = null;

            if (o != null && o instanceof Hashtable)
            {
                table = (Hashtable)o;
            }

            // store the current coordinate systems again
            try
            {
                currentMarkup.setUserData(USER_COORD_SYS_KEY, attachCoordSystems(table));
            }
            catch (Exception ex)
            {
                Messages.debugMsg("Vertices not re-transformed on coordinate system change due to exception:  ", ex);
            }
        }
    }

    /**
      * Returns the coordinate system manager owned by the 3D controller.
      */
    private VueCoordinateSystem getCoordinateSystem()
    {
        return frame.getActiveBean().getController().get3DController().getCoordinateSystem();
    }

    /**
      * Adds the coordinate systems of the current page to the given table.
      * @param table if null a new table is created
      */
    private Hashtable attachCoordSystems(Hashtable table)
    {
        Hashtable retval = (table == null? new Hashtable() : table);
        CoordinateSystemSet set = buildPageCoordSystems();
        retval.put(new Integer(set.getIndex()), set);

        return retval;
    }

    /**
      * Creates a coordinate system set for the current page from the systems that
      * are on the current page.
      */
    private CoordinateSystemSet buildPageCoordSystems()
    {
        VueCoordinateSystem systemManager = frame.getActiveBean().getController().get3DController().getCoordinateSystem();

        Vector v = new Vector();

        // Create our own copy of the systems
        Enumeration en = systemManager.get();

        while (en.hasMoreElements())
        {
            CoordinateSystem orig = (CoordinateSystem)en.nextElement();
            // Copies are taken so later edits in the 3D view do not change the stored sets.
            v.addElement(new CoordinateSystem(orig));
        }

        CoordinateSystem[] systems = new CoordinateSystem[v.size()];
        v.copyInto(systems);

        // 0 is used when there is no active system.
        int type = 0;

        if (systemManager.getActiveSystem() != null)
        {
            type = systemManager.getActiveSystem().getID();
        }

        return new CoordinateSystemSet(systems, getCurrentPage (), type);
    }

} // class MarkupCoordinateSystemManager
