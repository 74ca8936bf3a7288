package com.cyrevik.anashedmaherzain;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Listener {
        void onDone(boolean success);
    }

    private final Listener listener;

    FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used.
        File file = new File(paths[0]);
        // A file that is already gone counts as success, so deleting twice or deleting a path
        // never written still reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.listener.onDone(success);
    }
}
