/*
 * Fills the activity's track info from the audio item alone: it closes dialog 3, sets the title
 * and description from the item with the other fields empty, refreshes the views and opens dialog
 * 2.
 */
package com.renmelin.popularacudedicatii;

final class Radio168735TrackInfoDefaultsRunnable implements Runnable
{
	Radio168735TrackInfoDefaultsRunnable(Radio168735 radio, AudioItem item)
	{	
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio168735 radio;
	private final AudioItem item;
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
        radio.clearTrackInfo();
        // The display is updated before the fields are filled, and refreshTrackInfoViews then
        // shows the new values.
        radio.updateTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
