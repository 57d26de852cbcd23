package com.evrazo.mustafa.ceceli;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports on the main thread whether
 * it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether the file is gone. */
    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    /** True when the file was deleted or was not there. */
    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used.
        final File file = new File(paths[0]);
        // delete() is false for a missing file; the exists check counts that as success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // The callback must not be null.
        callback.onDeleted(success);
    }
}
