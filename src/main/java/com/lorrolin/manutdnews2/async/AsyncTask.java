/*
 * Runs a task in three stages: onPreExecute on the calling thread, doInBackground on AsyncWorker's
 * executor, then either onPostExecute or onBackgroundError posted through AsyncWorker's handler.
 */
package com.lorrolin.manutdnews2.async;

public abstract class AsyncTask<INPUT, PROGRESS, OUTPUT> {
    public AsyncTask<INPUT, PROGRESS, OUTPUT> execute() {
        // Passes null as the input, so doInBackground must accept null.
        return execute(null);
    }

    public AsyncTask<INPUT, PROGRESS, OUTPUT> execute(INPUT input) {
        onPreExecute();

        // The task is queued here, so execute returns before doInBackground runs.
        AsyncWorker.getInstance().getExecutorService().execute(() -> {
            try {
                final OUTPUT result = doInBackground(input);

                AsyncWorker.getInstance().getHandler().post(() -> {
                    onPostExecute(result);
                });
            } catch (Exception e) {
                e.printStackTrace();

                // When doInBackground throws, onPostExecute is skipped and this runs instead.
                AsyncWorker.getInstance().getHandler().post(() -> {
                    onBackgroundError(e);
                });
            }
        });

        return this;
    }

    protected void onPreExecute() {
    }

    protected abstract OUTPUT doInBackground(INPUT input) throws Exception;

    protected void onPostExecute(OUTPUT result) {
    }

    protected abstract void onBackgroundError(Exception e);
}
