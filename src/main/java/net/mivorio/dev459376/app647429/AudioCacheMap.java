/*
 * Holds the cache items in insertion order, keyed by source URI, and guards them with the object's
 * monitor. Setters create an item on first use through obtain. Getters never add one and fall back
 * to CacheItem.emptyItem(). writeTo and readFrom give a versioned binary form for the private
 * file, while writeToParcel and CREATOR carry the same fields, without the version, inside
 * intents. Status changes are reported to a single listener after the lock is released.
 */
package net.mivorio.dev459376.app647429;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's data: items keyed by source URI. It travels in intents to and from
 * AudioCacheSaver and AudioCacheLoader, and those write and read it with writeTo and readFrom.
 * The downloaded files live in the app's directory on external storage.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A map that holds nothing and ignores every change.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(true);

    /**
     * Written first by writeTo, and readFrom rejects any other value, so a change to the field
     * layout needs a new number here.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Insertion order is kept by writeTo and writeToParcel and restored by the readers, so a round
     * trip keeps the order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Only EMPTY is read-only; obtain then returns null, which turns every setter into a no-op.
     */
    private final boolean readOnly;
    private StatusListener statusListener;

    public AudioCacheMap() {
        this(false);
    }

    private AudioCacheMap(final boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev459376.app647429/cache").getAbsolutePath();
    }

    @Override
    public synchronized CacheItem getItem(final String fromPath) {
        CacheItem item = fromPath != null ? items.get(fromPath) : null;
        return item != null ? item : CacheItem.emptyItem();
    }

    /**
     * @return the item for the URI, added when unknown; null for a missing URI or a read-only map
     */
    private CacheItem obtain(final String fromPath) {
        // Not synchronized itself: every caller already holds the monitor when it calls this.
        if (readOnly || fromPath == null || fromPath.length() == 0) {
            return null;
        }
        CacheItem item = items.get(fromPath);
        if (item == null) {
            item = new CacheItem(fromPath);
            String name = Uri.parse(fromPath).getLastPathSegment();
            item.title = name != null ? name : "";
            items.put(fromPath, item);
        }
        return item;
    }

    @Override
    public synchronized void savePosition(final String fromPath, final int position) {
        CacheItem item = obtain(fromPath);
        if (item != null) {
            item.position = position;
        }
    }

    @Override
    public void setStatusAt(final String fromPath, final int position,
                            final CacheItem.Status status) {
        // These are two separately locked calls, so another thread can act between them, and only
        // the status change reaches the listener.
        savePosition(fromPath, position);
        setStatus(fromPath, status);
    }

    @Override
    public synchronized void setFilePath(final String fromPath, final String toPath) {
        CacheItem item = obtain(fromPath);
        if (item != null) {
            // A null path is stored as "" because writeUTF cannot write a null.
            item.filePath = toPath != null ? toPath : "";
        }
    }

    @Override
    public void setStatus(final String fromPath, final CacheItem.Status status) {
        StatusListener listener;
        synchronized (this) {
            CacheItem item = obtain(fromPath);
            // Setting the same status again returns here, so the listener hears only real changes;
            // a null status or a read-only map also stops here.
            if (item == null || status == null || item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        // Told outside the lock: the listener sends broadcasts and may call back into the map.
        if (listener != null) {
            listener.onStatusChanged(fromPath, status);
        }
    }

    @Override
    public synchronized void setDownloaded(final String fromPath, final boolean downloaded) {
        CacheItem item = obtain(fromPath);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    @Override
    public synchronized void setStatusListener(final StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public synchronized boolean isLoaded(final String fromPath) {
        // Unlike the setters, this never adds an item.
        return fromPath != null && items.containsKey(fromPath);
    }

    @Override
    public synchronized boolean isCached(final String fromPath) {
        return getItem(fromPath).downloaded;
    }

    @Override
    public synchronized int getSavedPosition(final String fromPath) {
        return getItem(fromPath).position;
    }

    @Override
    public synchronized String getFilePath(final String fromPath) {
        return getItem(fromPath).filePath;
    }

    @Override
    public synchronized CacheItem.Status getStatus(final String fromPath) {
        return getItem(fromPath).status;
    }

    @Override
    public synchronized String getTitle(final String fromPath) {
        return getItem(fromPath).title;
    }

    /**
     * The file name keeps the URI's last segment (made safe for a file system) behind a hash of
     * the whole URI, so two episodes with the same file name on different paths do not collide.
     */
    @Override
    public String createPath(final String fromPath) {
        String name = fromPath != null ? Uri.parse(fromPath).getLastPathSegment() : null;
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 100 characters, so the extension survives.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        // A negative hash prints as eight hex digits (-1 gives "ffffffff"). A null URI uses 0,
        // giving ".../0_audio".
        String hash = Integer.toHexString(fromPath != null ? fromPath.hashCode() : 0);
        return new File(getDirectory(), hash + "_" + name).getAbsolutePath();
    }

    private synchronized List<CacheItem> snapshot() {
        // The list is copied under the lock so that writing can go on without holding it; the
        // CacheItem objects inside are the same ones the map holds.
        return new ArrayList<CacheItem>(items.values());
    }

    private static void writeItem(final DataOutputStream out, final CacheItem item)
            throws IOException {
        // The field order must match readFrom exactly. writeUTF fails on a null string and on text
        // over 65535 encoded bytes, so each of these strings needs a value.
        out.writeUTF(item.fromPath);
        out.writeUTF(item.filePath);
        out.writeUTF(item.title);
        out.writeBoolean(item.downloaded);
        out.writeInt(item.position);
        out.writeUTF(item.status.name());
    }

    /**
     * Writes every item, for AudioCacheSaver.
     */
    void writeTo(final DataOutputStream out) throws IOException {
        List<CacheItem> list = snapshot();
        // Layout: version, item count, then each item as writeItem writes it.
        out.writeInt(FILE_VERSION);
        out.writeInt(list.size());
        for (CacheItem item : list) {
            writeItem(out, item);
        }
    }

    /**
     * Reads a map written by writeTo, for AudioCacheLoader.
     *
     * @throws IOException when the data is not such a map
     */
    static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
        // A file that ends early fails with EOFException from the stream, which AudioCacheLoader
        // reports as ERROR.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        int count = in.readInt();
        // A large positive count from damaged data fails with EOFException once the data runs out.
        if (count < 0) {
            throw new IOException("Corrupt audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.filePath = in.readUTF();
            item.title = in.readUTF();
            item.downloaded = in.readBoolean();
            item.position = in.readInt();
            try {
                // Rethrown as IOException so that callers handle a single failure type.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException ex) {
                throw new IOException("Corrupt audio cache file", ex);
            }
            // If the file holds the same URI twice, the later entry replaces the earlier one.
            map.items.put(item.fromPath, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Same fields and order as writeItem, but with no version and the boolean as a 0/1 int;
        // CREATOR must read them in this order.
        List<CacheItem> list = snapshot();
        dest.writeInt(list.size());
        for (CacheItem item : list) {
            dest.writeString(item.fromPath);
            dest.writeString(item.filePath);
            dest.writeString(item.title);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.position);
            dest.writeString(item.status.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            // Always builds a writable map with no listener, so a parcelled EMPTY arrives as an
            // ordinary writable map.
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(source.readString());
                item.filePath = source.readString();
                item.title = source.readString();
                item.downloaded = source.readInt() != 0;
                item.position = source.readInt();
                item.status = CacheItem.Status.valueOf(source.readString());
                map.items.put(item.fromPath, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
