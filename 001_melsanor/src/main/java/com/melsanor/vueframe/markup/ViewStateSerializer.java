package com.melsanor.vueframe.markup;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.ViewState;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.markupbean.BytesConverter;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class is responsible for the view state concept:
 *   - reading it from markup at markup load
 *   - updating it appropriately for markup entity adding and/or removing
 *   - writing it into markup at markup save
 *
 */
public class ViewStateSerializer implements BytesConverter, MarkupEventListener, VueMarkupListener, VueModelListener, VueFileListener {

    private final VueFrame frame;
    /**
     * Markup treated as current, set by events 8, 10 and 12. While it is null, page and model
     * events do nothing.
     */
    private Markup markup = null;
    
    /**
     * Same key at two levels. On the markup it holds a ViewStateTable, converted to and from bytes
     * here. On each entity it holds an int id written with ConvertedOutputStream.
     */
    private static final String VIEW_STATE_KEY = "ViewState";
    
    public ViewStateSerializer(VueFrame frame) {
    	super();
        // All four listeners registered below are removed under event 12001.
        this.frame = frame;
        // add markup listener; will notify us when entity added/removed to selection
        frame.getMarkupBroadcaster().addMarkupEventListener(this);
        // add vuebean listener; will notify us when there's a new bean introduced or discarded
        frame.getVueBroadcaster().addMarkupListener(this);
        //add vue listener to file event; will notify us when page, etch changed
        frame.getVueBroadcaster().addFileListener(this);
        // add another vue listener to model event; will notify us when markup added to model
        frame.getVueBroadcaster().addModelListener(this);
    }
    
    private Vue3DController get3DController() {
        return frame.getActiveBean().getController().get3DController();
    }


    
    /**
	 * gets called when a ViewStateTable of a markup is being saved
	 * 
	 * here it should:
	 *  - populate current state (it corresponds to last state in markup creation process -
	 *     to a state when markup save is initiated)
	 *  - attach information about every import model on active page
	 */
    public byte[] toBytes(Object obj) {
        // Only the tracked markup's table is refreshed with the live page state and imported
        // models before saving. Other tables are saved unchanged.
        if (obj != null && obj instanceof ViewStateTable) {
        	ViewStateTable viewState = (ViewStateTable)obj;
        	VueBean bean = frame.getActiveBean();
        	if (viewState == markup.getUserData(VIEW_STATE_KEY)) {
            	viewState.putState(bean.getPageViewState(bean.getPage()));
            	viewState.setPage(bean.getPage());
            	attachImportedModels(viewState);
        	}
        	return viewState.save();
        }
        return null;
    }
    
    /**
     * records the imported files of the current page in the given table,
     * using their persistent ids.
     * @param viewStates the target table
     */
    private void attachImportedModels(ViewStateTable viewStates) {
        //attach information about the every import model on current page
    	VueBean bean = frame.getActiveBean();
    	if (!bean.is3dPage())
    		return;
        // Models come from the IMPORTED_MODELS attribute of the root 3D entity. Without it the
        // page's earlier list is kept.
        Vector v = (Vector)get3DController().getVueEntity().getEntityAttributes().getUserAttribute("IMPORTED_MODELS");
        if (v == null)
            return;
        int pageNumber = bean.getPage();
        // The page's list is cleared and rebuilt. Each file is copied and its native id replaced
        // by its persistent id, which requires the id maps to be current.
        viewStates.removeImportedFiles(pageNumber);
        for (int i=0; i<v.size(); i++) {
        	PAN_CtlImportFile f = new PAN_CtlImportFile((PAN_CtlImportFile)v.elementAt(i));
        	f.setID(viewStates.lookupPersistentId(pageNumber, f.getID()));
        	viewStates.addImportedFile(pageNumber, f);
        }
    }
    
