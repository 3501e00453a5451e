package com.melsanor.jvue;

/**
 * An event of the viewer passed on to the ActiveX container: the type and event numbers of the
 * VueEvent it comes from, and its parameter as text ("" when it has none).
 */
public class JVueAXEvent {
    private final Object source;
    private final int type;
    private final int event;
    private final String parameter;

    /**
     * The parameter is stored as given; this class does not turn null into "".
     */
    public JVueAXEvent(Object source, int type, int event, String parameter) {
        this.source = source;
        this.type = type;
        this.event = event;
        this.parameter = parameter;
    }

    public int getType() {
        return type;
    }

    public int getEvent() {
        return event;
    }

    public String getParameter() {
        return parameter;
    }
}
