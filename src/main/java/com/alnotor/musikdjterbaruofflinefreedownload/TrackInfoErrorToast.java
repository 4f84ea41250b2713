/*
 * Runnable that removes the waiting-for-track-info dialog from its owner, then shows a long toast
 * saying the track info could not be fetched.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio610986 owner;

	TrackInfoErrorToast(Audio610986 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio610986.DIALOG_WAITING_FOR_TRACK_INFO);
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
