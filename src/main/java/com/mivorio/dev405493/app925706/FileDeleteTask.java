/*
 * Takes one path as the first argument to execute, deletes that file in doInBackground and passes
 * the boolean result to the callback from onPostExecute.
 */
package com.mivorio.dev405493.app925706;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, then tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        /** status is true when the file was deleted. */
        void onFileDeleted(boolean status);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is read, so execute needs at least one path; File.delete returns false for
        // a missing file or a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback must be non-null. A cancelled task gets onCancelled instead of this call,
        // so the callback never hears of it.
        callback.onFileDeleted(deleted);
    }
}