    /**
     * recreates ViewStateTable based on specified bytes
     * @param b the raw markup user data (view state data)
     * @return a new view state hash table with data
     */
    public Object fromBytes(byte[] b) {
        ViewStateTable viewStates = new ViewStateTable(b);
        // here make sure we rebuild the file index map here (so we don't need to
        // rebuild from scratch when switching between paged markups)
        updateNativeIdMaps(frame.getActiveBean().getPage(), viewStates);
        return viewStates;
    }
    

    
    /**
	 * imports any model possible to import from current markup in 3D view
	 * 
	 * @param viewStates the view state table
	 * @param pageNumber the markup's current page
	 */
    private void importModelsForPage(ViewStateTable viewStates, int pageNumber) {
    	if (!frame.getActiveBean().is3dPage())
    		return;
        // A stored file counts as present when a scene model has the same original URL and the
        // controller still finds that model's entity by id.
        Vector existingModelsV = (Vector)get3DController().getVueEntity().getEntityAttributes().getUserAttribute("IMPORTED_MODELS");

        PAN_CtlImportFile files[] = viewStates.getImportedFiles(pageNumber);
        if (files != null && files.length > 0) {
            for (int i=0; i<files.length; i++) {
                VueEntity ent = null;
                DocID docId = files[i].getDocID();
                String itemUrl = docId.getOriginalUrl();
                int itemId = files[i].getID();
                int parentId = files[i].getParentID();
            
                boolean isImported = false;
                Messages.debugMsg("Going to import " + itemUrl + " with original id " + itemId);
                if (existingModelsV != null) {
                    for (int j=0; j<existingModelsV.size(); j++) {
                        PAN_CtlImportFile existingFile = (PAN_CtlImportFile)existingModelsV.elementAt(j);
                        if (itemUrl.equals(existingFile.getDocID().getOriginalUrl())) {
                            ent = get3DController().findEntity(existingFile.getID());
                            if (ent != null) {
                                isImported = true;
                                Messages.debugMsg("Already imported with id " + ent.getID());
                                break;
                            }
                        }
                    }
                }
                
                if (! isImported) {
                    PAN_CtlImportFile newFile = new PAN_CtlImportFile(docId);
                    newFile.setParentID(parentId);
                    // A failed import is only logged. ent stays null and the remap below is
                    // skipped for that file.
                    try {
                        ent = get3DController().import3DFile(newFile);
                    } catch (UnsupportedFormatException e) {
                        Messages.debugMsg("Failed to import 3D file");
                    }
                    if (ent != null) {
                        Messages.debugMsg("Imported " + itemUrl + " with id " + ent.getID());
                    } else {
                        Messages.debugMsg("Error importing " + itemUrl);
                    }
                    // refresh the id maps after the import
                    updateNativeIdMaps(pageNumber, viewStates);
                }
                if (ent != null) {
                    // let's undo the file renumbering done in JVue by default:
                    remapEntityIds(pageNumber, viewStates, ent, itemId); 
                }
            }
        }        
    }
    
     private void remapEntityIds(int pageNumber, ViewStateTable viewStates, VueEntity ent, int originalId) {
        // Nothing to shift when the root's persistent id is unknown (< 0) or unchanged.
        int newId = viewStates.lookupPersistentId(pageNumber, ent.getID());
        if (newId < 0 || newId == originalId)
            return;
        
        int delta = newId - originalId;
        // Stored 10, now 14, subtree max 20: delta 4, and modifiers for ids 10..16 shift by 4.
        viewStates.reindexModifiers(pageNumber, newId-delta, computeMaxEntityId(viewStates, pageNumber, ent, newId) - delta, delta);
    }
    
    /**
     * Highest persistent id in the subtree, never lower than the starting maxId.
     */
    private int computeMaxEntityId(ViewStateTable viewStates, int pageNumber, VueEntity ent, int maxId) {
        VueEntity subs[] = ent.getChildren();
        if (subs != null) {
            for (int i=0; i<subs.length; i++)
                maxId = computeMaxEntityId(viewStates, pageNumber, subs[i], maxId);
        }
        int newId = viewStates.lookupPersistentId(pageNumber, ent.getID());
        if (newId > maxId) {
            maxId = newId;
        }
        return maxId;
    }
    

