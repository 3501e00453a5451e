/*
 * A Runnable that, when run, passes the loader it was built with to
 * Streaming3DLoader.disableLoadingFor.
 */
package com.melsanor.model;

class StreamingStarter implements Runnable {
	private final Streaming3DLoader loader;
	StreamingStarter(final Streaming3DLoader loader) {
		this.loader = loader;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		Streaming3DLoader.disableLoadingFor(loader);
	}

}
