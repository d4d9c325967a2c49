/*
 * Fills in Radio168730's track-info fields when track info arrives for one AudioItem. It closes
 * dialog 3 and clears the old info, then takes title and description from the item and artist,
 * album and year from the TrackInfo, using empty strings when that is null. Finally it refreshes
 * the views, sets showingTrackInfo, updates the dialog and shows dialog 2.
 */
package com.renmelin.popularacudedicatii;

final class Radio168730$16 implements TrackInfoListener
{
	final Radio168730 radio;
	final AudioItem item;

	Radio168730$16(Radio168730 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio168730.clearTrackInfo(radio);

		radio.trackInfoTitle = item.title;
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
		Radio168730.updateTrackViews(radio);

		radio.showingTrackInfo = true;
		Radio168730.updateTrackDialog(radio);
		radio.showDialog(2);
	}
}
