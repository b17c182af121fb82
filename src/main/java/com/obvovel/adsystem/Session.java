package com.obvovel.adsystem;

import android.util.Pair;

public class Session extends Request.Listener
{
    public static class Listener
    {
        protected void OnSessionUpdated(String response, Object userData) {}
        protected void OnSessionFailed(Error error, Object userData) {}
        protected void OnSessionCanceled(Object userData) {}
    }

    public Session(Connection connection)
    {
        asConnection = connection;
    }

    public void SetListener(Listener newListener)
    {
        synchronized (lock)
        {
            listener = newListener;
        }
    }
    public void SetRetryCount(int newRetryCount)
    {
        retryCount = newRetryCount;
    }




    public void Request(Request.Data messageData)
    {
        Request(messageData, null);
    }
    /**
     * Only one request is active at a time. The previous request is detached before it is
     * cancelled, so its outcome never reaches this session.
     */
    public void Request(Request.Data messageData, Object userData)
    {
        synchronized (lock)
        {
            if (request != null)
            {
                request.SetListener(null);
                request.Cancel();
            }
            this.userData = userData;
            // The new request is given the session's current retry count. Later SetRetryCount
            // calls affect only requests started after them.
            request = asConnection.Request(messageData);
            request.SetRetryCount(retryCount);
            request.SetListener(this);
            request.Start();
        }
    }

    /**
     * The running request still calls OnRequestCanceled, which clears userData and notifies the
     * listener. Until then it stays the session's request, so a Request made before its callback
     * detaches it and the callback cannot reach the new request.
     */
    public void Cancel()
    {
        synchronized (lock)
        {
            if (request == null)
            {
                return;
            }

            // Cancel the current and listen for more
            request.Cancel();
        }
    }




    //! The request was canceled.
    @Override
    public void OnRequestCanceled()
    {
        // The state is read and cleared under the lock, and the listener is called outside it, so
        // a callback may start a new Request without deadlocking.
        Listener listenerTemp;
        Object userDataTemp;

        synchronized (lock)
        {
            listenerTemp = listener;
            userDataTemp = userData;
            userData = null;

            // Clears request even if a newer request has replaced it in the meantime.
            request = null;
        }

        if (listenerTemp != null)
        {
            listenerTemp.OnSessionCanceled(userDataTemp);
        }
    }

    //! Request couldn't be sent or the response failed:
    // - couldn't resolve host,
    // - request timed out,
    // - internet connection is turned off,
    // - unexpected HTTP status code,
    // - etc.
    @Override
    public void OnRequestFailed(Error error)
    {
        Listener listenerTemp;
        Object userDataTemp;

        synchronized (lock)
        {
            listenerTemp = listener;
            userDataTemp = userData;
            userData = null;

            request = null;
        }

        if (listenerTemp != null)
        {
            listenerTemp.OnSessionFailed(error, userDataTemp);
        }
    }

    //! Couldn't validate request against received signature.
    @Override
    public void OnResponseValidationFailed(Pair<String, String> data)
    {
        Listener listenerTemp;
        Object userDataTemp;

        synchronized (lock)
        {
            listenerTemp = listener;
            userDataTemp = userData;
            userData = null;

            request = null;
        }
        Error error = new Error("Couldn't validate response");

        if (listenerTemp != null)
        {
            listenerTemp.OnSessionFailed(error, userDataTemp);
        }
    }

    //! Request has been validated against received signature.
    @Override
    public void OnResponseValidated(String data)
    {
        Listener listenerTemp;
        Object userDataTemp;

        synchronized (lock)
        {
            listenerTemp = listener;
            userDataTemp = userData;
            userData = null;

            request = null;
        }
        if (listenerTemp != null)
        {
            listenerTemp.OnSessionUpdated(data, userDataTemp);
        }
    }



    private final Connection asConnection;


    private Listener listener = null;
    private Request request = null;
    private Object userData = null;
    private final Object lock = new Object();
    /**
     * The default of -1 means unlimited timeout retries, as in Request.
     */
    private int retryCount = -1;
}
