/*
 * Keeps a list of downloadable content files, each a name mapped to an expected MD5 hex, a server
 * subfolder and a size, and downloads or checks those files under the app's "dlc" folder. The
 * constructor fills the list from SharedPreferences or from a bundled DLCs.json asset, and Refresh
 * starts UpdateDLC to fetch a newer list when the server reports a different version. Downloads
 * and checks run as Communicator tasks and return an id at once. Each download writes to path +
 * ".tmp", checks its MD5 against the list, then renames it into place. Every listener call is
 * queued through GetAdSystem().AddCallback, and the lists, servers and vCode are shared between
 * the caller's thread and those tasks.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

public class DLC extends Module {
    private static final String TAG = "AdSystem: DLC";

    /**
     * Base URLs that are tried in order as mirrors; a source URL is built as server + subFolder +
     * name. The array is set from the comma-split cache or from the "DLC1", "DLC2", ... keys that
     * Refresh reads.
     */
    String[] servers = null;
    /**
     * Version string of the current list, or null when no cache was accepted. Refresh compares it
     * with "DLCV" to decide whether to refetch, and the constructor parses it as an int.
     */
    String vCode = null;
    /**
     * Volatile because UpdateDLC replaces the whole map instead of changing it in place, so
     * readers see either the old list or the new one.
     */
    volatile ConcurrentHashMap<String, DlcObject> dlcs = new ConcurrentHashMap<>();
    /**
     * Keyed by DlcObject.id and holding only updates that are queued or running, so that
     * CancelDlcUpdate can reach them; each task removes its entry when it ends.
     */
    ConcurrentHashMap<Integer, DlcObject> dlcsDownloading = new ConcurrentHashMap<>();
    final IDLC listener;
    final Map<Integer, Object> parameters;

    public enum EDlcError {
        UNKNOWN(0),
        NO_INTERNET_CONNECTION(1),
        INSUFFICIENT_STORAGE_AVAILABLE(2);

        private final int value;

        EDlcError(int i) {
            this.value = i;
        }

        public int asInt() {
            return value;
        }
    }

    /**
     * Each method is called from a Runnable queued with GetAdSystem().AddCallback, not directly
     * from the Communicator task doing the work.
     */
    public interface IDLC {
        void OnDlcListUpdated();
        void OnDlcListLoadedFromCache();
        void OnDlcIsFileUpToDate(int dlcId, boolean isUpToDate);

        void OnDlcFileUpdateStart(int dlcId, long fileSize);
        void OnDlcFileUpdateCanceled(int dlcId);
        void OnDlcFileUpdateUpToDate(int dlcId);
        void OnDlcFileUpdateFailed(int dlcId, EDlcError error);
        void OnDlcFileUpdateComplete(int dlcId, String path);

        void OnDlcFileUpdateProgress(int dlcId, long downloaded, long fileSize);
    }

    /**
     * The id comes from a static counter at construction, so each reload of the list gives its
     * entries new ids.
     */
    private static class DlcObject {
        private static int nextId = 1;

        public int id = nextId++;
        public String crc;
        public String subFolder;
        public int size;

        public EDlcError error;
        public volatile boolean cancel;

        /**
         * Missing keys default to "" for the hash, "/" for the subfolder and 0 for the size; for
         * example {"p":"maps","s":250} gives subFolder "maps/" and size 250.
         */
        public DlcObject(JSONObject json) {
            this.crc = json.optString("h", "");
            this.subFolder = json.optString("p", "") + "/";
            this.size = Utils.OptIntFormJson(json, "s", 0);
            this.cancel = false;
        }
    }

    /**
     * The order matters: the cache is loaded first so vCode is known, and only then is the bundled
     * asset tried against it. If the asset is saved, the cache is loaded again so the asset's
     * entries are merged over the existing map.
     */
    public DLC(Communicator comm, IDLC listener, Map<Integer, Object> params) {
        super(comm, "DLC");
        this.listener = listener;
        this.parameters = params;
        boolean isCacheLoaded = LoadDlcListFromCache();
        boolean onCacheLoadedInvoked = false;

        // Passes the cached version + 1 so the asset wins only when it is strictly newer: a cached
        // vCode of "5" needs an asset DLCV of at least 6. With no cache, 0 is passed, which
        // accepts any non-negative asset version.
        if (SaveDlcListFallbackToCache(vCode == null ? 0 : Integer.parseInt(vCode) + 1) && LoadDlcListFromCache()) {
            onCacheLoadedInvoked = true;
        } else if (isCacheLoaded) {
            onCacheLoadedInvoked = true;
        }

        PostInit();
        // The loaded-from-cache callback is queued only after PostInit has run, and only if at
        // least one load succeeded.
        if (onCacheLoadedInvoked) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnDlcListLoadedFromCache();
                    }
                }
            });
        }
    }

    /**
     * Saves the file under its list name.
     */
    public int UpdateDlcFile(String name, boolean overwrite) {
        return UpdateDlcFile(name, name, overwrite);
    }

    /**
     * Returns the id at once, or -1 when the name is not in the list; the download itself runs on
     * a Communicator task and reports its outcome through listener callbacks.
     */
    public int UpdateDlcFile(String name, String saveName, boolean overwrite) {
        final DlcObject dlc = dlcs.get(name);
        if (dlc == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.w(TAG, "No dlc with name " + name);
            return -1;
        }

        // Registering the object before the task is queued lets CancelDlcUpdate reach it right
        // away. Resetting the flag stops an earlier cancel from ending this run.
        dlcsDownloading.put(dlc.id, dlc);
        dlc.cancel = false;

        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                final String path = GetPathToDlcFolder() + saveName;
                // The download is skipped only when overwrite is false, the file exists and its
                // MD5 equals dlc.crc. GetFileHash returns "" on failure, which differs from any
                // non-empty crc, so a file that cannot be read is treated as out of date.
                if (overwrite || !FileExists(path) || GetFileHash(path).compareTo(dlc.crc) != 0) {
                    Assert.assertNotNull(servers);
                    // Each server acts as a mirror; the loop below stops at the first one whose
                    // result passes the hash check.
                    final String[] sources = new String[servers.length];
                    for (int i = 0; i < servers.length; ++i)
                        sources[i] = servers[i] + dlc.subFolder + name;

                    boolean error = true;
                    int bytesRead;
                    long totalLength = 0;
                    File localFile = null;

                    // A .tmp file left from an earlier run is resumed: its length becomes the
                    // start offset of a Range request, and the output is opened in append mode.
                    boolean fileExists = false;
                    try {
                        localFile = new File(path + ".tmp");
                        fileExists = localFile.exists();
                    } catch (Exception ignored) {
                    }
                    long fileSize = fileExists ? localFile.length() : 0;

                    // The list's size is multiplied by 1000 to get bytes, so "s" = 250 gives
                    // 250000.
                    final long dlcSize = dlc.size * 1000; //in bytes

                    // Only the part still missing must fit. With 250000 bytes expected and 100000
                    // already in the .tmp file, more than 150000 free bytes are needed.
                    if (EnoughSpaceForFile(dlcSize - fileSize)) {
                        boolean sentStartCallback = false;
                        for (String src : sources) {
                            // The error is reset for each source, so a failure reports the cause
                            // from the last source tried.
                            dlc.error = EDlcError.UNKNOWN;
                            if (dlc.cancel) {
                                error = false;
                                break;
                            }

                            InputStream input = null;
                            OutputStream output = null;
                            try {
                                URL url = new URL(src);
                                URLConnection connection = url.openConnection();
                                connection.setUseCaches(false);
                                if (fileExists) {
                                    // The result is checked by hash after the transfer, so a
                                    // response that does not continue the existing bytes ends in
                                    // the .tmp file being deleted below.
                                    connection.setRequestProperty("Range", "bytes=" + fileSize + "-");
                                }
                                connection.connect();

                                // The start callback is sent once per update, after the first
                                // connection that succeeds, and carries the size from the list
                                // rather than a size from the server.
                                if (!sentStartCallback) {
                                    sentStartCallback = true;
                                    GetAdSystem().AddCallback(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.OnDlcFileUpdateStart(dlc.id, dlcSize);
                                            }
                                        }
                                    });
                                }

                                input = new BufferedInputStream(connection.getInputStream());
                                output = new FileOutputStream(path + ".tmp", fileExists);

                                // Reads 1 KB at a time and queues one progress callback per chunk.
                                // The downloaded count includes the resumed offset, so it can be
                                // compared with dlcSize.
                                byte[] data = new byte[1024];
                                totalLength = 0;

                                boolean isError = false;
                                while ((bytesRead = input.read(data)) != -1) {
                                    totalLength += bytesRead;
                                    // Cancel is checked after each read and before the chunk is
                                    // written, so that chunk is dropped and the .tmp file is kept
                                    // for a later resume.
                                    if (dlc.cancel) {
                                        error = false;
                                        isError = true;
                                        break;
                                    }

                                    final long downloaded = fileSize + totalLength;
                                    GetAdSystem().AddCallback(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.OnDlcFileUpdateProgress(dlc.id, downloaded, dlcSize);
                                            }
                                        }
                                    });

                                    // A failed write is taken as lack of storage: error stays true
                                    // and the update fails with INSUFFICIENT_STORAGE_AVAILABLE.
                                    try {
                                        output.write(data, 0, bytesRead);
                                    } catch (IOException e) {
                                        isError = true;
                                        error = true;

                                        dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;

                                        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                                            Log.e(TAG, "Device does not have enough space to download dlc with id: " + dlc.id);
                                        break;
                                    }
                                }
                                // Lack of storage ends the whole source loop, since another mirror
                                // cannot free space.
                                if (dlc.error == EDlcError.INSUFFICIENT_STORAGE_AVAILABLE) {
                                    output.close();
                                    input.close();
                                    break;
                                }
                                output.flush();
                                output.close();
                                input.close();

                                // At this point isError can only have been set by a cancel.
                                if (isError)
                                    break;

                                // On a hash mismatch the .tmp file is deleted and the resume state
                                // is cleared, so the next source starts from byte 0. If no source
                                // is left, error is still true and the update fails with UNKNOWN.
                                if (!FileExists(path + ".tmp") || GetFileHash(path + ".tmp").compareTo(dlc.crc) != 0) {
                                    (new File(path + ".tmp")).delete();
                                    fileExists = false;
                                    fileSize = 0;
                                    continue;
                                }

                                (new File(path)).delete();
                                (new File(path + ".tmp")).renameTo(new File(path));

                                // The entry is removed before the complete callback, so a later
                                // CancelDlcUpdate with this id does nothing.
                                dlcsDownloading.remove(dlc.id);
                                GetAdSystem().AddCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.OnDlcFileUpdateComplete(dlc.id, path);
                                    }
                                });

                                error = false;
                                break;
                            } catch (Exception e) {
                                // Any exception while connecting or reading is reported as
                                // NO_INTERNET_CONNECTION; the streams are closed and the loop
                                // moves on to the next source.
                                dlc.error = EDlcError.NO_INTERNET_CONNECTION;
                                try {
                                    if (input != null) input.close();
                                    if (output != null) output.close();
                                } catch (IOException ignored) {
                                }
                                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED))
                                    Log.e(TAG, "Download(" + name + ") failed form source: " + src);
                            }
                        }
                    } else {
                        // The free-space check failed, so no source is tried and the update fails.
                        dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;
                    }

                    // Reached after the source loop ends, whatever the result, so the entry is
                    // dropped here.
                    dlcsDownloading.remove(dlc.id);

                    // A cancel is checked before the error flag, so a cancelled run reports
                    // OnDlcFileUpdateCanceled and not a failure.
                    if (dlc.cancel) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.OnDlcFileUpdateCanceled(dlc.id);
                            }
                        });
                    } else if (error) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.OnDlcFileUpdateFailed(dlc.id, dlc.error);
                            }
                        });
                        return;
                    }
                } else {
                    // The file on disk already matches, so no download is needed.
                    dlcsDownloading.remove(dlc.id);
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.OnDlcFileUpdateUpToDate(dlc.id);
                        }
                    });
                }

            }
        }, 0L);
        return dlc.id;
    }


    /**
     * Only sets a flag, which the worker checks before each source and after each chunk. Unknown
     * or finished ids are ignored, and the .tmp file is left for a later resume.
     */
    public void CancelDlcUpdate(int dlcId) {
        DlcObject dlcObject = dlcsDownloading.get(dlcId);
        if (dlcObject != null) dlcObject.cancel = true;
    }

    /**
     * Checks only the list of known files, not what is on disk.
     */
    public boolean DlcFileExists(String name) {
        return dlcs.containsKey(name);
    }

    public int DlcFileUpToDate(String name) {
        return DlcFileUpToDate(name, name);
    }

    /**
     * Returns the id at once, or -1 for an unknown name; the hash comparison runs on a
     * Communicator task and the result arrives through OnDlcIsFileUpToDate.
     */
    public int DlcFileUpToDate(String name, String saveName) {
        final DlcObject dlc = dlcs.get(name);

        if (dlc == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) Log.w(TAG, "No dlc with name " + name);
            return -1;
        }

        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                final boolean upToDate = FileExists(GetPathToDlcFolder() + saveName) &&
                        GetFileHash(GetPathToDlcFolder() + saveName).compareTo(dlc.crc) == 0;
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnDlcIsFileUpToDate(dlc.id, upToDate);
                        }
                    }
                });
            }
        }, 0L);

        return dlc.id;
    }

    /**
     * Returns the raw "s" value, which UpdateDlcFile multiplies by 1000 to get bytes, or -1 when
     * the name is unknown.
     */
    public int DlcFileSize(String name) {
        DlcObject dlc = dlcs.get(name);
        if (dlc != null) {
            return dlc.size;
        } else return -1;
    }

    /**
     * Uses the app-specific external "dlc" directory and falls back to the internal files
     * directory when that returns null. The path always ends in "/" so file names can be appended
     * to it.
     */
    public String GetPathToDlcFolder() {
        File folder = GetAdSystem().GetActivity().getExternalFilesDir("dlc");
        if (folder == null) {
            folder = new File(GetAdSystem().GetActivity().getFilesDir(), "dlc");
            folder.mkdirs();
        }
        Assert.assertNotNull(folder);
        return folder.getAbsolutePath() + "/";
    }

    /**
     * Asks the server for the list, sending DLC_MAX_VERSION as "vcode" and format "2".
     */
    void UpdateDLC() {
        JSONObject json = new JSONObject();
        Utils.JSONPut(json, "cm", "DLC");
        Utils.JSONPut(json, "vcode", Integer.toString((int) parameters.get(Parameters.EKey.DLC_MAX_VERSION)));
        Utils.JSONPut(json, "format", "2");

        Connection().RequestStartWithListener(new Request.Data(json), new Request.Listener() {
            @Override
            protected void OnResponseValidated(String response) {
                JSONObject json = Utils.JSONParse(response);
                if (json == null) return;
                // Only a response with dataResponce 1 and a "Files" object changes anything. vCode
                // keeps its old value when "DLCV" is missing.
                int dataResponce = Utils.OptIntFormJson(json, "dataResponce", 0);
                if (dataResponce != 1) return;
                vCode = json.optString("DLCV", vCode);

                JSONObject files = json.optJSONObject("Files");
                if (files == null) return;

                // The new list is built in its own map and swapped in whole, so readers never see
                // a half-filled list.
                ConcurrentHashMap<String, DlcObject> incomeDlcs = new ConcurrentHashMap<>();

                Iterator<String> keys = files.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    JSONObject value = files.optJSONObject(name);
                    incomeDlcs.put(name, new DlcObject(value));
                }

                dlcs = incomeDlcs;

                // The current servers are saved with the list because this response does not carry
                // them.
                SaveDlcListToCache(files, vCode, Integer.toString((int) parameters.get(Parameters.EKey.DLC_MIN_VERSION)),
                        servers);

                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.OnDlcListUpdated();
                    }
                });
            }
        });
    }

    /**
     * Reads key "DLC" + part, such as "DLC1", and Base64-decodes it. It returns null when the key
     * is missing or cannot be decoded, which ends the loop in Refresh.
     */
    private String GetDlcFromJson(JSONObject json, long part) {
        try {
            return new String(Base64.decode(json.getString("DLC" + part)));
        } catch (Base64DecoderException | JSONException ignored) {
            return null;
        }
    }

    /**
     * Reads the bundled DLCs.json asset and writes its list to the cache. It returns false when
     * the asset is missing, cannot be read or parsed, is older than vcode, or lacks "DLCV", "min",
     * "Files" or the "DLC" server array.
     */
    private boolean SaveDlcListFallbackToCache(int vcode) {
        String response;
        try {
            final InputStream stream = GetAdSystem().GetActivity().getAssets().open("DLCs.json");
            if (stream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                StringBuilder data = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    data.append(line);
                }
                reader.close();
                response = data.toString();
            } else
                return false;

            JSONObject jsonObject = new JSONObject(response);

            String appVCode = jsonObject.optString("DLCV", null);

            // The asset is accepted only when its version is at least vcode.
            if (appVCode == null || vcode > Integer.parseInt(appVCode))
                return false;

            String noDlcAfter = jsonObject.optString("min", null);
            JSONObject files = jsonObject.optJSONObject("Files");
            JSONArray servers = jsonObject.optJSONArray("DLC");
            String[] serverArr = null;
            if (servers != null) serverArr = new String[servers.length()];
            if (serverArr != null)
                for (int i = 0; i < servers.length(); ++i) {
                    serverArr[i] = servers.optString(i);
                }

            if (files == null || serverArr == null || noDlcAfter == null)
                return false;
            else
                SaveDlcListToCache(files, appVCode, noDlcAfter, serverArr);

        } catch (IOException | JSONException ignored) {
            return false;
        }

        return true;
    }

    /**
     * Servers are stored as one comma-joined string. The list fields are written only when files,
     * version and minimum are all non-null, which lets Refresh pass nulls to update the servers
     * alone. The app version is always stamped, and apply() writes to disk asynchronously.
     */
    void SaveDlcListToCache(JSONObject files, String appVCode, String noDlcAfter, String[] servers) {
        String serverList = "";
        if (servers != null) {
            StringBuilder builder = new StringBuilder();
            for (String i : servers) {
                builder.append(i).append(",");
            }
            builder.setLength(builder.length() - 1);
            serverList = builder.toString();
        }
        // Serializes preference edits from the constructor, network callbacks and Communicator
        // tasks.
        synchronized (this) {
            SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
            if (servers != null)
                editor.putString("DLCServersCache", serverList);
            if (files != null && appVCode != null && noDlcAfter != null) {
                editor.putString("DLCVMinCache", noDlcAfter);
                editor.putString("DLCVCache", appVCode);
                editor.putString("DLCCache", files.toString());
            }
            editor.putString("DLCAppVersion", Device.APP_VERSION);
            editor.apply();
        }
    }

    /**
     * Returns false when the cache was written by another app version, in which case vCode is
     * cleared. It also returns false when the cached minimum is below DLC_MIN_VERSION or when the
     * version, list or servers are missing. Entries are put into the existing map, so they merge
     * with any already there.
     */
    boolean LoadDlcListFromCache() {
        try {
            SharedPreferences prefs = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);

            String appVersion = prefs.getString("DLCAppVersion", "-1");
            boolean haveToUpdate = !appVersion.equals(Device.APP_VERSION);
            if (haveToUpdate) {
                vCode = null;
                return false;
            }

            String noDLCAfter = prefs.getString("DLCVMinCache", "-1");
            // With no cached minimum the default "-1" gives -1, which is rejected unless
            // DLC_MIN_VERSION is -1 or lower.
            int noDlcAfterInt = Integer.valueOf(noDLCAfter);

            if (noDlcAfterInt < (int) parameters.get(Parameters.EKey.DLC_MIN_VERSION)) return false;

            vCode = prefs.getString("DLCVCache", null);
            String dlcs_is = prefs.getString("DLCCache", null);
            String servers_is = prefs.getString("DLCServersCache", null);

            if (vCode == null || dlcs_is == null || servers_is == null) return false;
            else {
                // Splits the comma-joined string written by SaveDlcListToCache back into the
                // array.
                servers = servers_is.split(",");

                JSONObject json = new JSONObject(dlcs_is);

                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String jsonKey = keys.next();
                    JSONObject value = json.optJSONObject(jsonKey);
                    dlcs.put(jsonKey, new DlcObject(value));
                }
            }

            return true;
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Returns false on any exception from File, as well as when the file is absent.
     */
    private static boolean FileExists(String path) {
        boolean exists;
        try {
            exists = (new File(path)).exists();
        } catch (Exception ignored) {
            exists = false;
        }

        return exists;
    }

    /**
     * Returns the MD5 as lowercase hex from Utils.AsHex, or "" on any failure.
     */
    private static String GetFileHash(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(path);
            try {
                is = new DigestInputStream(is, md);
                byte[] buffer = new byte[2048];
                // Reading through the DigestInputStream feeds every byte into md; the loop body
                // needs nothing more.
                while (is.read(buffer) != -1) {
                }
            } finally {
                is.close();
            }
            byte[] digest = md.digest();

            return Utils.AsHex(digest);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Collects servers from "DLC1", "DLC2", ... up to the first key that is missing or cannot be
     * decoded; if "DLC1" and "DLC2" exist but "DLC3" does not, there are two servers. The servers
     * are replaced and cached only when at least one was found. A list refetch is queued when
     * there is no version yet or "DLCV" (default "0") differs from vCode.
     */
    @Override
    protected void Refresh(int refreshIndex, JSONObject json) {
        int i = 1;
        List<String> servers = new LinkedList<>();

        while (true) {
            String value = GetDlcFromJson(json, i++);

            if (value == null) {
                break;
            }

            servers.add(value);
        }

        if (servers.size() != 0) {
            this.servers = servers.toArray(new String[servers.size()]);
            SaveDlcListToCache(null, null, null, this.servers);
        }

        if (vCode == null || json.optString("DLCV", "0").compareTo(vCode) != 0) {
            Communicator().PushTask(new Runnable() {
                @Override
                public void run() {
                    UpdateDLC();
                }
            }, 0L);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean EnoughSpaceForFile(long fileSize) {
        StatFs stat = new StatFs(GetPathToDlcFolder());
        long bytesAvailable;
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }

        return bytesAvailable > fileSize;
    }
}
