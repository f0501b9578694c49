/*
 * When run, closes the track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev405493.app925706;

import android.widget.Toast;

final class Audio491699_TrackInfoErrorRunnable
		implements Runnable {
	final Audio491699 activity;

	Audio491699_TrackInfoErrorRunnable(Audio491699 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio491699.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
