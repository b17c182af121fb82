/*
 * Sends one message to a server through a Connection and hands back the response body paired with
 * its Content-Hash header. Data turns either a raw string or a JSON object, optionally combined
 * with process-wide default data, into the request text, which the constructor fixes once. Sync
 * blocks the caller and returns the validated text or null; Start does the same work on a new
 * thread and reports the outcome to a Listener, and Cancel interrupts that thread. SendRequest
 * walks the connection's address indices, retrying timeouts as retryCount allows.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class Request
{
    public enum ECode
    {
        TIMEOUT(0),
        NO_INTERNET(1),
        CANNOT_CONNECT(2),
        UNRESOLVED_HOST(3),

        UNKNOWN(4);

        private final int value;

        ECode(int newValue)
        {
            value = newValue;
        }

        public int asInt() {return value;}
    }

    public static class Data
    {
        /**
         * Shared by every Data instance; Build reads it only when addDefaults is true and no raw
         * string is set.
         */
        static JSONObject _defaultData = new JSONObject();

        static void ResetDefaultData(JSONObject newDefaultData) {
            if(newDefaultData == null) {
                _defaultData = new JSONObject();
            }
            else {
                // Stores a copy, so later edits to the caller's object do not change the defaults.
                _defaultData = Utils.JSONCopy(newDefaultData);
            }
        }
        static void ApplyDefaultData(JSONObject defaultData) {
            _defaultData = Utils.JSONExtend(_defaultData, defaultData, true);
        }

        //! Designated constructors.
        public Data() {}
        public Data(String string) { rawData = string; }
        public Data(JSONObject json) { data = json; }
        public Data(JSONObject json, boolean applyDefaultData)
        {
            data = json;
            addDefaults = applyDefaultData;
        }

        public void SetData(JSONObject newData)
        {
            data = (newData == null) ? new JSONObject() : newData;
        }

        public void SetRawData(String newData)
        {
            rawData = newData;
        }

        public void SetAddDefaults(boolean add)
        {
            addDefaults = add;
        }

        public String Build()
        {
            String ready;

            // A raw string takes priority over the JSON data and skips the defaults entirely.
            if(rawData == null)
            {
                if (addDefaults)
                {
                    ready = Utils.JSONExtend(_defaultData, data).toString();
                }
                else
                {
                    ready = data.toString();
                }
            }
            else
            {
                ready = rawData;
            }

            return ready;
        }

        private String rawData = null;
        private JSONObject data = new JSONObject();
        /**
         * Defaults are added unless a constructor or SetAddDefaults turns them off.
         */
        private boolean addDefaults = true;
    }

    public static class Listener
    {
        //! Any response has been received.
        protected boolean OnResponseReceived(Pair<String, String> data)
        {
            return true;
        }

        //! Request has been validated against received signature.
        protected void OnResponseValidated(String data)
        {

        }

        //! Couldn't validate request against received signature.
        protected void OnResponseValidationFailed(Pair<String, String> data)
        {

        }

        //! The request was canceled.
        protected void OnRequestCanceled() {}

        //! Request couldn't be sent or the response failed:
        // - couldn't resolve host,
        // - request timed out,
        // - internet connection is turned off,
        // - unexpected HTTP status code,
        // - etc.
        protected void OnRequestFailed(Error error) {}
    }

    //! Contructor.
    public Request(Data messageData, Connection connection)
    {
        asConnection = connection;

        // The body is built here, so changes made to messageData after construction are not sent.
        requestString = messageData.Build();
    }




    //! Set listener for notifications about request.
    public void SetListener(Listener listener)
    {
        this.listener = listener;
    }
    public void SetRetryCount(int newRetryCount)
    {
        retryCount = newRetryCount;
    }



    //! Post the message and wait for response.
    public String Sync()
    {
        // Both a failed send (any IOException, including a timeout after retries run out) and a
        // failed validation end in null, so the caller cannot tell them apart.
        Pair<String, String> responseData = SyncWithoutValidation();

        if(responseData == null)
        {
            return null;
        }

        // Validate the data
        return asConnection.Validate(responseData);
    }

    public Pair<String, String> SyncWithoutValidation()
    {
        try
        {
            return SendRequest();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    //! Post the request to server and wait for response. Asynchronously.
    public void Start()
    {
        //noinspection Convert2Diamond,AnonymousHasLambdaAlternative
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                Pair<String, String> responseData;

                try
                {
                    responseData = SendRequest();
                }
                catch (SocketTimeoutException e)
                {
                    // Caught ahead of its superclass InterruptedIOException, so a timeout is
                    // reported as a failure rather than as a cancellation.
                    if (listener != null)
                    {
                        listener.OnRequestFailed(new Error("Couldn't get response", e));
                    }
                    listener = null;
                    return;
                }
                catch (InterruptedIOException e)
                {
                    if (listener != null)
                    {
                        listener.OnRequestCanceled();
                    }
                    listener = null;
                    return;
                }
                catch (IOException e)
                {
                    if (listener != null)
                    {
                        listener.OnRequestFailed(new Error("Couldn't get response", e));
                    }
                    listener = null;
                    return;
                }

                // This will show very rarely, but can be a pain to deal with, so let it be
                if (listener == null)
                {
                    // The listener may have been set to null through SetListener while the send
                    // was running; the response is then dropped.
                    return;
                }

                // A false return leaves the response unvalidated and no further callback is made.
                if (listener.OnResponseReceived(responseData) == false)
                {
                    // Stop the processing, event postponed
                    return;
                }

                // Validate the data
                String validData = asConnection.Validate(responseData);

                if (validData != null)
                {
                    listener.OnResponseValidated(validData);
                }
                else
                {
                    listener.OnResponseValidationFailed(responseData);
                }
            }
        });

        thread.start();
    }

    //! Cancel the request dead.
    public void Cancel()
    {
        // Reads the field once; it is null until Start runs, so a request sent with Sync cannot be
        // interrupted here.
        Thread thread = this.thread;

        if (thread == null)
        {
            return;
        }

        // Interrupting the thread makes SendRequest end with InterruptedIOException.
        thread.interrupt();
    }


    //! Blocks the calling thread until response arrives. If it fails retrieving data, throws an exception
    private Pair<String, String> SendRequest() throws IOException
    {
        // index is a field that survives between calls, so a repeated send starts at the address
        // used last.
        HttpURLConnection urlConnection = asConnection.BuildUrlConnection(requestString, index);

        // Thread.interrupted clears the flag as it checks it, so a Cancel seen here ends the loop
        // with InterruptedIOException.
        while(Thread.interrupted() == false)
        {
            if(urlConnection == null)
            {
                throw new IOException("No addresses provided");
            }

            boolean firstLoopEnded = false;

            try
            {
                // A 504 is handled like a socket timeout, so it draws on the same retry budget.
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                {
                    throw new SocketTimeoutException("504 Gateway timeout");
                }

                String responseData = Utils.InputStreamToString(urlConnection.getInputStream());

                String contentHash = urlConnection.getHeaderField("Content-Hash");
                contentHash = (contentHash == null) ? "" : contentHash;

                return Pair.create(responseData, contentHash);
            }
            catch(SocketTimeoutException e)
            {
                // Worked example with retryCount 1 and two addresses: address 0 times out, the
                // count drops to 0 and address 1 is tried; when it also times out the count is 0
                // and the exception is rethrown.
                if (retryCount == 0)
                {
                    // Rethrow timeout exeptions if needed
                    throw e;
                }

                if (retryCount > 0)
                {
                    // A negative value means unlimited retries
                    --retryCount;
                }
                firstLoopEnded = true;
            }
            catch(IOException e)
            {

            }

            // Other I/O errors fall through to here without using the retry budget and move
            // straight on to the next address.
            urlConnection = asConnection.BuildUrlConnection(requestString, ++index);

            if(urlConnection == null)
            {
                // firstLoopEnded is reset each iteration, so wrapping back to address 0 happens
                // only when the attempt just made timed out; any other failure on the last address
                // ends with No more addresses.
                if(firstLoopEnded)
                {
                    urlConnection = asConnection.BuildUrlConnection(requestString, index = 0);
                }
                else
                {
                    throw new IOException("No more addresses");
                }
            }
        }

        // Reached only when the interrupt flag was found set at the top of the loop.
        throw new InterruptedIOException("Canceled");
    }




    private final Connection asConnection;

    private final String requestString;


    private Listener listener = null;
    private Thread thread = null;
    private int index = 0;
    /**
     * -1 means unlimited timeout retries; SetRetryCount replaces it before a send.
     */
    private int retryCount = -1;
}
