package com.veltedor.ringtonayam;

import android.os.AsyncTask;

/**
 * A track-info lookup as the screens hold and cancel it. The result reaches the listener on the
 * main thread (onPostExecute); a cancelled lookup calls no listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
}