	/**
	 * removes all listeners when the frame is closing
	 */
	public void onMarkupEvent(VueEvent evt) {
    	int id = evt.getEvent();
    	switch (id) {
    	case 12001:
    		frame.getMarkupBroadcaster().removeMarkupEventListener(this);
    	       frame.getVueBroadcaster().removeMarkupListener(this);
    	       frame.getVueBroadcaster().removeFileListener(this);
    	       frame.getVueBroadcaster().removeModelListener(this);
    		break;
    	}
    }
	
	/**
	 * performs the view acts related to page/etch change; reloading view state
	 * if needed, importing and attaching 3d models that should be on new page.
	 */
	public void onFileEvent(VueEvent evt) {
		int id = evt.getEvent();
		switch (id) {
		// Event 17 is handled only for the active bean. The order matters: save the page being
		// left, refresh maps, import and record models, reset 3D entities, apply the new page's
		// state, and record the page last.
		case 17:
			VueBean bean = frame.getActiveBean();
			if (bean != evt.getSource())
				return;
			// first be sure to save the current view state to the markup
			int currentPage = bean.getPage();
			if (markup == null)
				return;
			ViewStateTable viewStates = (ViewStateTable)markup.getUserData(VIEW_STATE_KEY);
			if (viewStates == null)
				return;
			int previousPage = viewStates.getCurrentPage();
            if (previousPage != currentPage) {
				// The page being left is known only from the table, so its state is read from the
				// bean before the new page's state replaces the view.
				viewStates.putState(bean.getPageViewState(previousPage));
			}
            if (bean.is3dPage()) {
            	updateNativeIdMaps(currentPage, viewStates);
				importModelsForPage(viewStates, currentPage);
            	attachImportedModels(viewStates);
            }
			ViewState state = viewStates.getStateForPage(currentPage);
			if (bean.is3dPage())
				bean.getController().get3DController().resetAllEntities();
			bean.getController().setViewState(state);
			bean.setPageViewState(bean.getPage(), state);
			// Recorded last, so the next switch knows which page to save.
			viewStates.setPage(currentPage);
			break;
		}
	}
	
	/**
	 * attaches any newly added imported model to the current viewstate table
	 */
	public void onModelEvent(VueModelEvent event) {
		// The id maps are refreshed before the models are recorded.
		if (event.getType() == VueModelEvent.ONENTITYATTRIBUTE &&
		 event.getArgument() == VueEntityAttributes.ATTRIB_IMPORTED_MODELS &&
		 markup != null) {
			ViewStateTable viewStates = (ViewStateTable)markup.getUserData(VIEW_STATE_KEY);
			VueBean bean = frame.getActiveBean();
			updateNativeIdMaps(bean.getPage(), viewStates);
			attachImportedModels(viewStates);
		}
	}
	
