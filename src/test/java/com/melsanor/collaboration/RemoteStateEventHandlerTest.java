/*
 * Checks that RemoteStateEventHandler.onSessionUpdate brings a user's logged-on flag up to date. A
 * CollaborationBean is given a session in which bob has one state, then an update arrives carrying
 * a checkpoint of log-on and log-off events and a user list with bob in the reverse state. The
 * result is read from the User object that the bean's session already held.
 */
package com.melsanor.collaboration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsanor.collaboration.event.CollaborationEventBroadcaster;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.User;

import java.lang.reflect.Field;

import org.junit.Test;

/** A session update replays the checkpoint's state events for the users whose state changed. */
public class RemoteStateEventHandlerTest {

    /**
     * Each user carries a PAN_LAYER built from its own id and name as its user data.
     */
    private static User user(long id, String name, boolean loggedOn) {
        User user = new User(id, name);
        user.setUserData(new PAN_LAYER(id, name, 255, 1, 0));
        user.setLoggedOn(loggedOn);
        return user;
    }

    /** Updates a session where bob was logged on (or off) to one where he is the reverse. */
    private static boolean bobAfterUpdate(boolean loggedOnBefore) throws Exception {
        User host = user(1, "host", true);
        User bob = user(2, "bob", loggedOnBefore);
        CollaborationBean bean = new CollaborationBean(null, null, null);
        bean.setClbEventBroadcaster(new CollaborationEventBroadcaster());
        // sessionInfo is a private field, so it is opened with setAccessible before the session is
        // stored into it.
        Field field = CollaborationBean.class.getDeclaredField("sessionInfo");
        field.setAccessible(true);
        field.set(bean, new CollaborationSessionInfo(null, "s", new DocID("sample.png"), host,
                new User[] {host, bob}, false, null));

        CheckPoint checkPoint = new CheckPoint();
        // The checkpoint holds both events for user 2, so whichever way bob changes there is an
        // event to replay.
        checkPoint.add(new RemoteStateEvent(RemoteStateEvent.USER_LOG_ON_SESSION, 2, new Object[] {null, user(2, "bob", true)}));
        checkPoint.add(new RemoteStateEvent(RemoteStateEvent.USER_LOG_OFF_SESSION, 2, new Object[] {null, user(2, "bob", false)}));
        CollaborationSessionInfo update = new CollaborationSessionInfo(null, "s", new DocID("sample.png"), host,
                new User[] {user(1, "host", true), user(2, "bob", !loggedOnBefore)}, false, null);
        update.setCheckPoint(checkPoint);

        new RemoteStateEventHandler(bean).onSessionUpdate(update);
        // The flag comes from the original bob, not the one in the update, so the test passes only
        // if the handler changes the User held in the bean's session; loggedOnBefore false gives
        // an update with bob logged on and an expected true.
        return bob.isLoggedOn();
    }

    @Test
    public void aUserWhoLogsOnOrOffTakesTheNewState() throws Exception {
        assertTrue(bobAfterUpdate(false));
        assertFalse(bobAfterUpdate(true));
    }
}
