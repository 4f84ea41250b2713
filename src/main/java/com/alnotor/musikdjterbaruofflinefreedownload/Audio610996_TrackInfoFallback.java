/*
 * Runnable that shows the track info dialog using only what the AudioItem holds. It removes the
 * fetching dialog and clears the old fields, then sets title and description from the song.
 * Artist, album, year and shoutcast are left blank before DIALOG_TRACK_INFO is shown.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

final class Audio610996_TrackInfoFallback implements Runnable {
	final Audio610996 owner;
	final AudioItem song;

	Audio610996_TrackInfoFallback(Audio610996 activity, AudioItem song) {
		owner = activity;
		this.song = song;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio610996.DIALOG_GET_TRACK_INFO);
		// Cleared first so that no field from an earlier track survives into this dialog.
		owner.clearTrackInfo();
		// Same outcome as a null trackInfo in Audio610996_TrackInfoHandler, except that
		// onShowTrackInfoNoTemp runs before the fields are set.
		owner.onShowTrackInfoNoTemp();
		owner.trackInfoTitle = song.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = song.description;
		owner.onShowTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio610996.DIALOG_TRACK_INFO);
	}
}
