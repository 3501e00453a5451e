/*
 * Runs a non-modal find dialog over the active bean's document. The search text, the whole-word
 * and case boxes and the up/down direction feed a shared PAN_CtlSearchInfo, and performSearch
 * passes it to the bean's search, moves the view onto the occurrences and marks them for
 * highlighting. lastSearchText, needsSearch and forceSearch decide whether a request starts a
 * fresh search or continues from the last found position. The dialog listens to the active bean's
 * view events and draws the found occurrences in XOR mode on each refresh while highlightState is
 * above zero; close removes that listener. setSearchInfo must be called first, because
 * performSearch returns at once while searchInfo is null.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.text.Collator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

public class FindDialog extends VueBasicDialog implements ActionListener,
        TextListener, CListSelectionListener, MouseListener,
        VueViewListener {
    /**
     * Replaced in buildDialog by a label created from the "WHAT" bundle key.
     */
    private CLabel searchLabel = GUIFactory.createLabel();
    private CTextField searchField;
    private CCheckBox wholeWordBox;
    private CCheckBox caseBox;
    private CRadioButton upButton;
    private CRadioButton downButton;
    private CList resultList = GUIFactory.createList();
    private CScrollPane resultScroll = GUIFactory.createScrollPane(resultList);
    private static final String[] buttonNames = {
        "NEXT", "CLOSE"
    };

    // the strings shown in the result list, without duplicates and sorted
    private Vector results = null;
    /**
     * Carries the search string, options, direction, start and found positions between searches;
     * it is replaced by whatever the bean's search returns.
     */
    private PAN_CtlSearchInfo searchInfo = null;

    /**
     * When true, or when allPages is true, all four corner points of each occurrence are used,
     * both for the view range and for drawing.
     */
    private boolean listVisible = true;
    private boolean allPages = true;

    /**
     * Counts how many more view-extents events the highlight survives; onViewEvent draws only
     * while it is above zero.
     */
    private int highlightState = 0;

    /**
     * Set to false only after a search that finds no occurrences, so repeating the same text does
     * nothing until the text changes or forceSearch is set.
     */
    private boolean needsSearch = true;
    private String lastSearchText = null;
    /**
     * Set when the whole-word or case option changes, so the next search restarts from the
     * beginning even with unchanged text.
     */
    private boolean forceSearch = false;

    public FindDialog(VueFrame v) {
        super(v, "FIND", buttonNames, null, false);
        // The dialog stays non-modal so the user can keep working in the view between searches.
        setModal(false);
    }

    protected void buildDialog() {
        super.buildDialog();

        // part 1
        CPanel p = GUIFactory.createPanel();

        p.setLayout(new BorderLayout(10, 10));
        searchLabel = createLabel("WHAT");
        p.add((Component)searchLabel, BorderLayout.WEST);
        searchField = addTextField(null, null, 0, 0, 0, 0, this);
        searchField.setPreferredSize(new Dimension(100, 25));
        p.add((Component)searchField, BorderLayout.CENTER);

        // part 2
        CPanel p2 = GUIFactory.createPanel();

        p2.setLayout(new StackLayout(1, 0, 10, 10));
        wholeWordBox = createCheckBox("WHOLE");
        caseBox = createCheckBox("CASE");
        p2.add((Component)wholeWordBox);
        p2.add((Component)caseBox);
        wholeWordBox.addActionListener(this);
        caseBox.addActionListener(this);

        // part 3
        // radio buttons
        CPanel p3 = GUIFactory.createPanel();

        p3.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
        String up = getBundleString("UP");
        upButton = addRadioButton(null, Resources.getText(up),
                Resources.getMnemonic(up), 0, 0, 0, 0, null, this);
        p3.add((Component)upButton);
        String down = getBundleString("DOWN");
        downButton = addRadioButton(null, Resources.getText(down),
                Resources.getMnemonic(down), 0, 0, 0, 0, null, this);
        p3.add((Component)downButton);
        downButton.setSelected(true);

        // part 4
        // result list
        CPanel p4 = GUIFactory.createPanel();

        p4.setLayout(new BorderLayout());
        resultScroll.setPreferredSize(new Dimension(100, 150));
        p4.add((Component)resultScroll, BorderLayout.CENTER);

        // part 2 & 3
        CPanel p6 = GUIFactory.createPanel();

        p6.setLayout(new FlowLayout(FlowLayout.LEFT));
        p6.add((Component)p2, BorderLayout.EAST);
        p6.add((Component)p3, BorderLayout.WEST);

        // part 1 & p6
        CPanel p5 = GUIFactory.createPanel();

        p5.setLayout(new BorderLayout(10, 10));
        p5.add((Component)p, BorderLayout.NORTH);
        p5.add((Component)p6, BorderLayout.CENTER);
        p5.add((Component)p4, BorderLayout.SOUTH);
        addCenterComponent(p5);

        // listeners
        searchField.addTextListener(this);
        resultList.addMouseListener(this);
        resultList.setSelectionMode(0);
        resultList.addListSelectionListener(this);
        // borders
        p3.setBorder(GUIFactory.createTitledBorder(getBundleString("DIRECTION")));
        CBevelBorder bb = GUIFactory.createBevelBorder(1,
                Color.lightGray, Color.darkGray);
        wholeWordBox.setBorder(bb);
        caseBox.setBorder(bb);
        
        // Registers for view events so found strings can be redrawn on each refresh; close
        // unregisters.
        if (m_frame != null) {
            m_frame.getActiveBean().getVueEventBroadcaster().addViewListener(this);
        }
    }

    /**
     * Showing places the dialog at (50, 50); hiding clears the highlight state and repaints the
     * bean, so the XOR highlight is no longer drawn.
     */
    public void setVisible(boolean b) {
        if (b) {
            setLocation(50, 50);
        } else {
            highlightState = 0;
            getBean().repaint();
        }
        super.setVisible(b);
    }

    /**
     * Ignores null, such as an empty list selection; it only ever enables the NEXT button, and
     * disabling is left to textValueChanged.
     */
    private void setSearchText(String s) {
        if (s == null) {
            return;
        }
        searchField.setText(s);
        if (!s.equals("")) {
            getButtons()[0].setEnabled(true);
        }
    }

    // Acessor methods
    public void setAllPages(boolean b) {
        allPages = b;
    }

    public void setListVisible(boolean b) {
        listVisible = b;
        resultScroll.setVisible(listVisible);
    }

    public void setSearchInfo(PAN_CtlSearchInfo si) {
        searchInfo = si;
    }

    public PAN_CtlSearchInfo getSearchInfo() {
        return searchInfo;
    }

    /**
     * Builds the list contents in two passes: duplicates are dropped in first-seen order, then the
     * rest are sorted with the default locale collator.
     */
    public void setResults(String[] s) {
        results = new Vector();
        this.removeDuplicates(s);
        this.sortResults();

        resultList.setListData(results);
    }

    /**
     * Marks later duplicates by setting them to null in the caller's array, so each string is
     * added once and null entries are skipped. For {"b", "a", "b"}, the third entry becomes null
     * and results holds "b", "a".
     */
    private void removeDuplicates(String[] s) {
        int i;
        int x;

        for (i = 0; i < s.length; i++) {
            String phrase = s[i];
            if (phrase != null) {
                for (x = i + 1; x < s.length; x++) {
                    if (phrase.equals(s[x])) {
                        s[x] = null;
                    }
                }
                results.addElement(phrase);
            }
        }
    }

    private void sortResults() {
        Collator coll = Collator.getInstance();
        // The second argument is the index of the last element, so an empty or one-element list
        // returns at once.
        quickSort(0, results.size() - 1, coll);
    }

    /**
     * Recursive quicksort over the inclusive range from first to count: the middle element is
     * moved to first as the pivot, each smaller element is swapped into the growing left block
     * ending at last, and the pivot is then placed at last. Sorting "c", "a", "b" picks "a" as
     * pivot, finds nothing smaller, and recurses on "c", "b".
     */
    private void quickSort(int first, int count, Collator coll) {
        if (first >= count) {
            return;
        }
        swapResults(first, (first + count) / 2);
        int last = first;
        for (int i = first + 1; i <= count; i++) {
            if (compareResults(i, first, coll) < 0) {
                last++;
                swapResults(last, i);
            }
        }
        swapResults(first, last);

        quickSort(first, last - 1, coll);
        quickSort(last + 1, count, coll);
    }

    private int compareResults(int x, int y, Collator c) {
        String t1 = (String)results.elementAt(x);
        String t2 = (String)results.elementAt(y);
        return c.compare(t1, t2);
    }

    private void swapResults(int x, int y) {
        Object temp = results.elementAt(x);
        results.setElementAt(results.elementAt(y), x);
        results.setElementAt(temp, y);
    }

    /**
     * Continues from the last found position unless the text differs from the stored search string
     * or forceSearch is set, in which case the found position is cleared and the search starts
     * again.
     */
    public void performSearch() {
        PAN_CtlCaretPos startPos;

        PAN_CtlPoint[] found;
        PAN_CtlRange highlightRef = null;

        if ((lastSearchText == null) || (searchInfo == null)) {
            return;
        }
        if (!lastSearchText.equals(searchInfo.getSearchString()) ||
                forceSearch) {
            needsSearch = true;
            searchInfo.setFoundPos(null);
            searchInfo.setFound(false);
            forceSearch = false;
        }
        if (!needsSearch) {
            return;
        }
        searchInfo.setSearchString(lastSearchText);

        int page = getBean().getPage();

        if (listVisible) {
            selectResult(lastSearchText);
        }

        int type = getBean().getFileInfo().getType();

        // No earlier match: start from the current page, or from page 0 when the file type is 2.
        if (searchInfo.getFoundPos() == null) {
            // look at the start
            if (type == 2) {
                page = 0;
            }
            startPos = new PAN_CtlCaretPos(page, 1, 0);
            searchInfo.setStartPos(startPos);
        } else {
            // look at the next point
            startPos = searchInfo.getFoundPos();
            switch (type) {
                case 5:
                    startPos.setOffset(startPos.getOffset() +
                            (searchInfo.isDownward() ? 1 : -1));
                    break;
                case 3:
                case 4:
                case 6:
                    startPos.setOffset(0);
                    startPos.setFlow(startPos.getFlow() +
                            (searchInfo.isDownward() ? 1 : -1));
                    break;
                default:
                    break;
            }
            searchInfo.setStartPos(startPos);
        }

        // perform search
        searchInfo = getBean().search(searchInfo);

        // highlight the found strings
        if (searchInfo == null || !searchInfo.isFound()) {
            // The message is shown for a null result or one not marked found; the early return
            // below depends on the occurrence count instead.
            this.showMessage("STRNOTFOUND");
        }

        if (searchInfo == null || searchInfo.getNumOccurences() == 0) {
            needsSearch = false;
            return;
        }

        found = searchInfo.getFoundBPoints();

        // Found points come in groups of four per occurrence. The range starts as the first point
        // and grows to include corners 0 and 2 of each group, plus corners 1 and 3 when all points
        // are wanted.
        highlightRef = new PAN_CtlRange(found[0], found[0]);

        // This makes sure that all the bounding box of the found string
        // is visible on the screen if listVisible or show all occurrences
        // at the same time are enabled.
        boolean foundAllPoints = (listVisible || allPages);

        for (int k = 0; k < searchInfo.getNumOccurences(); k++) {
            highlightRef.add(found[4 * k]);
            if (foundAllPoints) {
                highlightRef.add(found[4 * k + 1]);
            }
            highlightRef.add(found[4 * k + 2]);
            if (foundAllPoints) {
                highlightRef.add(found[4 * k + 3]);
            }
        }

        // enlarge the range around the occurrences, or else keep the
        // current view size centered on them
        if (listVisible || allPages) {
            // Grows the range by its larger side on every edge. A 20 by 10 range gets value 20 and
            // becomes 60 by 50. If either side then exceeds the page size, the whole page range is
            // used instead.
            double value = java.lang.Math.max(highlightRef.width(),
                    highlightRef.height());
            highlightRef.min.x -= value;
            highlightRef.max.x += value;
            highlightRef.min.y -= value;
            highlightRef.max.y += value;

            PAN_CtlRange pageRg = getBean().getFileInfo().getPageSize();

            if ((Math.abs(highlightRef.width()) > Math.abs(pageRg.width())) ||
                    Math.abs(highlightRef.height()) > Math.abs(pageRg.height()) ) {
                highlightRef = pageRg;
            }
            // Corner points are mapped through the inverse of the bean's rotation and flip, then
            // reordered and their y values swapped, before the found page is made current.
            transformPoint(highlightRef.min);
            transformPoint(highlightRef.max);
            highlightRef.sortpoints();
            highlightRef.swapY();
            page = searchInfo.getFoundPos().getPage();
            if (getBean().getPage() != page) {
                getBean().setPage(page);
            }
        } else {
            // Keeps the current view when it already contains the occurrences; otherwise centres a
            // range of the view's size on them. A 100 by 80 view with the highlight centred at
            // (300, 40) gives min (250, 0) and max (350, 80).
            PAN_CtlRange viewRg = getBean().getViewExtents();
            if (!viewRg.union(highlightRef).equals(viewRg)) {
                double x = (highlightRef.min.x + highlightRef.max.x)/2;
                double y = (highlightRef.min.y + highlightRef.max.y)/2;

                highlightRef.min.x = x - viewRg.width()/2;
                highlightRef.min.y = y - viewRg.height()/2;
                highlightRef.max.x = x + viewRg.width()/2;
                highlightRef.max.y = y + viewRg.height()/2;
            }
            else {
                 highlightRef = viewRg;
            }

        }

        // keep the highlight for the next repaints
        highlightState = 2;

        // change view
        if (highlightRef != null) {
            getBean().setViewExtents(highlightRef);
        }

        return;
    }

    /**
     * Selects the first list entry equal to s, by linear scan over results, and reports whether
     * one was found.
     */
    protected boolean selectResult(String s) {
        int index = 0;
        Enumeration e = results.elements();

        while (e.hasMoreElements()) {
            String occurence = (String)e.nextElement();
            if (occurence.equals(s)) {
                resultList.setSelectedIndex(index);
                return true;
            }
            index++;
        }
        return false;
    }

    /**
     * A double click copies the selected entry into the search field and searches for it at once;
     * a single click only copies it.
     */
    public void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 2) {
            // set to the double clicked string and search
            setSearchText(((String)resultList.getSelectedValue()));
            lastSearchText = searchField.getText();
            performSearch();
        }
        if (event.getClickCount() == 1) {
            // select or deselect the string
            setSearchText(((String)resultList.getSelectedValue()));
        }
    }

    public void mousePressed(MouseEvent event) {
    } // do nothing;


    public void mouseEntered(MouseEvent event) {
    } // do nothing;


    public void mouseExited(MouseEvent event) {
    } // do nothing;


    public void mouseReleased(MouseEvent event) {
    } // do nothing;


    /**
     * NEXT re-reads the field. If the same text already gave no match and no option changed, it
     * only repeats the not-found message instead of searching again.
     */
    public void buttonAction(int button) {
        int retVal = button;

        switch (retVal) {
            case 0: // NEXT
                // perform search;
                lastSearchText = searchField.getText();
                if ((lastSearchText != null) && (searchInfo != null) &&
                (!forceSearch) &&
                (lastSearchText.equals(searchInfo.getSearchString())) &&
                (!searchInfo.isFound())) {
                        this.showMessage("STRNOTFOUND");
                        break;
                    }
                performSearch();
                break;
            case 1:
                close();
                break;
        }
    }

    /**
     * Queues a SimplifyModelJob on the bean's root job group and stops listening to view events
     * before the base close runs.
     */
    public void close() {
        VueBean vb = getBean();
        vb.getRootJobGroup().add(new SimplifyModelJob(this,
                "Simplify Model", vb));
        if (m_frame != null) {
            m_frame.getActiveBean().getVueEventBroadcaster().removeViewListener(this);
        }
        super.close();
    }

    /**
     * Option boxes set forceSearch so the next search restarts; direction buttons only change the
     * direction of the following step. An action from the search field with non-empty text
     * searches at once.
     */
    public void dialogAction(ActionEvent e) {
        Object source;

        source = e.getSource();

        // check for which option changed
        if (source == wholeWordBox) {
            searchInfo.setMatchWholeWord(wholeWordBox.isSelected());
            forceSearch = true;
        }

        if (source == caseBox) {
            searchInfo.setMatchCase(caseBox.isSelected());
            forceSearch = true;
        }

        if (source == upButton) {
            upButton.setSelected(true);
            downButton.setSelected(false);
            searchInfo.setDownward(false);
        }

        if (source == downButton) {
            upButton.setSelected(false);
            downButton.setSelected(true);
            searchInfo.setDownward(true);
        }
        if ((source == searchField) && !searchField.getText().equals("")) {
            lastSearchText = searchField.getText();
            performSearch();
        }
    }

    /**
     * Keeps the NEXT button enabled exactly while the search field holds text.
     */
    public void textValueChanged(TextEvent event) {
        if ("".equals(searchField.getText())) {
            getButtons()[0].setEnabled(false);
        } else {
            getButtons()[0].setEnabled(true);
        }

    }

    /**
     * Keeps the search field in step with the list selection as it changes.
     */
    public void valueChanged(EventObject event) {
        setSearchText(((String)resultList.getSelectedValue()));
    }

    /**
     * A nonzero rotation is inverted before use, so 90 becomes 270; the rotation is applied before
     * the flip, both against the page size.
     */
    private void transformPoint(PAN_CtlPoint pt) {
        int rotate = getBean().getRotate();
        int flipped = getBean().getFlip();
        PAN_CtlRange size = getBean().getFileInfo().getPageSize();

        rotate = rotate != 0 ? 360 - rotate : rotate;
        Util.rotate(pt, rotate, size);
        Util.flip(pt, flipped, size);
    }
    
    /**
     * Moves the state from 1 to 2 only; other values are left unchanged.
     */
    public void advanceHighlight() {
        if (highlightState == 1) {
            highlightState++;
        }
    }

    /**
     * XOR drawing with the background colour means drawing the same shapes a second time erases
     * them. Each occurrence is drawn as a four-corner polygon when all points are in use, or else
     * as the rectangle between corners 0 and 2.
     */
    public void onViewEvent(VueEvent e) {
        // draw the found strings in XOR mode on the given graphics
        if (e.getEvent() == VueEvent.ONREFRESHED &&
                searchInfo != null &&
                 highlightState > 0) {
            PAN_CtlPoint[] pts = searchInfo.getFoundBPoints();
            Graphics g = (Graphics) e.getParameter();
            Color c = getBean().getBackground();
            g.setXORMode(c);
            g.setColor(Util.getAlternateColor(c));
            int[] xs = new int[4];
            int[] ys = new int[4];
            for (int i = 0; i < searchInfo.getNumOccurences(); i++) {
                if (listVisible || allPages) {
                    for (int j = 0; j < 4; j++) {
                        PAN_CtlPoint pt = new PAN_CtlPoint(pts[4 * i + j]);
                        getBean().worldToClient(pt);
                        xs[j] = (int) Math.round(pt.x);
                        ys[j] = (int) Math.round(pt.y);
                    }
                    g.drawPolygon(xs, ys, 4);
                    g.fillPolygon(xs, ys, 4);
                } else {
                    PAN_CtlRange rg = new PAN_CtlRange(pts[4 * i], pts[4 * i + 2]);
                    getBean().worldToClient(rg);
                    Rectangle r = rg.toRectangle();
                    g.drawRect(r.x, r.y, r.width, r.height);
                    g.fillRect(r.x, r.y, r.width, r.height);
                }
            }
        }
        // Each view-extents change uses up one step of the highlight state, ending the highlight
        // after enough changes.
        if (e.getEvent() == VueEvent.ONVIEWEXTENTS &&
                highlightState > 0) {
            highlightState--;
        }
    }
}
