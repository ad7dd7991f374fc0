package jp.velretra.sd_navi;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * onPreExecute and doInBackground run on a worker thread. Only onPostExecute runs on the main
 * thread.
 */
public class MyAsyncTask
{
    private ExecutorService executor;

    public boolean[] doInBackground() {
        return null;
    }

    public void execute() {
        // Each call gets its own executor, so separate executions run in parallel. It is shut down
        // at once, so its thread ends when the task has run.
        executor = Executors.newSingleThreadExecutor();
        executor.submit(new AsyncRunnable());
        executor.shutdown();
    }

    /**
     * True once the worker thread has finished; onPostExecute may still wait on the main thread.
     */
    public boolean isBackgroundDone() {
        return executor.isTerminated();
    }

    public void onPostExecute(boolean[] param) {
    }

    public void onPreExecute() {
    }

    public class AsyncRunnable implements Runnable {
        public Handler handler = new Handler(Looper.getMainLooper());
        private boolean[] abResult;

        private AsyncRunnable() {
        }

        public static void invokeOnPostExecute(AsyncRunnable self) {
            self.postExecuteResult();
        }

        private void postExecuteResult() {
            onPostExecute(abResult);
        }

        @Override
        public void run() {
            onPreExecute();
            abResult = doInBackground();
            // 結果はメインスレッドで通知する
            handler.post(() -> invokeOnPostExecute(this));
        }
    }
}
