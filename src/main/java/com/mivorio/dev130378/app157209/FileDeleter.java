/*
 * execute() takes the path; the delete runs on a worker thread and its result reaches the callback
 * on the main thread.
 */
package com.mivorio.dev130378.app157209;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports whether it is gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false also when no such file existed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Without a callback the result is dropped.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
