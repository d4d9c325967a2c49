/*
 * Receives listener statistics for one audio item and passes them to Radio168756.showTrackInfo
 * along with that item.
 */
package com.renmelin.popularacudedicatii;

final class Radio168756$15 implements ListenerStatsFetcher.ResultListener
{

	@Override
	public final void onResponse( String response, int responseCode )
	{
		if ( responseCode == -3 || responseCode == -1 ) {
			// Keeps the raw response on the activity only for response codes -3 and -1.
			radio.lastFetchedHtml = response;
		}
	}

	@Override
	public final void onStatsLoaded( ListenerStats stats )
	{
		Radio168756.showTrackInfo( radio, item, stats );
	}

	Radio168756$15( Radio168756 radio168756, AudioItem audioitem )
	{
		radio = radio168756;
		item = audioitem;
	}

	final Radio168756 radio;
	final AudioItem item;
}
