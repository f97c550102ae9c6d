package com.beltalio.djanjingbanget;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread and tells the result on the main thread
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean isDeleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    // True only when every file was deleted
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean isDeleted = true;

        for (String path : paths) {
            isDeleted &= new File(path).delete();
        }

        return isDeleted;
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        this.callback.onComplete(isDeleted);
    }
}
