/*
 * Holds key=value string pairs in an ObjectMap, loaded at construction from a file handle and
 * optionally filtered by a line prefix. Getters return stored strings or the caller's default. set
 * stores a value and, for an instance built as writable, rewrites the whole file through save,
 * which then notifies the save listener. read parses lines into the map and write serializes it
 * back one pair per line.
 */
package com.belvivio.util;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * An ini file loader for simple key=value configuration.
 */
public class IniFile {

    private String path = null;
    private ObjectMap<String, String> values = new ObjectMap<String, String>();
    private FileHandle file;
    private SaveListener listener;

    public interface SaveListener {

        void onSave(FileHandle file);
    }

    /**
     * Constructs a read-only ini file with the given source.
     */
    public IniFile(FileHandle source) {
        this(source, (String)null);
    }

    public IniFile(FileHandle source, String prefix) {
        load(source, prefix);
    }

    /**
     * Constructs an ini file which may also be written.
     */
    public IniFile(FileHandle source, boolean writable) {
        this(source, (String)null);
        // Only a writable instance keeps the handle, and that handle is what makes set save.
        if (writable) {
            file = source;
        }
    }

    public void set(String key, Object value) {

        // Every set rewrites the whole file, and a null value throws NullPointerException at
        // toString.
        values.put(key, value.toString());
        if (file != null) {
            save(file);
        }
    }

    public boolean getBoolean(String key, boolean def) {

        // Case-insensitive "true" is true; any other stored text, "yes" included, is false.
        return values.containsKey(key) ? "true".equals(values.get(key).toLowerCase()) : def;
    }

    public float getFloat(String key, float def) {

        if (values.containsKey(key)) {
            try {
                // An unparseable value leaves def as the result.
                def = Float.parseFloat(values.get(key));
            }
            catch (NumberFormatException e) {
                // Do nothing, def already set
            }
        }

        return def;
    }

    public ObjectMap<String, String> getValues() {
        return values;
    }

    public String getString(String key) {
        // A missing key returns the key itself, so absent entries show up as their names.
        return getStringOrDefault(key, key);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }

    public void save(FileHandle file) {

        // write(false) overwrites the file; the stream is closed once written.
        OutputStream output = file.write(false);
        write(output);
        StreamUtils.closeQuietly(output);

        if (listener != null) {
            listener.onSave(file);
        }
    }

    public void load(FileHandle source, String prefix) {

        // Kept only for the error message in read.
        path = source.path();

        try {
            // A missing file raises GdxRuntimeException, which is caught so the map stays empty.
            read(source.read(), prefix);
        }
        catch (GdxRuntimeException e) {
            // A missing or unreadable file leaves the values empty
        }
    }

    public void read(InputStream input, String prefix) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String line;

        try {
            while ((line = reader.readLine()) != null) {

                if (prefix != null) {
                    // Lines without the prefix are skipped and the prefix is stripped: with prefix
                    // "game.", "game.volume=5" stores volume=5.
                    if (!line.startsWith(prefix)) {
                        continue;
                    }
                    line = line.substring(prefix.length());
                }

                // split drops trailing empty strings, so "key=" and a blank line both give one
                // element and an empty value; "a=b=c" gives three and is skipped with a warning.
                String[] elements = line.split("=");

                if (elements.length == 1) {
                    values.put(elements[0], "");
                }
                else if (elements.length == 2) {
                    values.put(elements[0], elements[1]);
                }
                else {
                    Log.warning("Invalid ini file line: {0}", line);
                }
            }

            // The reader is closed only when reading finishes without an IOException.
            reader.close();
        } catch (IOException e) {
            Log.logError(e, "Error reading ini file {0}.", path);
        }
    }

    public void write(OutputStream output) {

        StringBuffer sb = new StringBuffer();

        Iterator<ObjectMap.Entry<String, String>> it = values.entries().iterator();
        while (it.hasNext()) {
            ObjectMap.Entry<String, String> entry = it.next();
            // Pairs come out in ObjectMap iteration order, not the order they were read.
            sb.append(entry.key).append("=").append(entry.value).append("\n");
        }

        try {
            // getBytes and the InputStreamReader in read both use the platform default charset.
            output.write(sb.toString().getBytes());
        }
        catch(IOException e) {
            Log.logException(e);
        }
    }
}
