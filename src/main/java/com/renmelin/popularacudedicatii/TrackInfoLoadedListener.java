/*
 * Track info callback that closes dialog 3, fills the activity's fields from the item's title and
 * description plus the artist, album and year from the result, then refreshes the views and opens
 * dialog 2.
 */
package com.renmelin.popularacudedicatii;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	TrackInfoLoadedListener(Radio168735 radio, AudioItem item)
	{	
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio168735 radio;
	private final AudioItem item;
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null, matching
		// the other cleared fields.
		if (trackInfo != null)
		{
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
		else
		{
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDisplay();
        radio.showDialog(2);
	}
}
