// Stand-in for afinal's copy of android.os.AsyncTask: doInBackground runs on a background thread, one task at a time.
package net.tsz.afinal.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTask<Params, Progress, Result> {

    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "afinal-AsyncTask");
        thread.setDaemon(true);
        return thread;
    });

    protected abstract Result doInBackground(Params... params);

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        SERIAL.execute(() -> doInBackground(params));
        return this;
    }
}
