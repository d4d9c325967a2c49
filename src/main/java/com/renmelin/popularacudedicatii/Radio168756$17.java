/*
 * Closes dialog 3, clears earlier values and shows dialog 2 for one audio item. Only its title and
 * description are filled, and the other track info fields are empty strings.
 */
package com.renmelin.popularacudedicatii;

final class Radio168756$17 implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		Radio168756.resetTrackInfo( radio );
		Radio168756.prepareTrackInfoDialog( radio );
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio168756.refreshTrackInfoViews( radio );
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}

	Radio168756$17( Radio168756 radio168756, AudioItem audioitem )
	{
		radio = radio168756;
		item = audioitem;
	}

	final Radio168756 radio;
	final AudioItem item;
}
