/*
 * Keeps downloadable files in a local cache folder and fetches them from the server when the
 * requested version differs from the one on record. Versions come from two JSON manifests, one in
 * the cache folder and one bundled with the game; only the cached one is rewritten, after each
 * saved file. Each download is a DownloadRequest, itself a Deferred, kept in activeDownloads by
 * key so repeated requests share it and progress and pending batches can be computed from it.
 * Files are saved on a network thread, while results are delivered on the render thread.
 */
package com.belvivio.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.StreamUtils;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.util.Log;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadManager
{
    /**
     * Entries are never removed, so finished downloads keep counting toward getProgress's total.
     */
    private ObjectMap<String, Deferred> activeDownloads;
    private ObjectMap<String, String> cachedVersions;
    private ObjectMap<String, String> bundledVersions;
    private FileHandle cacheFolder;
    private ApiClient client;

    public DownloadManager(ApiClient client)
    {
        this.client = client;
        activeDownloads = new ObjectMap<>();

        // Without local storage cacheFolder stays null, which isCacheAvailable reports and which
        // makes saveFile discard downloads.
        if(Gdx.files.isLocalStorageAvailable())
        {
            cacheFolder = Gdx.files.local("downloads");

            Log.info("Download manager initialized with cache folder: {0}", cacheFolder.path());

            cachedVersions = readManifest(cacheFolder.child("manifest.txt"));
        }
        else
        {
            cachedVersions = new ObjectMap<>();
        }

        bundledVersions = readManifest(Gdx.files.internal("manifest.txt"));
    }

    private ObjectMap<String, String> readManifest(FileHandle file)
    {
        ObjectMap<String, String> manifest;

        if(!file.exists())
        {
            Log.warning("Manifest file {0} not found.", file.path());

            manifest = new ObjectMap<>();
        }
        else
        {
            Json json = new Json();

            // The manifest is a JSON object mapping each key to its version string.
            manifest = json.fromJson(ObjectMap.class, String.class, file);
        }

        return manifest;
    }

    // Downloads arrive on several network threads at once; one at a time updates the manifest.
    private synchronized void saveFile(String key, Net.HttpResponse response, String version)
    {
        // A missing or non-numeric Content-Length header throws NumberFormatException here, which
        // handleHttpResponse turns into a failed download like the zero-length case.
        long contentLength = Long.parseLong(response.getHeader("Content-Length"));
        Log.info("Received {0} bytes for file {1}, version {2}.", contentLength, key, version);

        if(contentLength == 0)
        {
            throw new RuntimeException("Received 0 bytes for file: " + key);
        }

        // Without local storage there is nowhere to keep the file, so the download just finishes.
        if(!isCacheAvailable())
        {
            return;
        }

        if(!cacheFolder.exists())
        {
            cacheFolder.mkdirs();
        }

        InputStream inputStream = response.getResultAsStream();
        // write(false) overwrites any older copy of the file.
        OutputStream outputStream = cacheFolder.child(key).write(false);

        byte[] buffer = new byte[1024];
        int bytesRead;

        try
        {
            while((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
            {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            StreamUtils.closeQuietly(inputStream);
            StreamUtils.closeQuietly(outputStream);
        }

        // The version is recorded only after the whole body is copied, so a copy that throws
        // leaves the previous manifest entry in place.
        cachedVersions.put(key, version);

        writeManifest();
    }

    private Deferred startDownload(String key, String version)
    {
        // Repeated requests for the same key share one download while it runs; a finished or
        // failed one is replaced by a new download.
        Deferred task = activeDownloads.get(key);

        if(task == null || task.called)
        {
            task = new DownloadRequest(key, version);
            activeDownloads.put(key, task);
        }

        return task;
    }

    private void writeManifest()
    {
        if(!cacheFolder.exists())
        {
            cacheFolder.mkdirs();
        }

        FileHandle manifest = cacheFolder.child("manifest.txt");

        Json json = new Json();

        String manifestJson = json.prettyPrint(
                json.toJson(cachedVersions, cachedVersions.getClass(), String.class));

        manifest.writeString(manifestJson, false);
    }

    /**
     * Returns null for files known only from the bundled manifest, since they are not in the cache
     * folder.
     */
    public FileHandle getCachedFile(String key)
    {
        FileHandle cached;

        if(isCacheAvailable() && cachedVersions.containsKey(key))
        {
            cached= cacheFolder.child(key);
        }
        else
        {
            cached = null;
        }

        return cached;
    }

    /**
     * Compares against the cached version, falling back to the bundled one: with bundled version 3
     * and no cache entry, asking for 3 succeeds at once with null, while asking for 4 starts a
     * download. version must not be null. Without a cache folder nothing is recorded, so any
     * version differing from the bundled one is downloaded again on every call.
     */
    public Deferred requestFile(String key, String version)
    {
        Deferred task;

        String cachedVersion = cachedVersions.get(key, bundledVersions.get(key, null));

        if(!version.equals(cachedVersion))
        {
            Log.info("File {0} version {1} does not match existing version {2}, beginning download.",
                    key, version, cachedVersion);

            task = startDownload(key, version);
        }
        else
        {
            Log.info("File {0} version {1} found in cache.", key, version);

            task = Deferred.succeed(null);
        }

        return task;
    }

    public boolean isCacheAvailable()
    {
        return cacheFolder != null;
    }

    /**
     * Snapshot of downloads not yet finished; ones started later are not part of the returned
     * batch.
     */
    public Deferred getPendingBatch()
    {
        Deferred result;

        Array<Deferred> pending = new Array<>();

        for(ObjectMap.Entry<String, Deferred> entry : activeDownloads)
        {
            if(!entry.value.called)
            {
                pending.add(entry.value);
            }
        }

        if(pending.size > 0)
        {
            result = new DeferredAll(pending);
        }
        else
        {
            result = Deferred.succeed(null);
        }

        return result;
    }

    /**
     * Fraction of tracked downloads that have finished: with 4 tracked and 1 still running, 1 -
     * 1/4 gives 0.75. No downloads at all counts as complete.
     */
    public float getProgress()
    {
        float progress;

        if(activeDownloads.size == 0)
        {
            progress = 1;
        }
        else
        {
            float inProgress = 0;

            for(ObjectMap.Entry<String, Deferred> entry : activeDownloads)
            {
                if(!entry.value.called)
                {
                    inProgress++;
                }
            }

            progress = 1 - (inProgress / activeDownloads.size);
        }

        return progress;
    }

    /**
     * Each instance is both the download's listener and its Deferred, which fires with true or
     * false.
     */
    private class DownloadRequest
            extends Deferred
            implements Net.HttpResponseListener
    {
        private String key;
        private String version;

        public DownloadRequest(String key, String version)
        {
            this.key = key;
            this.version = version;

            Log.debug("Requesting download: " + key);
            // The request goes out as soon as the object is built, as a GET to the server URL with
            // the key as its endpoint.
            client.sendRequest(key, "GET", this);
        }

        @Override
        public void cancelled()
        {
            finish(true);
        }

        /**
         * Shows the error on the render thread, preferring a JSON message field over the raw text,
         * then finishes with false.
         */
        @Override
        public void failed(Throwable t)
        {
            final String message = t.getMessage();

            Gdx.app.postRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    String error = message;

                    // Try getting a message out of a JSON response
                    try
                    {
                        error = new JsonReader().parse(error).getString("message");
                    }
                    catch(Exception e)
                    {
                    }

                    ConfirmScreen.showError(error);
                }
            });

            finish(false);

        }

        @Override
        public void handleHttpResponse(Net.HttpResponse httpResponse)
        {
            // A file that cannot be saved fails the download, so it does not stay pending.
            try
            {
                saveFile(key, httpResponse, version);
            }
            catch(RuntimeException e)
            {
                failed(e);
                return;
            }

            finish(true);
        }

        /**
         * Fires on the render thread, as ApiClient's results do, since this listener runs on a
         * network thread.
         */
        private void finish(final boolean result)
        {
            Gdx.app.postRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    callback(result);
                }
            });
        }
    }
}
