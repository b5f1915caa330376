/*
 * Wraps one text file written through an OutputStreamWriter. open creates the file if it is absent
 * and attaches a writer. After that, write adds text, close flushes and closes the writer, and
 * delete removes the file from disk. The File and the writer are set only inside open, so open
 * must succeed before write, close or delete is called.
 */
package io.elnenia;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import io.elnenia.Utils.KarzUtils;

public class DataFile {
    private String path;
    private String relativeName;
    private static String logTag = "KarzFile";
    private OutputStreamWriter writer;
    private File file;

    public DataFile(String path, String relativeName) {
        this.path = path;
        this.relativeName = relativeName;
    }

    public String getPath() {
        return this.path;
    }

    public boolean open() {
        writer = openWriter(path);
        return writer != null;
    }

    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file cannot be created or opened for writing; a file that already
     * exists is reused rather than treated as an error.
     */
    private OutputStreamWriter openWriter(String name) {
        OutputStreamWriter osw = null;
        file = new File(name);

        KarzUtils.logInfo("Opening file: " + name);

        try {
            if (!file.createNewFile())
                KarzUtils.logInfo("File exist: " + name);
        } catch (IOException e) {
            KarzUtils.log(Log.WARN, logTag, "failed to create file: " + name + " - " + e.getMessage());
            return null;
        }

        FileOutputStream fos = null;
        if (file.exists()) {
            try {
                // FileOutputStream without the append flag truncates, so an existing file's old
                // content is replaced, not extended.
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (fos != null) {
            osw = new OutputStreamWriter(fos);
        }

        return osw;
    }

    public void write(String line) {
        try {
            writer.write(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void delete() {
        if (!file.delete()) {
            KarzUtils.logInfo("delete of " + file.getName() + " failed ");
        }
    }
}
