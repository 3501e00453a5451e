package com.melsanor.vueframe.markup;

import com.melsanor.core.LayerSet;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.BytesConverter;
import com.melsanor.markupbean.MarkupEntityReader;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps custom layer sets per page in markup user data, restoring them when a markup becomes
 * active and capturing them again after view changes.
 */
public class LayerSetManager implements BytesConverter,
                                 MarkupEventListener, 
                                 VueFileListener,
                                 VueMarkupListener, 
                                 VueViewListener
{
	private VueFrame frame;
	private Markup markup;

	// A hash table that maps page no. to layer set list for that page.
	private Hashtable pageLayerSets = new Hashtable();

    // Internal name of the layer set holding the current layer state.
    // The real layer set name will be used for reporting in the GUI.
	private static final String CURRENT_LAYERSET_KEY = "_CURRENT_LAYERSET_";
    // base userData name to use for layerset persistence
    private static final String USER_LAYERSET_KEY =  "UserLayerset";


	/************************************************************************
	 * Constructs an instance of this class for the given VueFrame.
	 ************************************************************************/
	public LayerSetManager(VueFrame frame) {
		this.frame = frame;
        // Only ECAD pages have layer sets; on other pages the table starts empty.
        if (frame.getActiveBean().isEcadPage()) {
            // get existing layers sets if available
            pageLayerSets = captureLayerSets(pageLayerSets);
        }

		this.frame.getMarkupBroadcaster().addMarkupEventListener(this);
		this.frame.getVueBroadcaster().addFileListener(this);
		this.frame.getVueBroadcaster().addMarkupListener(this);
		this.frame.getVueBroadcaster().addViewListener(this);
	}
    
	/************************************************************************
	 * Converts bytes read from markup user data to a table mapping page
	 * numbers to layer set lists.
	 ************************************************************************/
	public Object fromBytes(byte[] data) {
		ConvertedInputStream dis = 
			new ConvertedInputStream(new ByteArrayInputStream(data));
		Hashtable result = new Hashtable();
		try {
			// read in data from byte array
			int totalLayersets = dis.readInt();
			for (int i = 0; i < totalLayersets; ++i) {
				int page = dis.readInt();
				String current = MarkupEntityReader.readString(dis, true);
				LayerSetList list = new LayerSetList(current);
				result.put(new Integer(page), list);
			}
			int totalSets = dis.readInt();
			for(int i = 0; i < totalSets; ++i) {
				// gather data about layer set coordinate systems
				int page = dis.readInt();
				String name = MarkupEntityReader.readString(dis, true);
				// Each set's page must already be listed in the first section; if it is not, list
				// is null and the next line throws.
				LayerSetList list = (LayerSetList) result.get(new Integer(page));
                String current = list.getName();

                // The layer count is a short, matching writeShort in toBytes.
                PAN_LAYER[] layers = new PAN_LAYER[dis.readShort()];
				for (int l = 0; l < layers.length; ++l) {
					// Fields are read in the order toBytes writes them: id, name, color, state,
					// thawed state, read-only, printable. Changing either side alone breaks stored
					// markups.
					layers[l] = new PAN_LAYER(dis.readInt(),
											  MarkupEntityReader.readString
													(dis, true),
											  dis.readInt(),
											  (dis.readBoolean()) ? 1 : 0,
											  (dis.readBoolean()) ? 1 : 0,
											  dis.readBoolean(),
											  dis.readBoolean());
				}
                
                Messages.debugMsg("read in " + name + " active is " +
                    current + " for page " + page);
                list.addElement(new LayerSet(name, layers));
			}
		} catch (IOException e) {
			// On a read failure the pages and sets read so far are still returned.
			Messages.debugMsg("Error reading coordinate system table " +
							  "from Markup", e);
		}
		return result;
	}

	/************************************************************************
	 * Converts a table of page layer set lists to a byte array to be
	 * stored as markup user data.
	 ************************************************************************/
	public byte[] toBytes(Object o) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ConvertedOutputStream dos = new ConvertedOutputStream(baos, false);
		LayerSetList list = null;
        Hashtable table = null;
		// The instanceof check already rules out null.
		if((o != null) && (o instanceof Hashtable) ) {
            table = (Hashtable) o;
            // Only override the passed in userdata if there is no markup
            // reference or the data being saved belongs to that markup.
            if (markup == null || 
                (markup != null && markup.getUserData(USER_LAYERSET_KEY) == o)) {
                table = captureLayerSets(table);
            }
			try {
				int total = 0;
                // write total no. of pages having layersets, followed by 
                // the page-no/current-name pair of each page
                dos.writeInt(table.size());
                for (Enumeration e = table.keys(); e.hasMoreElements();) {
                    Integer pageNum = (Integer) e.nextElement();
                    list = (LayerSetList) table.get(pageNum);
                    dos.writeInt(pageNum.intValue());
                    MarkupEntityReader.writeString(dos, list.getName(), true);
                    total += list.size();
                }
				dos.writeInt(total);

                // write the layers of each layerset found
                for (Enumeration e  = table.keys(); e.hasMoreElements();) {
					Integer pageNum = (Integer) e.nextElement();
					list = (LayerSetList) table.get(pageNum);
                    for (int i = 0; i < list.size(); ++i) {
                        LayerSet ls = (LayerSet) list.elementAt(i);
                        dos.writeInt(pageNum.intValue());
                        MarkupEntityReader.writeString(dos, ls.getName(), true);
                        PAN_LAYER[] layers = ls.getLayers();
                                    
                        // Written as a short, so more than 32767 layers in one set would not read
                        // back correctly.
                        dos.writeShort(layers.length);
                        for(int l = 0; l < layers.length; ++l) {
                            dos.writeInt((int)layers[l].getID());
                            MarkupEntityReader.writeString(
                                dos, layers[l].getName(), true);
                            // color stored as int  in PAN_LAYER
                            dos.writeInt((int)layers[l].getColor());
                            dos.writeBoolean(layers[l].getState() != 0);
                            dos.writeBoolean(layers[l].getThawedState());
                            dos.writeBoolean(layers[l].isReadOnly());
                            dos.writeBoolean(layers[l].isPrintable());
                        }
                    }
				}
			} catch (IOException e) {
				Messages.debugMsg("Error while writing out coordinate " +
								  "system user data", e);
			}
			return baos.toByteArray();
		}
		else
			return null;
	}
    
	public void onMarkupEvent(VueEvent event) {
		// Event 12001 applies the active page's sets once, then this manager detaches from all
		// four broadcasters and handles nothing further.
		if (event.getEvent() == VueEvent.ONEXITMARKUPMODE) {
			// pick up list for active page
			LayerSetList list = 
				(LayerSetList) pageLayerSets.
					get(new Integer(frame.getActiveBean().getPage()));
            if (list != null) {
                // remove all custom layersets from page before applying
                clearCustomLayerSets();
                applyPageLayerSets(list);
            }
            // unhook listeners
            frame.getMarkupBroadcaster().removeMarkupEventListener(this);
            frame.getVueBroadcaster().removeMarkupListener(this);
            frame.getVueBroadcaster().removeFileListener(this);
            frame.getVueBroadcaster().removeViewListener(this);
		}
	}

    /************************************************************************
     * Listens for markup events. Stores the captured layer sets as user data
     * of a new markup and applies the page layer sets stored in the user
     * data of a markup becoming active.
 	 ************************************************************************/
	public void onMarkupEvent(MarkupEvent event) {
		VueBean bean = frame.getActiveBean();
		Vue2DController controller = 
			bean.getController().get2DController();

        switch(event.getEvent()) {
		// Event 8: a new markup takes a snapshot of the current sets, so they are kept with it.
		case MarkupEvent.ONCREATEMARKUP:
			Markup mk = (Markup) event.getParameter();
            markup = mk;
			if (bean.isEcadPage()) {
				// Set userData on markup so the layer set lists are kept with it
				mk.setUserData(USER_LAYERSET_KEY, 
							   captureLayerSets((Hashtable) null));
			}
			break;
		case MarkupEvent.ONACTIVEMARKUPCHANGED:
        case MarkupEvent.ONMARKUPCHANGED:
			mk = (Markup) event.getParameter();
            if (bean.isEcadPage()) {
                if (markup != null) {
                    // Do nothing if new markup is same as active one.
                    if (mk == markup)
                        break;
                    // Remove layersets from previous markup first before
                    // applying the new ones.
                    clearCustomLayerSets();
                }
                if (mk != null) {
                    Object userData = mk.getUserData(USER_LAYERSET_KEY);
                    if (userData == null || !(userData instanceof Hashtable)) {
                        // Returns instead of breaking, so markup is not updated and still points
                        // to the previous one.
                        return;
                    }
                    Hashtable ht = (Hashtable) userData;
                    // A page with no entry gets null, which restores the default layer set.
                    applyPageLayerSets((LayerSetList)
                        ht.get(new Integer(bean.getPage())));
                }
            }
        // Reached for events 10 and 12 on every page type, even when the page is not ECAD.
        markup = mk;
		break;
		default:
			break;
        }
	}

  	/**
  	 * True only when every layer name in the set is present among the controller's LAYER entities;
  	 * a set with a null layer array counts as unavailable.
  	 */
  	private boolean isLayerSetAvailable(LayerSet ls) {
		PAN_LAYER[] layers = ls.getLayers();
		if (layers == null) {
			return false;
		}
		
		Vue2DController controller = 
			frame.getActiveBean().getController().get2DController();
		for (int i = 0; i < layers.length; ++i) {
			String name = layers[i].getName();
			boolean found = false;
			
			for (Enumeration e = controller.getEntities("LAYER"); 
				 !found && e.hasMoreElements(); ) {
				String ln = ((Vue2DEntity) e.nextElement()).getName();
				if (name.equals(ln)) {
					found = true;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}
  
	/************************************************************************
	 * Adds all layer sets of the list as custom layer sets and applies the
	 * list's current one. Restores the default layer set if there is no list.
 	 ************************************************************************/
	private void applyPageLayerSets(LayerSetList list) {
		if (list == null) {
            // do nothing but restore default layer set
            restoreDefaultLayerSet();
            return;
        }
        
		Vue2DController controller = 
			frame.getActiveBean().getController().get2DController();

        String currentName = list.getName();
        // Copies each set, so the controller never holds the objects that the stored list keeps.
        LayerSetList localCopy = new LayerSetList(currentName);
		for (int i = 0; i < list.size(); ++i) {
            localCopy.addElement(new LayerSet((LayerSet) list.elementAt(i)));
        }
        
        boolean layerSetApplied = false;
		for (int i = 0; i < localCopy.size(); ++i) {
			LayerSet ls = (LayerSet) localCopy.elementAt(i);
            // "User Defined" is not added as a custom set, but it can still be applied as the
            // current set.
            if (!ls.getName().equals("User Defined"))
			    controller.addCustomLayerSet(ls.getName(), ls.getLayers());
            // apply the current layer set if its layers are available
            if (ls.getName().equals(currentName) && isLayerSetAvailable(ls)) {
				controller.applyLayerSet(ls);
                layerSetApplied = true;
			}
		}
        // Make sure an appropriate layer set gets provided if one we know
        // about isn't applied.
        if (!layerSetApplied) {
            // Falls back to the built-in set with that name; this may be null when none exists.
            controller.applyLayerSet(findLayerSet(currentName));
        }
        controller.setCurrentLayerSet(currentName);
		Messages.debugMsg("Applied layer set " + currentName);
	}

	/************************************************************************
	 * Recaptures the layer sets into the current markup's user data on
	 * view event 3023 for pages that are not 3D.
 	 ************************************************************************/
	public void onViewEvent(VueEvent event) {
		VueBean bean = frame.getActiveBean();
		// Event 3023 snapshots the current sets into the tracked markup, keeping that markup's
		// entries for other pages.
		if (event.getEvent() == VueEvent.ONLAYERSCHANGED && !bean.is3dPage()) {
			Vue2DController controller = 
                bean.getController().get2DController();
            String layersetname = controller.getCurrentLayerSet();
			if (markup != null) {
				Hashtable ht = (Hashtable) 
					markup.getUserData(USER_LAYERSET_KEY);
				markup.setUserData(USER_LAYERSET_KEY, captureLayerSets(ht));
			}
		}
	}

    /************************************************************************
     * On file event 17 from a bean that has a parent, applies the current
     * markup's layer sets for the active page.
     ************************************************************************/
    public void onFileEvent(VueEvent event) {
        VueBean bean = frame.getActiveBean();
        if (event.getEvent() == VueEvent.ONSETPAGE) {
            // Only file events whose source bean has a parent are acted on.
            if (((VueBean) event.getSource()).getParent() != null) {
                int page = bean.getPage();
                if (markup != null) {
								Object obj = 
									markup.getUserData(USER_LAYERSET_KEY);
								if (obj != null && obj instanceof Hashtable) {
									Hashtable ht = (Hashtable) obj;
									LayerSetList list = 
										(LayerSetList) 
										ht.get(new Integer(page));
									if (list != null) {
										applyPageLayerSets(list);
									}
								}
                }
            }
        }
    }

	/************************************************************************
	 * Clear all current custom layersets.
 	 ************************************************************************/
	private void clearCustomLayerSets() {
		Vue2DController controller = 
			frame.getActiveBean().getController().get2DController();
		EntityCollector ec = new EntityCollector();
		ec.addType("LAYERSET");
		
		// Names are gathered first and removed afterwards, so the collection is not changed while
		// it is being walked.
		controller.getCustomEntities().enumEntities(ec);
		Vector entities = ec.getEntities();
		for (int i = 0; i < entities.size(); ++i) {
			controller.removeCustomLayerSet
				(((Vue2DEntity) entities.elementAt(i)).getName());
		}
	}

    /**
     * The argument hides the field; null gives a new table, and when there is no list the table is
     * returned unchanged.
     */
    private Hashtable captureLayerSets(Hashtable pageLayerSets) {
        // capture the layer sets for the current page so they
        // will get stored in markup userdata when done.
	    VueBean bean = frame.getActiveBean();
        if (!bean.isEcadPage()) {
            return pageLayerSets;
        }
        LayerSetList list = buildCurrentLayerSets();
             
        // if no table created yet, offer a new one
        if (pageLayerSets == null) {
            pageLayerSets = new Hashtable();
        }
        
        // add layer set list to hash table for active page
        if (list != null) {
            pageLayerSets.put(new Integer(bean.getPage()), list);
        }
        return pageLayerSets;
    }

    private LayerSetList buildCurrentLayerSets() {
	    VueBean bean = frame.getActiveBean();
        if (!bean.isEcadPage()) {
            return null;
        }

       	Vue2DController controller = 
            bean.getController().get2DController();
        EntityCollector ec = new EntityCollector();
        ec.addType("LAYERSET");
        controller.getCustomEntities().enumEntities(ec);
        Vector v = ec.getEntities();
        PAN_LAYER[] layers;
        Vector layerSetNames = new Vector();
        String defaultLayerset = controller.getCurrentLayerSet();
        // With no current layer set there is nothing to capture, and the caller keeps the page's
        // previous entry.
        if (defaultLayerset == null) {
            return null;
        }
        LayerSetList list = new LayerSetList(defaultLayerset);
        for (int i = 0; i < v.size(); ++i) {
            String vName = ((Vue2DEntity) v.elementAt(i)).getName();
            layers = null;
            LayerSet current;
            // the internal layerset (_CURRENT_LAYERSET_) takes the name from getCurrentLayerSet.
            String currentLayerSetName;
            // The internal entry stores the live layer state under the current set's name.
            if (vName.equals(CURRENT_LAYERSET_KEY)) {
                currentLayerSetName = defaultLayerset;
                layers = bean.getLayersState();
            } else {
                current = controller.getCustomLayerSet(vName);
                currentLayerSetName = vName;
                layers = current.getLayers();
            }
            // Only add layerset if 1) also not already there and
            // 2) it is not the default
            if (!layerSetNames.contains(currentLayerSetName) && 
                !(currentLayerSetName.indexOf("(Default)") >= 0)) {
                layerSetNames.addElement(currentLayerSetName);
                list.addElement(new LayerSet(currentLayerSetName, layers));
            }
        }
        return list;
    }

   	private void restoreDefaultLayerSet() {
        if (getDefaultLayerSet() != null) {
    		frame.getActiveBean().setLayersState(getDefaultLayerSet().getLayers());
        }
	}
    
    private LayerSet getDefaultLayerSet() {
		return findLayerSet("(Default)");
    }

    private LayerSet findLayerSet(String defaultName) {
       	Vue2DController controller = 
            frame.getActiveBean().getController().get2DController();
        EntityCollector ec = new EntityCollector();
        ec.addType("LAYERSET");
        // Searches all of the controller's entities, not only the custom ones.
        controller.enumEntities(ec);

        Vector entities = ec.getEntities();
        if (entities != null) {
            for (int i = 0; i < entities.size(); ++i) {
                Vue2DEntity ent = (Vue2DEntity) entities.elementAt(i);
                String name = ent.getName();
                if (name.equals(defaultName)) {
                    return controller.getLayerSet(name);
                }
            }
        }
        return null;
    }  
}
