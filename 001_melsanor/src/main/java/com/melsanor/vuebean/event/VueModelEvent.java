/*
 * Describes one model change as an int type code from the constants below, a source, a target, an
 * optional argument, a flag saying whether a queue may collapse it, a flag saying whether another
 * view may inherit it, and the wall-clock time of creation. The constructors all chain into the
 * six-argument one, which is the only one that assigns the fields. equals() matches on type and on
 * source and target identity, and on the argument only for ONENTITYATTRIBUTE events. toString()
 * prints the type through typeName().
 */
package com.melsanor.vuebean.event;

import com.melsanor.util.Collapsable;

/**
 * <p>
 * Title: VueBean
 * </p>
 * Description Runtime audit event
 */

public class VueModelEvent implements Collapsable {

    /**
     * Type codes are plain ints and are not contiguous: 13, 26, 27 and 31 have no constant. A new
     * code must differ from every existing value, because typeName() switches on these constants
     * and a duplicate case label does not compile.
     */
    public static final int UNKNOWN_EVENT = 0;

    public static final int ONENTITYADDED = 1;

    public static final int ONENTITYDELETED = 2;

    public static final int ONENTITYCHANGED = 3;

    public static final int ONENTITYTRANSFORM = 4;

    public static final int ONENTITYATTRIBUTE = 5;

    public static final int ONENTITYSECTION = 6;

    public static final int ONENTITYHIGHLIGHT = 7;

    public static final int ONMODELVIEWTRANSFORM = 8;

    public static final int ONSELECTIONCHANGED = 9;

    public static final int ONMODELSTATECHANGED = 10;

    public static final int ONMEASUREEVENTS = 11;

    public static final int ONZOOMSELECTED = 12;

    public static final int ONSHOWNETCONNECTIVITY = 14;

    public static final int ONSEARCHENTITY = 15;

    public static final int ONBILLOFMATERIAL = 16;

    public static final int ONCROSSPROBEFILES = 17;

    public static final int ONSETLAYERS = 18;

    public static final int ONVIEWENTITYPROPERTIES = 19;

    public static final int ONPCBVIEWS = 20;

    public static final int ONCOORDINATESYSTEMCHANGED = 21;

    public static final int ONDESIGNRULECHECKS = 22;

    public static final int ONENTITYSHADEDSECTION = 23;

    public static final int ONENTITYTYPEFILTERAPPLIED = 24;

    public static final int ONDIALOGSTATE = 25;

    public static final int ONTREECHANGED = 28;

    public static final int ONUSERVIEWSCHANGED = 29;
    
    public static final int ONCUSTOMENTITIESCHANGED = 30;

    public static final int ONENTIITYDOUBLECLICK = 32;

    public static final int ONCROSSPROBEENABLE = 33;
    
    // private fields
    private int type = UNKNOWN_EVENT;

    /**
     * The argument stays null when a constructor without it is used. When two events are matched,
     * source and target are compared by reference, not with equals().
     */
    private Object source = null, target = null, argument = null;

    /**
     * Its false default never survives construction: each constructor sets it, and those without a
     * collapsable parameter pass true.
     */
    private boolean collapsable = false;

    /**
     * Only the six-argument constructor receives this flag; each shorter constructor passes false.
     */
    private boolean inheritable = false; // can view inherit the event from
                                            // model

    private long timeStamp = System.currentTimeMillis();

    /**
     * Creates a collapsable event without argument
     * 
     * @param type
     *            The type of the event
     * @param source
     *            The source object
     * @param target
     *            The target object
     */

    public VueModelEvent(int type, Object source, Object target) {

        // The literal true selects the (int, Object, Object, boolean) overload rather than the
        // Object-argument one, since it needs no boxing, so this event has a null argument and is
        // collapsable.
        this(type, source, target, true);
    }

    public VueModelEvent(int type, Object source, Object target, Object argument) {
        // An event built with an argument this way is collapsable and not inheritable.
        this(type, source, target, argument, true);
    }

    public VueModelEvent(int type, Object source, Object target,
            boolean collapsable) {

        this(type, source, target, null, collapsable);
    }

    public VueModelEvent(int type, Object source, Object target,
            Object argument, boolean collapsable) {

        this(type, source, target, argument, collapsable, false);
    }

    public VueModelEvent(int type, Object source, Object target,
            Object argument, boolean collapsable, boolean inherit) {

        super();

        // Every other constructor ends here; timeStamp was already set by its field initializer,
        // which runs before this body.
        this.type = type;

        this.source = source;
        this.target = target;
        this.argument = argument;
        this.collapsable = collapsable;
        this.inheritable = inherit;
    }

    /**
     * Get the type of the event
     * 
     * @return int.
     */

    public int getType() {

        return (type);
    }

    /**
     * Gets the source of the event
     * 
     * @return Object.
     */

    public Object getSource() {

        return (source);
    }

    /**
     * Get the target of the event.
     * 
     * @return Object.
     */

    public Object getTarget() {

        return (target);
    }

    /**
     * Gets an optional argument of the event
     * 
     * @return Object.
     */

    public Object getArgument() {

        return (argument);
    }

