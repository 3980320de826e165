/*
 * A plain holder for one Drive entry: its id string, name, last-modified time and trashed flag,
 * all set once by the constructor.
 */
package com.eltavo.monospace.drive;

public class DriveFile
{
    public String mDriveId;
    public long mLastModified;
    public String mName;
    public boolean mIsTrashed;

    public DriveFile(String driveId, String name, long lastModified, boolean isTrashed)
    {
        mDriveId = driveId;
        mName = name;
        mLastModified = lastModified;
        mIsTrashed = isTrashed;
    }
}
