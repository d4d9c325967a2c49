package com.renmelin.popularacudedicatii;

/**
 * Reports the result of a stream-info request back to the owning activity.
 */
final class Radio168747$15 implements StreamInfoTask.ResultListener {
	final Radio168747 owner;
	final AudioItem item;
	
	Radio168747$15(Radio168747 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}
	
    @Override
    public final void onResult(ListenerStats listenerStats) {
    	owner.showTrackInfo(item, listenerStats);
    }
	
    @Override
    public final void onError(String html, int errorType) {
        /*
		 * If error type is -1 or -3, remember the html
		 */
        if (errorType == -1 || errorType == -3) {
	        owner.lastBadHtml = html;
        }
    }
}
