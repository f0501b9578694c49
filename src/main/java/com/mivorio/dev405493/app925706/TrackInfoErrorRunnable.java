package com.mivorio.dev405493.app925706;

import android.widget.Toast;

/**
 * Removes a screen's track info progress dialog (3) and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final MivorioActivity activity;

	TrackInfoErrorRunnable(MivorioActivity instance) {
		this.activity = instance;
	}

	@Override
	public final void run() {
		// No track fields change here, so the activity keeps whatever info it already held.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
