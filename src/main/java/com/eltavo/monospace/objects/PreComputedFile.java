/*
 * Wraps a file with two facts computed once at construction: whether its text looks
 * Base64-encoded, and its word count. Callers can then read them without rereading the file.
 * Equality and hashing use only the file, so two wrappers of the same file count as one in sets
 * and maps.
 */
package com.eltavo.monospace.objects;

import android.util.Log;

import com.eltavo.monospace.Utils;

import java.io.File;

public class PreComputedFile
{

    private File file;
    private boolean isEncrypted;
    private int wordCount;

    public PreComputedFile(File f)
    {
        file = f;

        String fileContents = null;

        // If reading throws, the error is printed and both values keep their defaults of false and
        // 0.
        try
        {
            fileContents = Utils.readFile(f);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(fileContents != null)
        {
            isEncrypted = Utils.isBase64Encoded(fileContents);
            wordCount = Utils.getWordCount(fileContents);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if(o instanceof PreComputedFile)
        {
            PreComputedFile file = (PreComputedFile) o;
            if (file.getFile().equals(getFile()))
            {
                Log.e("LOG", "success!");
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return getFile().hashCode();
    }

    public File getFile()
    {
        return file;
    }

    public boolean isEncrypted()
    {
        return isEncrypted;
    }

    public int getWordCount()
    {
        return wordCount;
    }
}
