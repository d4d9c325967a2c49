/*
 * Shows track info for one AudioItem from its title and description only, leaving artist, album,
 * year and shoutcast empty, then refreshes the views and shows dialog 2.
 */
package com.renmelin.popularacudedicatii;

final class Radio168730$17 implements Runnable
{
	final Radio168730 radio;
	final AudioItem item;
	
	Radio168730$17(Radio168730 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio168730.clearTrackInfo(radio);
		// Unlike Radio168730$16, the dialog is refreshed before the fields are filled and before
		// showingTrackInfo is set.
		Radio168730.updateTrackDialog(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio168730.updateTrackViews(radio);
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