    /**
     * whether the audit event in the queue can be collapsed
     * 
     * @return boolean.
     */

    public boolean canCollapse() {
        return (collapsable);
    }

    /**
     * Whether the event data should be exchanged with another view of the same
     * model
     * 
     * @return boolean.
     */

    public boolean isInheritable() {
        return (inheritable);
    }

    /**
     * Get time stamp in ms
     * 
     * @return long.
     */

    public long getTimeStamp() {
        // Milliseconds since the epoch, taken from System.currentTimeMillis() when the event was
        // constructed.
        return timeStamp;
    }

    /**
     * Compare two audit events
     * 
     * @param obj
     *            the comparable object
     */

    public boolean equals(Object obj) {

        if (obj instanceof VueModelEvent) {
            // Only another VueModelEvent can be equal; null and other types fail the instanceof
            // test and give false.
            return (equals((VueModelEvent) obj));
        }
        return (false);
    }

    /**
     * Compare two audit events
     * 
     * @param vme
     *            the VueModelEvent
     */

    public boolean equals(VueModelEvent vme) {

        // Matches type, then source and target by identity. The argument counts only for
        // ONENTITYATTRIBUTE: two ONENTITYCHANGED events on the same source and target with
        // different arguments are equal, while two ONENTITYATTRIBUTE events that differ only in
        // argument are not. A null vme is never equal.
        return (vme != null
                && this.getType() == vme.getType()
                && this.getSource() == vme.getSource()
                && this.getTarget() == vme.getTarget() && (this.getType() != ONENTITYATTRIBUTE || this
                .getArgument() == vme.getArgument()));
    }

    private String typeName() {
        String res = "";
        // Maps the type code to its constant name for toString(). Codes with no case here, such as
        // ONSHOWNETCONNECTIVITY, ONENTITYSHADEDSECTION and ONENTIITYDOUBLECLICK, and any value
        // outside the constants, come out as DEFAULT UNKNOWN EVENT.
        switch (type) {
        case UNKNOWN_EVENT:
            res = "UNKNOWN_EVENT";
            break;
        case ONENTITYADDED:
            res = "ONENTITYADDED";
            break;
        case ONENTITYDELETED:
            res = "ONENTITYDELETED";
            break;
        case ONENTITYCHANGED:
            res = "ONENTITYCHANGED";
            break;
        case ONENTITYTRANSFORM:
            res = "ONENTITYTRANSFORM";
            break;
        case ONENTITYATTRIBUTE:
            res = "ONENTITYATTRIBUTE";
            break;
        case ONENTITYSECTION:
            res = "ONENTITYSECTION";
            break;
        case ONENTITYHIGHLIGHT:
            res = "ONENTITYHIGHLIGHT";
            break;
        case ONMODELVIEWTRANSFORM:
            res = "ONMODELVIEWTRANSFORM";
            break;
        case ONSELECTIONCHANGED:
            res = "ONSELECTIONCHANGED";
            break;
        case ONMODELSTATECHANGED:
            res = "ONMODELSTATECHANGED";
            break;
        case ONMEASUREEVENTS:
            res = "ONMEASUREEVENTS";
            break;
        case ONZOOMSELECTED:
            res = "ONZOOMSELECTED";
            break;
        case ONSEARCHENTITY:
            res = "ONSEARCHENTITY";
            break;
        case ONBILLOFMATERIAL:
            res = "ONBILLOFMATERIAL";
            break;
        case ONCROSSPROBEFILES:
            res = "ONCROSSPROBEFILES";
            break;
        case ONSETLAYERS:
            res = "ONSETLAYERS";
            break;
        case ONVIEWENTITYPROPERTIES:
            res = "ONVIEWENTITYPROPERTIES";
            break;
        case ONPCBVIEWS:
            res = "ONPCBVIES";
            break;
        case ONCOORDINATESYSTEMCHANGED:
            res = "ONCOORDINATESYSTEMCHANGED";
            break;
        case ONDESIGNRULECHECKS:
            res = "ONDESIGNRULECHECKS";
            break;
        case ONENTITYTYPEFILTERAPPLIED:
            res = "ONENTITYTYPEFILTERAPPLIED";
            break;
        case ONDIALOGSTATE:
            res = "ONDIALOGSTATE";
            break;
        case ONTREECHANGED:
            res = "ONTREECHANGED";
            break;
        case ONUSERVIEWSCHANGED:
            res = "ONUSERVIEWSCHANGED";
            break;
        case ONCROSSPROBEENABLE:
            res = "ONCROSSPROBEENABLE";
            break;
        case ONCUSTOMENTITIESCHANGED:
            res = "ONCUSTOMENTITIESCHANGED";            
            break;
        default:
            res = "DEFAULT UNKNOWN EVENT";
            break;
        }
        return res;
    }

    public String toString() {

        // Example: an ONENTITYADDED event with null source, target and argument prints as [ type =
        // ONENTITYADDED, source = null, target = null, arg = null].
        return ("[ type = " + typeName() + ", source = " + source
                + ", target = " + target + ", arg = " + argument + "]");
    }
}
