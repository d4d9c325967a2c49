/*
 * Fills the track info fields of a Radio168756 for one audio item from a fetched TrackInfo, then
 * closes dialog 3 and shows dialog 2.
 */
package com.renmelin.popularacudedicatii;

final class Radio168756$16 implements TrackInfoListener
{

	@Override
	public final void onTrackInfo( TrackInfo trackinfo )
	{
		radio.removeDialog( 3 );
		Radio168756.resetTrackInfo( radio );
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		// Title and description always come from the item.
		if ( trackinfo != null ) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio168756.refreshTrackInfoViews( radio );
		radio.showingTrackInfo = true;
		Radio168756.prepareTrackInfoDialog( radio );
		radio.showDialog( 2 );
	}

	Radio168756$16( Radio168756 radio168756, AudioItem audioitem )
	{
		radio = radio168756;
		item = audioitem;
	}

	final Radio168756 radio;
	final AudioItem item;
}
