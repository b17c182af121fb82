/*
 * Keeps one player's save data in step with a remote save server, using a worker thread that runs
 * its own Looper. Public calls such as SetPlayerId, Write, ResolveConflict and Flush change the
 * shared State under its lock and call _schedule. _schedule asks _check how long to wait, then
 * posts one delayed _perform on that thread. _perform marks the round BUSY and tries a write, then
 * a logout, then a login. The step that runs sends a blocking request where needed and ends
 * through an AdSystem callback, which updates State, tells the ISaves listener and calls onFinish
 * to clear BUSY and schedule again. Server addresses and the refresh interval arrive through
 * Refresh.
 */
package com.obvovel.adsystem;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

/**
 * The lock on the state object guards State, the timing fields and saveState. The constructor also
 * waits on that lock until the worker thread's handler exists.
 */
public class Saves extends Module {

    private static final String TAG = "AdSystem: Saves";
    /**
     * A batch of writes is sent no later than srefresh * MAX_BATCH_MUL milliseconds after the
     * first pending Write; with the default srefresh of 15000 that is 30000 ms.
     */
    private static final int MAX_BATCH_MUL = 2;
    /**
     * The lowest srefresh Refresh will accept, and also the back-off in milliseconds after a
     * failed login or write.
     */
    private static final int MIN_DELAY = 15000;
    /**
     * Each Write or ResolveConflict moves the send target this many milliseconds ahead, so quick
     * successive writes are merged into one request.
     */
    private static final int BATCH_TIME = 3000;

    /**
     * Every listener call in this class is made from a runnable handed to
     * GetAdSystem().AddCallback, either directly or through SetSaveState.
     */
    public interface ISaves {
        void OnSavesModuleReady();
        void OnSavesConnectionError();
        void OnPlayerConnect( String pid );
        void OnPlayerConnectionError();
        void OnPlayerDisconnect();

        void OnSavesStateChanged(ESaveState saveState);

        /**
         * sid is the server's save id to pass back to ResolveConflict, remoteData the decompressed
         * server copy, ts the server's "t" value and did the device id in the reply.
         */
        void OnSavesConflict( int sid, byte[] remoteData, int ts, String did );
    }

    /**
     * asInt gives each state the number listed with it, from 0 for IDLE to 5 for CONFLICT.
     */
    public enum ESaveState {
        IDLE(0), DISCONNECTED(1), CONNECTING(2), WRITE_PENDING(3), WRITING(4), CONFLICT(5);
        private final int value;
        ESaveState(int value) {
            this.value = value;
        }
        public int asInt() {
            return value;
        }
    }
    /**
     * May be null; each use checks it first.
     */
    final ISaves listener;


