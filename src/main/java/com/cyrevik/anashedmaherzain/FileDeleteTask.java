package com.cyrevik.anashedmaherzain;

import android.os.AsyncTask;

/**
 * Deletes a file off the main thread and reports success. Its behaviour comes with the issue
 * "Audio cache".
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Listener {
        void onDone(boolean success);
    }

    FileDeleteTask(Listener listener) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        throw new UnsupportedOperationException("issue 3");
    }
}
