package com.renmelin.popularacudedicatii;

/**
 * Listener for stream statistics on behalf of one audio item.
 */
final class Radio168768$15 implements StreamInfoTask.ResultListener {
	final Radio168768  outer;
	final AudioItem    item;

	Radio168768$15(Radio168768 radio, AudioItem audioItem) {
		super();
		this.outer   = radio;
		this.item    = audioItem;
	}

	@Override
	public final void onStats(ListenerStats stats) {
		outer.updateTrackInfoUIAndView(item, stats);
	}

	@Override
	public final void onError(String result, int errorCode) {

		// Only codes -3 and -1 keep the returned text; every other error code is ignored.
		switch (errorCode) {
		case -3:
			outer.lastBadHtml = result;
			break;

		case -1:
			outer.lastBadHtml = result;
			break;
		}
	}
}
