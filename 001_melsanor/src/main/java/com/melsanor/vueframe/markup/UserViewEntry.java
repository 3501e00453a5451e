package com.melsanor.vueframe.markup;

/**
 * A view defined by the user: its name, the page it belongs to and the id of
 * its view state in the markup's ViewStateTable. Stored by UserViewSerializer.
 */
public class UserViewEntry {

    private final String name;
    private final int page;
    private final int stateId;

    /**
     * All fields are final, so a renamed or moved view needs a new entry.
     */
    public UserViewEntry(String name, int page, int stateId) {
        this.name = name;
        this.page = page;
        this.stateId = stateId;
    }

    public String getName() {
        return name;
    }

    public int getPage() {
        return page;
    }

    public int getStateId() {
        return stateId;
    }
}
