package com.melsanor.examples;

import com.melsanor.jvue.JVueAX;
import com.melsanor.jvue.JVueAXEvent;
import com.melsanor.jvue.JVueAXEventListener;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import javax.swing.JFrame;

/**
 * Example: the ActiveX container's part for JVueAX. It gives the control its parameters, places it
 * in a frame, starts it, calls a few of its methods and prints the events the control sends.
 * Arguments: [first file] [second file] (served from samples/).
 */
public class JVueAXContainer implements JVueAXEventListener {
    /**
     * Each latch opens once. main waits on them while the listener callbacks count them down.
     */
    private final CountDownLatch initDone = new CountDownLatch(1);
    private final CountDownLatch firstView = new CountDownLatch(1);

    public static void main(String[] args) throws Exception {
        String first = args.length > 0 ? args[0] : "sample.cmf";
        String second = args.length > 1 ? args[1] : "sample.png";
        JVueAXContainer container = new JVueAXContainer();

        JVueAX control = new JVueAX();
        control.setValue("JVUESERVER", "direct://samples");
        control.setValue("FILENAME", first);
        control.setValue("VERBOSE", "ERROR");
        // Registered before initActiveX, so no event sent during start-up is missed.
        control.addJVueAXEventListener(container);

        JFrame frame = new JFrame("JVueAX container");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(control);
        frame.setSize(1024, 768);
        frame.setVisible(true);
        control.initActiveX();
        // There is no timeout: if doneInit or file event 1 never comes, main blocks for good.
        container.initDone.await();
        container.firstView.await();

        System.out.println("container: file " + control.getFile() + ", setFile " + second);
        // Called only once the first document's view is ready.
        control.setFile(second);
        System.out.println("container: file " + control.getFile() + ", zoom out");
        control.invokeSubAction("VueActionViewZoom", "1");
        // a new markup: refused without the markup licence, so no markup is active to save
        System.out.println("container: new markup");
        control.invokeAction("VueActionFileMarkup");
        // The name is time-stamped, so exists() reports only what this run saved.
        File markup = new File(System.getProperty("java.io.tmpdir"), "jvueax-example-" + System.currentTimeMillis() + ".mkp");
        System.out.println("container: saveActiveMarkup " + markup);
        control.saveActiveMarkup(markup.getPath());
        System.out.println("container: markup saved: " + markup.exists());
    }

    private static void print(String kind, JVueAXEvent event) {
        System.out.println("event: " + kind + " type " + event.getType() + " event " + event.getEvent() + " [" + event.getParameter() + "]");
    }

    public void doneInit(JVueAXEvent event) {
        print("doneInit", event);
        initDone.countDown();
    }

    public void onFileEvent(JVueAXEvent event) {
        print("file", event);
        // Later file events with 1, e.g. after setFile, count down an open latch and change
        // nothing.
        if (event.getEvent() == 1)  // the view of the document is ready
            firstView.countDown();
    }

    public void onViewEvent(JVueAXEvent event) { print("view", event); }
    public void onMarkupEvent(JVueAXEvent event) { print("markup", event); }
    public void onStateEvent(JVueAXEvent event) { print("state", event); }
}
