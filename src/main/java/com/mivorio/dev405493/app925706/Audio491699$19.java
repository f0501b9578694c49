package com.mivorio.dev405493.app925706;

import android.widget.Toast;

final class Audio491699$19
		implements Runnable {
	final Audio491699 this$0;

	Audio491699$19(Audio491699 paramAudio491699) {
		this$0 = paramAudio491699;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast localToast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
		localToast.show();
	}
}
