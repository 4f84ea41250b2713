/*
 * Runnable that removes dialog 3 from its Audio610988 owner, then shows a long toast saying the
 * track info could not be fetched.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.widget.Toast;

final class TrackInfoErrorToastAlt implements Runnable {
	final Audio610988 owner;

	TrackInfoErrorToastAlt(Audio610988 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3: getting track info
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
