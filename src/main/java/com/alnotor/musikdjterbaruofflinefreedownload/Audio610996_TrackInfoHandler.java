/*
 * Callback that turns a metadata lookup into the track info dialog on Audio610996. It removes the
 * waiting dialog and resets the fields. It then fills them from TrackDetails and the song, and
 * shows DIALOG_TRACK_INFO.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

final class Audio610996_TrackInfoHandler implements TrackInfoCallback {
	final Audio610996 owner;
	final AudioItem song;

	Audio610996_TrackInfoHandler(Audio610996 activity, AudioItem song) {
		owner = activity;
		this.song = song;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
		owner.removeDialog(Audio610996.DIALOG_GET_TRACK_INFO);
		owner.clearTrackInfo();
		owner.trackInfoTitle = song.title;

		// A null trackInfo still shows the track info dialog, with artist, album and year blank. Title and
		// description always come from the song.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = song.description;
		// onShowTrackInfo runs after every field is set, so it sees the final values;
		// showingTrackInfo is set before the dialog opens.
		owner.onShowTrackInfo();
		owner.showingTrackInfo = true;
		owner.onShowTrackInfoNoTemp();
		owner.showDialog(Audio610996.DIALOG_TRACK_INFO);
	}
}
