/*
 * Runnable that removes the fetching dialog from Audio610996 and shows a long toast saying the
 * track info could not be got.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.widget.Toast;

final class Audio610996_TrackInfoErrorToast implements Runnable {
	final Audio610996 owner;

	Audio610996_TrackInfoErrorToast(Audio610996 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio610996.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
