/*
 * Base class for background jobs that take no input. Subclasses put their work in doProcess, which
 * runs on the worker thread. Results return on the main thread through onFinish, then either
 * onResult or onException. Exceptions from doProcess are stored, not thrown, and the final
 * overrides keep this order fixed for subclasses.
 */
package com.sydania.franklysdk.os;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sydania.franklysdk.util.SystemUtils;

public abstract class FranklyAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

    private final Context context;
    private Exception exception;
    /**
     * A global switch shared by all tasks; a toast appears only when it is set and the app is
     * debuggable.
     */
    public static boolean showToastOnError = false;

    protected FranklyAsyncTask(Context context) {
        this.context = context;
    }

    public Exception getException() {
        return exception;
    }

    public Context getContext() {
        return context;
    }

    protected abstract Result doProcess() throws Exception;

    protected void onFinish() {

    }

    protected void onResult(Result result) {

    }

    protected void onException(Exception exception) {

        Context context = getContext();

        // In a non-debuggable build the default handler ignores the exception unless a subclass
        // overrides it.
        if (SystemUtils.isDebuggable(context)) {

            if(showToastOnError) {
                String exceptionMessage = exception.getMessage();
                Toast toast = Toast.makeText(context, exceptionMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
            exception.printStackTrace();
        }

    }

    @Override
    protected final Result doInBackground(Void... params) {
        Result result = null;
        try {
            result = doProcess();
        }
        catch (Exception exception) {
            // Once an exception is stored, the result stays null and onPostExecute routes to
            // onException.
            this.exception = exception;
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Result result) {
        // onFinish runs first, on both success and failure.
        onFinish();
        if (exception != null) {
            onException(exception);
        }
        else {
            onResult(result);
        }
    }
}