    /**
     * The thread creates the handler on itself, so every runnable posted through handler,
     * including the blocking server requests in _perform, runs here; it then wakes the waiting
     * constructor.
     */
    private final Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            handler = new MyHandler();
            synchronized ( state ) {
                state.notify();
            }
            Looper.loop();
        }
    });

    /**
     * Used only to post runnables with postDelayed; any message sent to it is dropped.
     */
    private static class MyHandler extends Handler {
        MyHandler() {
            // do nothing
        }
        @Override
        public void handleMessage( Message msg ) {
            // ignore it all
        }
    }

    /**
     * tpid is the player id last asked for through SetPlayerId, pid the one actually logged in;
     * they differ while a login or logout is still due. local holds data waiting to be sent, and
     * remote the last copy known to be on the server.
     */
    private class State {
        private State() {
            tpid = null;
            pid = null;
            did = null;
            sid = null;
            local = null;
            remote = null;
            timestamp = 0;
            flags = EnumSet.noneOf(EFlags.class);
        }
        private String tpid;
        private String pid;
        private String did;
        /**
         * Save id from the server's "sid" field, sent back with each write; null while no player
         * is logged in.
         */
        private Integer sid;
        private byte[] local;
        private byte[] remote;
        /**
         * Server "t" value from the last login or write reply, 0 when missing.
         */
        private int timestamp;
        private EnumSet<EFlags> flags;
    }

    private final State state = new State();
    /**
     * Created or replaced by updateServersListFromJson; stays null until a reply or Refresh
     * supplies at least one valid server address, and _login and _write assert it is set.
     */
    private Connection connection = null;
    private Handler handler = null;
    /**
     * Earliest elapsedRealtime for the next batched write, set srefresh ms after each finished
     * request.
     */
    private long min = 0;
    /**
     * Latest send time for the current batch. Only the first Write after a request sets it, and
     * each request resets it to 0, so later writes cannot push it back.
     */
    private long max = 0;
    /**
     * elapsedRealtime BATCH_TIME after the most recent Write or ResolveConflict.
     */
    private long target = 0;
    /**
     * End of the back-off after a failure; _check honours it even for FORCE and RECONNECT.
     */
    private long forceMin = 0;
    /**
     * The one pending delayed runnable, so a new schedule can cancel it.
     */
    private Runnable scheduled = null;
    /**
     * Last "Stamp" from the server; optLong makes it 0 when the field is missing.
     */
    private long currentStamp = 0;
    /**
     * elapsedRealtime at which currentStamp was recorded, used by GetServerTime.
     */
    private long stampUpdate = 0;
    /**
     * Milliseconds; Refresh updates it and keeps it at MIN_DELAY or above.
     */
    private long srefresh = MIN_DELAY;
    /**
     * Last state reported to the listener, compared in SetSaveState to skip repeats.
     */
    private ESaveState saveState = ESaveState.DISCONNECTED;

    /**
     * PRESERVE marks data from ResolveConflict that is sent with "conflict" set to 1. FORCE skips
     * the batching wait. CONFLICT blocks writes until ResolveConflict. BUSY marks a _perform round
     * in progress. RECONNECT asks for a logout and a fresh login with the same player id.
     */
    enum EFlags {
        PRESERVE, FORCE, CONFLICT, BUSY, RECONNECT
    }

    /**
     * Blocks on state until the worker thread has created handler, so the handler assertion in
     * _schedule holds for every later call; PostInit runs only after that.
     */
    public Saves( Communicator communicator, ISaves listener ) {
        super( communicator, "Saves" );

        this.listener = listener;

        synchronized ( state ) {
            thread.start();
            try {
                state.wait();
            } catch ( InterruptedException ignore ) {

            }
        }

        PostInit();
    }

    /**
     * True only once a login has completed, not merely after SetPlayerId.
     */
    public boolean IsPlayerSet() {
        synchronized ( state ) {
            return state.pid != null;
        }
    }

    public boolean IsConflictPending() {
        synchronized ( state ) {
            return state.flags.contains(EFlags.CONFLICT);
        }
    }

    /**
     * True while Write data has not yet been taken by a write request, or was put back after a
     * failed one.
     */
    public boolean IsSavePending() {
        synchronized ( state ) {
            return state.local != null;
        }
    }

    /**
     * Only records the wanted player; the actual login or logout happens later on the worker
     * thread. Passing the id that is already logged in sets RECONNECT, so the next rounds log out
     * and log back in to reload the server copy. null asks for a logout once any pending data has
     * been sent.
     */
    public void SetPlayerId( String pid ) {
        if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Preconnecting with player id: " + pid);
        }

        synchronized ( state ) {
            state.tpid = pid;
            if ( state.tpid != null && state.tpid.equals( state.pid ) ) {
                state.flags.add(EFlags.RECONNECT);
            }
            _schedule();
        }
    }

    public void UnsetPlayerId() {
        SetPlayerId( null );
    }

    /**
     * Returns the server copy from the last login, successful write or conflict reply; the
     * assertion means it may be called only while a player is logged in.
     */
    public byte[] Read() {
        synchronized ( state ) {
            Assert.assertNotNull( state.remote );
            return state.remote;
        }
    }

    /**
     * Device id from the last login or write reply; after this device's own successful write it is
     * this device's id.
     */
    public String GetDeviceId() {
        synchronized ( state ) {
            Assert.assertNotNull( state.did );
            return state.did;
        }
    }

    public long GetTimestamp() {
        synchronized ( state ) {
            return state.timestamp;
        }
    }

    public long GetLastResponseTimestamp() {
        return currentStamp;
    }

    /**
     * Adds whole seconds elapsed since the stamp arrived: Stamp 1000 read 2500 ms ago gives 1000 +
     * 2500 / 1000 = 1002, with the fraction dropped. Returns 0 until a nonzero Stamp is received.
     */
    public long GetServerTime() {
        final long cs = currentStamp;
        return cs != 0 ? cs + ( SystemClock.elapsedRealtime() - stampUpdate ) / 1000 : 0;
    }

    /**
     * Throws a RuntimeException unless a player is logged in, no conflict is open and no other
     * player id is waiting to log in. The array replaces any earlier unsent data, so only the
     * newest Write of a batch reaches the server.
     */
    public void Write( byte[] local ) {
        if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Requested write for " + Arrays.toString(local));
        }

        synchronized ( state ) {
            if ( !IsPlayerSet() ) {
                throw new RuntimeException( "Cannot write while not connected." );
            }

            if ( IsConflictPending() ) {
                throw new RuntimeException( "Cannot write while conflict is pending." );
            }

            if ( !state.pid.equals( state.tpid ) ) {
                throw new RuntimeException( "Cannot write while not connected to server with the latest player id." );
            }

            state.local = local;

            // force is false, so this queued change is ignored while the state is CONNECTING or
            // already WRITE_PENDING.
            SetSaveState( ESaveState.WRITE_PENDING, false, true );

            // Example with srefresh 15000: a first Write at time 0 caps the batch at 30000.
            if ( max == 0 ) {
                max = SystemClock.elapsedRealtime() + srefresh * MAX_BATCH_MUL;
            }

            // A Write at 0 gives target 3000, and one at 2000 moves it to 5000. _check uses
            // min(target, max), so steady writes still leave by max, and never before min or
            // forceMin.
            target = SystemClock.elapsedRealtime() + BATCH_TIME;

            _schedule();
        }
    }

    /**
     * Valid only while CONFLICT is set and sid matches the id given to OnSavesConflict. local
     * becomes the data to send, and with preserve it goes out with "conflict" set to 1. Clearing
     * CONFLICT lets _write run again, with the same batching as Write.
     */
    public void ResolveConflict( int sid, byte[] local, boolean reset, boolean preserve ) {
        if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Requested" + ( reset ? " local " : " " ) + "conflict(" + sid + ") resolution with " + Arrays.toString(local));
        }

        synchronized ( state ) {
            Assert.assertNotNull( state.sid );

            if ( !IsConflictPending() ) {
                throw new RuntimeException( "No conflict to resolve." );
            }

            if ( sid != state.sid ) {
                throw new RuntimeException( "Conflict id does not match." );
            }

            state.local = local;

            if ( preserve ) {
                state.flags.add(EFlags.PRESERVE);
            }

            state.flags.remove(EFlags.CONFLICT);

            SetSaveState( ESaveState.WRITE_PENDING, false, true );

            if ( max == 0 ) {
                max = SystemClock.elapsedRealtime() + srefresh * MAX_BATCH_MUL;
            }

            target = SystemClock.elapsedRealtime() + BATCH_TIME;

            _schedule();
        }
    }

    /**
     * Does nothing without a logged-in player or pending data, or while a conflict is open. FORCE
     * makes _check ignore target, max and min, so the write starts as soon as any back-off in
     * forceMin has passed.
     */
    public void Flush() {
        if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Forcing write to server");
        }

        synchronized ( state ) {
            if ( state.pid == null || state.local == null || state.flags.contains(EFlags.CONFLICT) ) {
                return;
            }

            state.flags.add(EFlags.FORCE);

            _schedule();
        }
    }

    /**
     * Produces zlib-format output with a default Deflater, draining it through a 1024-byte buffer
     * until finished; end releases the deflater's native memory.
     */
    private byte[] compress( byte[] original ) {
        if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Original: " + original.length);
        }

        Deflater deflater = new Deflater();
        deflater.setInput( original );

        final ByteArrayOutputStream baos = new ByteArrayOutputStream( original.length );
        deflater.finish();

        byte[] buffer = new byte[ 1024 ];
        while ( !deflater.finished() ) {
            int count = deflater.deflate( buffer );
            baos.write( buffer, 0, count );
        }

        final byte[] result = baos.toByteArray();

        deflater.end();

        if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Compressed: " + result.length);
        }

        return result;
    }

    /**
     * Accepts gzip data, recognised by its two magic bytes, or zlib data as made by compress. Any
     * inflate error or truncated stream returns an empty array instead of throwing, so a bad
     * server save reads as empty.
     */
    private byte[] decompress( byte[] zipped ) {
        if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Original: " + zipped.length);
        }

        Inflater inflater;
        int offset;
        int len;

        // gzip data: skip the 10-byte header and 8-byte trailer, inflate the raw deflate stream
        if ( zipped.length >= 18 && zipped[ 0 ] == 31 && zipped[ 1 ] == ( byte ) 139 ) {
            inflater = new Inflater( true );
            offset = 10;
            len = zipped.length - 18;
        } else {
            inflater = new Inflater();
            offset = 0;
            len = zipped.length;
        }

        inflater.setInput( zipped, offset, len );

        final ByteArrayOutputStream baos = new ByteArrayOutputStream( zipped.length );

        byte[] buffer = new byte[ 1024 ];
        while ( !inflater.finished() ) {
            int count;

            try {
                count = inflater.inflate( buffer );
            } catch ( DataFormatException ex ) {
                inflater.end();
                return "".getBytes();
            }

            // A stream that ends before its final block gives an empty array too.
            if ( count == 0 && ( inflater.needsInput() || inflater.needsDictionary() ) ) {
                inflater.end();
                return "".getBytes();
            }

            baos.write( buffer, 0, count );
        }

        final byte[] result = baos.toByteArray();

        inflater.end();

        if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Decompressed: " + result.length);
        }

        return result;
    }

    /**
     * Returns false, doing nothing, unless a player id is wanted and none is logged in. It sends a
     * save request with an empty save and the MD5 of empty input, then treats "OK" as no cloud
     * save and "fail" with a sid as the stored save. Any other outcome goes to onLoginFailed.
     * Returning true means onFinish will run once the outcome is handled.
     */
    private boolean _login( final Runnable onFinish ) {
        Assert.assertNotNull( connection );

        final String pid;

        synchronized ( state ) {
            if ( state.tpid == null || state.pid != null ) {
                return false;
            }

            pid = state.tpid;

            // force is true so CONNECTING replaces even a pending WRITE_PENDING.
            SetSaveState( ESaveState.CONNECTING, true, true );
        }

        if ( IsTestMode() && Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Connecting with player id: " + pid);

            Log.d(TAG, "Loading player data for: " + pid);
        }

        final JSONObject json = new JSONObject();
        {
            Utils.JSONPut(json, "cm", "save");
            Utils.JSONPut(json, "uid", pid);
            Utils.JSONPut(json, "sh", hash("".getBytes()));
            Utils.JSONPut(json, "save", "");
        }

        // Blocks the worker thread until the server answers; a null response counts as a failure.
        final String response = connection.SyncRequest( new Request.Data( json ) );

        // Every finished request, whatever its result, starts a new srefresh wait and opens a new
        // batch window.
        synchronized ( state ) {
            min = SystemClock.elapsedRealtime() + srefresh;
            max = 0;
        }

        final JSONObject reply = response != null ? Utils.JSONParse( response ) : null;

        if ( reply == null ) {
            onLoginFailed( onFinish );
            return true;
        }

        updateServersListFromJson( reply );
        currentStamp = reply.optLong( "Stamp" );
        stampUpdate = SystemClock.elapsedRealtime();

        final String status = reply.optString("status", "Unknown");

        if ( IsTestMode() && Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Status: " + status);
        }

        switch ( status ) {

            case "OK":
                if ( IsTestMode() && Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
                    Log.d(TAG, "No save in cloud");
                    Log.d(TAG, "Connected successfully.");
                }

                // pid is set only when the callback runs, so IsPlayerSet stays false until then;
                // BUSY also stays set, because onFinish runs at the end of the callback.
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        synchronized ( state ) {
                            state.pid = pid;
                            state.sid = Utils.OptIntFormJson( reply, "sid", 0 );
                            // With no cloud save, Read returns an empty array rather than null.
                            state.remote = "".getBytes();
                            state.timestamp = Utils.OptIntFormJson( reply, "t", 0 );
                            state.did = Communicator().GetDeviceID();
                            state.flags.remove(EFlags.RECONNECT);
                        }

                        if ( listener != null ) {
                            listener.OnPlayerConnect( pid );
                        }

                        SetSaveState( ESaveState.IDLE, true, false );

                        onFinish.run();
                    }
                });
                break;

            case "fail":
                if ( reply.has( "sid" ) ) {
                    final byte[] remote;

                    String save = reply.optString( "save", "" );
                    // An empty save string gives an empty remote without decoding.
                    if ( save.length() == 0 ) {
                        remote = "".getBytes();
                    } else {
                        byte[] decodedSave = null;

                        try {
                            decodedSave = Base64.decode( save );
                        } catch ( Base64DecoderException ignore ) {
                        }

                        // Bad Base64 becomes empty input, which decompress returns as an empty
                        // array.
                        if ( decodedSave == null ) {
                            decodedSave = "".getBytes();
                        }
                        remote = decompress( decodedSave );
                    }

                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            synchronized ( state ) {
                                state.pid = pid;
                                state.sid = Utils.OptIntFormJson( reply, "sid", 0 );
                                state.remote = remote;
                                state.timestamp = Utils.OptIntFormJson( reply, "t", 0 );
                                // Device id reported by the server, "" when missing.
                                state.did = reply.optString( "did", "" );
                                state.flags.remove(EFlags.RECONNECT);
                            }

                            if ( listener != null ) {
                                listener.OnPlayerConnect( pid );
                            }

                            SetSaveState( ESaveState.IDLE, true, false );

                            onFinish.run();
                        }
                    });

                    return true;
                }

                if ( IsTestMode() && Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
                    Log.d(TAG, "No save in cloud");
                }

                onLoginFailed( onFinish );

                return true;

            default:
                onLoginFailed( onFinish );

                return true;
        }

        return true;
    }

    /**
     * Makes no server request. Returns false while data is pending, so unsent data for the old
     * player goes out first, and also while the same player is still wanted without RECONNECT.
     * Otherwise a callback clears the player fields and flags and reports DISCONNECTED.
     */
    private boolean _logout( final Runnable onFinish ) {
        final String pid;

        synchronized ( state ) {
            if ( state.pid == null || state.local != null ) {
                return false;
            }

            if ( state.pid.equals( state.tpid ) && !state.flags.contains(EFlags.RECONNECT) ) {
                return false;
            }

            pid = state.pid;
        }

        if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Disconnecting with player id: " + pid);
        }

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                synchronized ( state ) {
                    state.pid = null;
                    state.sid = null;
                    state.did = null;
                    state.remote = null;
                    // BUSY stays set here; onFinish clears it right after.
                    state.flags.removeAll(Arrays.asList(EFlags.RECONNECT, EFlags.FORCE, EFlags.PRESERVE, EFlags.CONFLICT));
                }

                if ( listener != null ) {
                    listener.OnPlayerDisconnect();
                }

                SetSaveState( ESaveState.DISCONNECTED, true, false );

                onFinish.run();
            }
        });

        return true;
    }

    /**
     * Returns false without a logged-in player or pending data, or during a conflict. It moves the
     * pending data and its PRESERVE and FORCE flags out of State before sending, so Writes made
     * during the request form a new batch. The save is zlib-compressed, Base64-encoded and sent
     * with the MD5 hex of the encoded text.
     */
    private boolean _write( final Runnable onFinish ) {
        final byte[] local;
        final boolean preserve;
        final boolean force;

        synchronized ( state ) {
            if ( state.pid == null || state.local == null || state.flags.contains(EFlags.CONFLICT) ) {
                return false;
            }

            local = state.local;
            state.local = null;

            preserve = state.flags.contains(EFlags.PRESERVE);
            force = state.flags.contains(EFlags.FORCE);

            // If the send fails, onWriteFailed puts these flags back with the data.
            state.flags.removeAll(Arrays.asList(EFlags.PRESERVE, EFlags.FORCE));

            SetSaveState( ESaveState.WRITING, true, true );
        }

        Assert.assertNotNull( connection );

        final String saveEncoded = Base64.encode( compress( local ) );

        final String hash;

        try {
            MessageDigest md5md;
            md5md = MessageDigest.getInstance( "MD5" );
            hash = Utils.AsHex( md5md.digest( saveEncoded.getBytes() ) );
        } catch ( NoSuchAlgorithmException ignored ) {
            throw new RuntimeException( ignored );
        }

        final JSONObject json = new JSONObject();
        {
            Utils.JSONPut(json, "cm", "save");
            Utils.JSONPut(json, "uid", state.pid);
            Utils.JSONPut(json, "sh", hash);
            Utils.JSONPut(json, "save", saveEncoded);
            // The save id from the last login or write reply goes with each write when known.
            if ( state.sid != null ) {
                Utils.JSONPut(json, "sid", state.sid.toString());
            }
            if ( preserve ) {
                Utils.JSONPut(json, "conflict", "1");
            }
        }

        final String response = connection.SyncRequest( new Request.Data( json ) );

        synchronized ( state ) {
            min = SystemClock.elapsedRealtime() + srefresh;
            max = 0;
        }

        final JSONObject reply = response != null ? Utils.JSONParse( response ) : null;

        // No reply: the data is put back with a MIN_DELAY back-off, a connection error is reported
        // and the state returns to IDLE.
        if ( reply == null ) {
            onWriteFailed( local, preserve, force );

            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if ( listener != null ) {
                        listener.OnSavesConnectionError();
                    }

                    SetSaveState( ESaveState.IDLE, true, false );

                    onFinish.run();
                }
            });

            return true;
        }

        updateServersListFromJson( reply );
        currentStamp = reply.optLong( "Stamp" );
        stampUpdate = SystemClock.elapsedRealtime();

        final String status = reply.optString( "status", "Unknown" );

        if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Status: " + status);
        }

        switch ( status ) {
            case "OK":
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        final boolean moreChanges;

                        synchronized ( state ) {
                            state.sid = Utils.OptIntFormJson( reply, "sid", 0 );
                            state.remote = local;
                            state.timestamp = Utils.OptIntFormJson( reply, "t", 0 );
                            state.did = Communicator().GetDeviceID();

                            // Writes made during the request left new data in local, so
                            // WRITE_PENDING is reported and onFinish schedules the next batch.
                            moreChanges = state.local != null;

                            if ( IsTestMode() && Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
                                Log.d(TAG, "Saved successfully. New sid: " + state.sid);
                            }
                        }

                        SetSaveState( moreChanges ? ESaveState.WRITE_PENDING : ESaveState.IDLE, true, false );

                        onFinish.run();
                    }
                });
                break;

            case "fail":
                // A "fail" reply with a sid is a conflict: the server copy becomes remote and
                // CONFLICT stops further writes until ResolveConflict.
                if ( reply.has( "sid" ) ) {
                    if ( IsTestMode() && Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
                        Log.d(TAG, "Conflict while saving");
                    }

                    byte[] save = null;
                    try {
                        save = Base64.decode( reply.optString( "save", "" ) );
                    } catch ( Base64DecoderException ee ) {
                        // As at login, a bad Base64 save is handled as an empty remote save.
                        save = "".getBytes();
                    }
                    final byte[] remote = decompress( save );

                    GetAdSystem().AddCallback( new Runnable() {
                        @Override
                        public void run() {
                            synchronized ( state ) {
                                state.remote = remote;
                                state.sid = Utils.OptIntFormJson( reply, "sid", 0 );
                                state.did = reply.optString( "did", "" );
                                state.timestamp = Utils.OptIntFormJson( reply, "t", 0 );
                                // Clearing local drops even data written while this request was in
                                // flight; the conflict resolution supplies whatever should be
                                // kept.
                                state.local = null;
                                state.flags.add(EFlags.CONFLICT);
                            }

                            if ( listener != null ) {
                                listener.OnSavesConflict( state.sid, state.remote, state.timestamp, state.did );
                            }

                            SetSaveState( ESaveState.CONFLICT, true, false );

                            onFinish.run();
                        }
                    }
                    );

                } else {
                    if ( IsTestMode() && Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
                        Log.d(TAG, "Unknown status");
                    }
                    // A "fail" reply with no sid puts the data back, as a failed request does.
                    onWriteFailed( local, preserve, force );
                    // onFinish runs directly on the worker thread here, while the IDLE state
                    // change is queued.
                    SetSaveState( ESaveState.IDLE, true, true );
                    onFinish.run();
                }
                break;
            default:
                if ( Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
                    Log.d(TAG, "Unknown status");
                }
                // Any other status is handled like a failed request: data restored, 15 s back-off.
                onWriteFailed( local, preserve, force );
                SetSaveState( ESaveState.IDLE, true, true );
                onFinish.run();
         }

        return true;
    }

    /**
     * Returns the milliseconds to wait before the next _perform, or -1 when nothing is due. FORCE
     * or RECONNECT waits only for forceMin. When the logged-in player is the wanted one, or
     * neither is set, and data is pending, it waits for the latest of min(target, max), min and
     * forceMin. Any other case means a login or logout is due and waits only for forceMin.
     */
    private long _check() {
        synchronized ( state ) {
            if ( !Collections.disjoint(EnumSet.of(EFlags.FORCE, EFlags.RECONNECT), state.flags) ) {
                return Math.max( forceMin - SystemClock.elapsedRealtime(), 0 );
            }

            if ( state.tpid != null || state.pid == null ) {
                if ( state.tpid == null || state.tpid.equals( state.pid ) ) {
                    if ( state.local == null ) {
                        return -1;
                    }

                    long next = 0;
                    // Example at time 10000: target 13000, max 40000, min 25000 and forceMin 0
                    // give next 25000, so it waits 15000 ms.
                    next = Math.max( next, Math.min( target, max ) );
                    next = Math.max( next, min );
                    next = Math.max( next, forceMin );
                    next -= SystemClock.elapsedRealtime();

                    return Math.max( next, 0 );
                }
            }

            return Math.max( forceMin - SystemClock.elapsedRealtime(), 0 );
        }
    }

    /**
     * Skipped while a round is BUSY; onFinish calls it again when the round ends.
     */
    private void _schedule() {
        synchronized ( state ) {
            if ( state.flags.contains(EFlags.BUSY) ) {
                return;
            }

            final long next = _check();
            if ( next < 0 ) {
                return;
            }

            _schedule( next );
        }
    }

    /**
     * Cancels any earlier pending runnable, so at most one _perform is waiting, and a new call can
     * shorten or lengthen the wait.
     */
    private void _schedule( long delay ) {
        Assert.assertNotNull( handler );

        synchronized ( state ) {
            if ( scheduled != null ) {
                handler.removeCallbacks( scheduled );
                scheduled = null;
            }

            if ( IsTestMode() && Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
                Log.d(TAG, "Scheduling after " + delay * 1e-3 + " seconds");
            }

            scheduled = new Runnable() {
                @Override
                public void run() {
                    synchronized ( state ) {
                        // Clears the field only if no newer runnable has replaced this one.
                        if ( scheduled == this ) {
                            scheduled = null;
                        }
                    }

                    _perform();
                }
            };

            handler.postDelayed( scheduled, delay );
        }
    }

    /**
     * Checks again on the worker thread, because flags and times may have changed since posting,
     * and reposts if it is still early. Trying write, then logout, then login sends data for the
     * current player before any switch. A change to another player then takes a logout round
     * followed by a login round.
     */
    private void _perform() {
        synchronized ( state ) {
            if ( state.flags.contains(EFlags.BUSY) ) {
                return;
            }

            long next = _check();

            if ( next < 0 ) {
                return;
            }

            if ( next > 0 ) {
                _schedule( next );
                return;
            }

            // Set before the lock is released, so an overlapping _perform or _schedule returns
            // early.
            state.flags.add(EFlags.BUSY);
        }

        // Each step that returns true runs this once, from a callback or directly, to end the
        // round.
        final Runnable onFinish = new Runnable() {
            @Override
            public void run() {
                synchronized ( state ) {
                    state.flags.remove(EFlags.BUSY);
                    _schedule();
                }
            }
        };

        if ( _write( onFinish ) ) return;
        if ( _logout( onFinish ) ) return;
        if ( _login( onFinish ) ) return;

        onFinish.run();
    }

    /**
     * Hex MD5 digest; used for the empty save sent at login.
     */
    private String hash( byte[] bytes ) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignored) {
            Assert.fail("MD5 not supported");
            return null;
        }
        final byte[] digest = md5.digest(bytes);
        return Utils.AsHex(digest);
    }

    /**
     * Reads the "SV" array of Base64 strings, each a base address to which a fixed path is
     * appended. Bad entries are skipped, and if SV is missing or yields nothing the current
     * connection stays. Otherwise a new Connection replaces the old one, and only the first
     * creation reports OnSavesModuleReady.
     */
    private void updateServersListFromJson( final JSONObject json ) {
        final JSONArray jsonArray;
        try {
            jsonArray = json.getJSONArray("SV");
        } catch ( JSONException ignored ) {
            return;
        }

        if ( jsonArray.length() == 0 )
            return;

        final ArrayList<URL> urlList = new ArrayList<>();

        for ( int i = 0; i < jsonArray.length(); i++ ) {
            final String encodedUrl;
            try {
                encodedUrl = jsonArray.getString( i );
            } catch ( JSONException ignored ) {
                continue;
            }

            final byte[] url;
            try {
                url = Base64.decode( encodedUrl );
            } catch ( Base64DecoderException ignored ) {
                continue;
            }

            final String address = new String( url, Charset.forName( "UTF-8" ) ) + "/UDS/update_hd.php";

            final URL server;
            try {
                server = new URL( address );
            } catch ( MalformedURLException ignored ) {
                continue;
            }

            urlList.add( server );
        }

        if ( urlList.size() == 0 ) {
            return;
        }

        // True only when no connection existed before this call.
        final boolean initalize = connection == null;

        connection = new Connection( urlList.toArray( new URL[ urlList.size() ] ) );

        if ( initalize ) {
            GetAdSystem().AddCallback( new Runnable() {
                @Override
                public void run() {
                    if ( listener != null )
                        listener.OnSavesModuleReady();
                }
            } );
        }
    }

    /**
     * Sets a MIN_DELAY back-off; with tpid still set and pid null, _check then waits about 15000
     * ms and the login is tried again.
     */
    private void onLoginFailed( final Runnable onFinish ) {
        if ( IsTestMode() && Communicator().LogLevelEnabled( Parameters.ELogLevels.ALL ) ) {
            Log.d(TAG, "Couldn't connect");
        }

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                synchronized ( state ) {
                    forceMin = SystemClock.elapsedRealtime() + MIN_DELAY;
                }

                if ( listener != null ) {
                    listener.OnPlayerConnectionError();
                }

                SetSaveState( ESaveState.DISCONNECTED, true, false );

                onFinish.run();
            }
        });
    }

    /**
     * Puts the data of a failed or refused write back, unless newer data was written meanwhile,
     * with its PRESERVE and FORCE flags; forceMin then delays the retry by MIN_DELAY.
     */
    private void onWriteFailed( final byte[] local, boolean preserve, boolean force ) {
        synchronized ( state ) {
            if ( state.local == null ) {
                state.local = local;

                if ( preserve ) {
                    state.flags.add(EFlags.PRESERVE);
                }

                if ( force ) {
                    state.flags.add(EFlags.FORCE);
                }
            }

            forceMin = SystemClock.elapsedRealtime() + MIN_DELAY;
        }
    }

    /**
     * Tells the listener only on a real change. With force false, the change is also dropped while
     * the current state is CONNECTING or WRITE_PENDING. runOnMainThread queues the change through
     * AddCallback; otherwise it runs on the calling thread, which the code does only from inside
     * queued callbacks.
     */
    private void SetSaveState( final ESaveState newState, boolean force, boolean runOnMainThread ) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized ( state ) {
                    if (saveState == newState) {
                        return;
                    }

                    if ( !force && ( saveState == ESaveState.CONNECTING || saveState == ESaveState.WRITE_PENDING ) )
                        return;

                    saveState = newState;
                }

                if ( listener != null ) {
                    listener.OnSavesStateChanged(newState);
                }
            }
        };

        if ( runOnMainThread ) {
            GetAdSystem().AddCallback( run );
        } else {
            run.run();
        }
    }


    /**
     * Applies the server list and srefresh from a JSON number or numeric string, never below
     * MIN_DELAY: "5000" gives 15000, 60000 stays 60000, and a non-numeric string leaves srefresh
     * unchanged.
     */
    @Override
    protected void Refresh( int event, JSONObject json ) {
        updateServersListFromJson( json );

        Number parsedRefresh = null;
        // This local shadows the field, which is why the assignment below uses this.srefresh.
        Object srefresh = json.opt( "srefresh" );

        if ( srefresh instanceof Number ) {
            parsedRefresh = ( Number )srefresh;
        } else if ( srefresh instanceof String ) {
            try {
                parsedRefresh = Integer.valueOf( ( String )srefresh );
            } catch ( NumberFormatException ignore ) { }
        }

        if ( parsedRefresh != null ) {
            this.srefresh = Math.max( parsedRefresh.intValue(), MIN_DELAY );
        }
    }

    /**
     * Only the server list is applied from the cache; srefresh keeps its current value.
     */
    @Override
    protected void RefreshFromCache( JSONObject json, long beginCache, long endCache ) {
        updateServersListFromJson( json );
    }
}