	/**
	 * invoked when an entity gets added/removed to selection.
	 * 
	 * We handle here the addition/removal of view state modifier to/from
	 * selection( might be related to measure and/or group nodes ).
	 */
	public void onMarkupEvent(MarkupEvent event) {
        // Event 3 stores a view state per added entity and event 5 releases it. Events 10 and 12
        // switch markup, 8 creates the table and 23 converts per-entity states.
        switch (event.getEvent()) {
        case MarkupEvent.ONENTITYADDED:
        	storeViewState((MarkupEntityImpl)event.getParameter());
        	break;
        case 5:
        	releaseViewState((MarkupEntityImpl)event.getParameter());
        	break;

        case MarkupEvent.ONACTIVEMARKUPCHANGED:
        case MarkupEvent.ONMARKUPCHANGED:
        	Markup targetMarkup = (Markup)event.getParameter();
        	// Switching only on a real change keeps repeated events from reloading the same
        	// markup's state.
        	if (markup != targetMarkup) {
	        	switchMarkup(markup, targetMarkup);
	        	markup = targetMarkup;
        	}
        	break;
        case MarkupEvent.ONCREATEMARKUP:
        	targetMarkup = (Markup)event.getParameter();
        	markup = targetMarkup;
        	ViewStateTable viewStates = (ViewStateTable)targetMarkup.getUserData(VIEW_STATE_KEY);
        	VueBean bean = frame.getActiveBean();
        	// A new table is seeded with every page 1..pagesNumber that has a state. An existing
        	// table is kept as loaded.
        	if (viewStates == null) {
	        	viewStates = new ViewStateTable();
	        	targetMarkup.setUserData(VIEW_STATE_KEY, viewStates);
	        	viewStates.setPage(bean.getPage());
	        	int pagesNumber = bean.getPagesNumber();
	        	for (int i=1; i<=pagesNumber; i++) {
	        		ViewState v = bean.getPageViewState(i);
	        		if (v != null) {
		        		viewStates.putState(v);
	        		}
	        	}
	        	updateNativeIdMaps(bean.getPage(), viewStates);
        	}
        	break;
        case MarkupEvent.ONMARKUPLOADED:
        	convertMarkupViewStates((Markup)event.getParameter());
        	break;
        }
	}
	
	
	private void switchMarkup(Markup oldMarkup, Markup newMarkup) {
		VueBean bean = frame.getActiveBean();
		int currentPage = bean.getPage();
		
		// The old table receives every open page's state plus the current page before the switch.
		if (oldMarkup != null) {
			ViewStateTable viewStates = (ViewStateTable)oldMarkup.getUserData(VIEW_STATE_KEY);
			if (viewStates != null) {
				// lazy and paranoic way: let's update all pages currently opened by current bean
				int pagesNumber = bean.getPagesNumber();
				for (int i=1; i<=pagesNumber; i++) {
					ViewState v = bean.getPageViewState(i);
					if (v != null) {
						viewStates.putState(v);
					}
				}
				viewStates.setPage(currentPage);
			}
		}
		
		if (newMarkup != null) {
			ViewStateTable viewStates = (ViewStateTable)newMarkup.getUserData(VIEW_STATE_KEY);
			if (viewStates != null) {
				int page = viewStates.getCurrentPage();
				if (page <= 0) {
					// this is a possible case; in 3d spaces for example
					viewStates.setPage(currentPage);
				} else if (currentPage != page) {
					// stored page differs from current page, so once we have updated
					// the viewstate we should switch page as well; we protect against
					// the case when we have loaded a new 3D markup, when page will be 0
					// thus we won't switch to illegal page
					bean.setPage(page);
					// Later imports and the state lookup follow the stored page.
					currentPage = page;
				}
				if (bean.is3dPage()) {
					updateNativeIdMaps(currentPage, viewStates);
					importModelsForPage(viewStates, currentPage);
					attachImportedModels(viewStates);
				}
				ViewState state = viewStates.getStateForPage(currentPage);
				// With no stored state the view and 3D entities are left unchanged.
				if (state != null) {
					if (bean.is3dPage())
						bean.getController().get3DController().resetAllEntities();
					bean.getController().setViewState(state);
				}
			}
		}
	}

	/**
	 * invoked when an entity gets added to selection.
	 * 
	 * We handle here addition of view state modifiers to selection( might be
	 * related to measure and/or group nodes ).
	 */
	private void storeViewState(MarkupEntityImpl ent) {
		Markup markup = ent.getMarkup();
		ViewStateTable viewStates = (ViewStateTable)markup.getUserData(VIEW_STATE_KEY);
		if (viewStates == null) {
			viewStates = new ViewStateTable();
			markup.setUserData(VIEW_STATE_KEY, viewStates);
		}
		int previousViewStateId = readViewStateId(ent);
		// The entity's previous id (-1 if none) goes to the table, and whatever id it returns is
		// written back.
		int viewStateId = viewStates.setState(previousViewStateId, frame.getActiveBean().getController().getViewState());
		writeViewStateId(ent, viewStateId);
	}
	
