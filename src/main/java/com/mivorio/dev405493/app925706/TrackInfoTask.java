package com.mivorio.dev405493.app925706;

import android.os.AsyncTask;

/**
 * A lookup of a track's info in the background; the screens cancel it with cancel(true), after
 * which it delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