	/**
	 * Counterpart to storeViewState(): releases the view state stored for the entity.
	 * @param ent the entity being removed
	 */
	private void releaseViewState(MarkupEntityImpl ent) {
		
	       Markup markup = ent.getMarkup();
	        ViewStateTable viewStates = (ViewStateTable)markup.getUserData(VIEW_STATE_KEY);
	        if (viewStates == null) {
	        	viewStates = new ViewStateTable();
	        	markup.setUserData(VIEW_STATE_KEY, viewStates);
	        }

	        int viewStateId = readViewStateId(ent);
	        // Entities without an id pass -1.
	        viewStates.release(viewStateId);
	}
	
	/**
	 * This will take the ViewStates stored per entity and turn them to a
	 * ViewStateTable instance attached to markup, plus save corresponding
	 * id as entity user data.
	 * @param markup the markup to convert
	 */
	private void convertMarkupViewStates(Markup markup) {
		if (markup == null)
			return;
		frame.getActiveBean().getMarkupBean();
		ViewStateTable viewStates = (ViewStateTable)markup.getUserData(VIEW_STATE_KEY);
		if (viewStates == null) {
			viewStates = new ViewStateTable();
			markup.setUserData(VIEW_STATE_KEY, viewStates);
		}

        MarkupLayer layers[] = markup.getLayers();
        for (int j = 0; j < layers.length; j++) {
            MarkupEntity entities[] = layers[j].getEntities();
            for (int i = 0; i < entities.length; i++) {
                MarkupEntityImpl entity = (MarkupEntityImpl)entities[i];
                ViewState vvs = entity.getViewState();
                if (vvs != null) {
                    
                	// The state then lives only in the markup table. The entity keeps an id from
                	// addState, assigned in layer and entity order.
                	entity.setViewState(null);
                	int id = viewStates.addState(vvs);
                	writeViewStateId(entity, id);
                }	
            }
        }
	}
	
	/**
	 * retrieves the stored view state modifier id for given entity
	 * @param entity the entity to read from
	 * @return the stored id, or -1 if none
	 */
	private int readViewStateId(MarkupEntityImpl entity) {
		byte b[] = entity.getUserData(VIEW_STATE_KEY);
		// -1 when the entity has no data or the read fails.
		int id = -1;
		if (b != null) {
			ConvertedInputStream istream = new ConvertedInputStream(new ByteArrayInputStream(b));
			try {
				id = istream.readInt();
			} catch (IOException e) {
				Messages.debugMsg("Error reading view state attribute", e);
			}
		}
    	return id;
	}
	
	/**
	 * sets the view state modifier id for given entity
	 * @param entity the entity to write to
	 * @param id the view state id
	 */
	private void writeViewStateId(MarkupEntityImpl entity, int id) {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		ConvertedOutputStream cstream = new ConvertedOutputStream(ostream, false);
		try {
			cstream.writeInt(id);
		} catch (IOException e) {
			Messages.debugMsg("Error writing view state id", e);
			// On failure the entity's user data is left unchanged.
			return;
		}
		
		entity.setUserData(VIEW_STATE_KEY, ostream.toByteArray());
	}

	private void updateNativeIdMaps(int pageNumber, ViewStateTable viewStates) {
		// No-op off 3D pages. Both map directions are stored per page and taken from the current
		// scene root.
		if (!frame.getActiveBean().is3dPage())
			return;
		viewStates.putIdMap(pageNumber, Vue3DUtil.getPersistentToNativeIdMap(get3DController().getVueEntity(), null));
		viewStates.putPersistentIdMap(pageNumber, Vue3DUtil.getNativeToPersistentIdMap(get3DController().getVueEntity(), null));
	}



}
