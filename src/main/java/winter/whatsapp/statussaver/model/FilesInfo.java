/*
 * Holds one status file's name, path, size, modification time, extension and business flag, and
 * passes it between Android components as a Parcel. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so a field added to one must be added at the same
 * spot in the other. Sorting goes through compareTo, which orders newest first by lastModified,
 * while equality looks at filePath alone.
 */
package winter.whatsapp.statussaver.model;

import android.os.Parcel;
import android.os.Parcelable;

import winter.whatsapp.statussaver.utils.FileCopier;

public class FilesInfo implements Parcelable, Comparable {
    /**
     * Both creator methods hand off to the Parcel constructor and to plain array allocation.
     * Android calls createFromParcel and newArray.
     */
    public static final Parcelable.Creator<FilesInfo> CREATOR = new Parcelable.Creator() {

        public FilesInfo fromParcel(Parcel parcel) {
            return new FilesInfo(parcel);
        }

        public FilesInfo[] newFilesArray(int size) {
            return new FilesInfo[size];
        }

        @Override
        public FilesInfo createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override
        public FilesInfo[] newArray(int i) {
            return newFilesArray(i);
        }
    };
    public String extension;
    public long fileSize;
    public long lastModified;
    public String fileName;
    public String filePath;
    /**
     * 1 marks a file found under a WhatsApp Business path, and 0 any other file.
     */
    public int businessFlag;

    @Override
    public int compareTo(Object o) {
        return compareByDate((FilesInfo) o);
    }

    public FilesInfo(String name, String path, long size, long lastModified, String extension, int businessFlag) {
        this.fileName = name;
        this.filePath = path;
        this.fileSize = size;
        this.lastModified = lastModified;
        this.extension = extension;
        this.businessFlag = businessFlag;
    }

    protected FilesInfo(Parcel in) {
        this.fileName = in.readString();
        this.filePath = in.readString();
        this.fileSize = in.readLong();
        this.lastModified = in.readLong();
        this.extension = in.readString();
        this.businessFlag = in.readInt();
    }

    public boolean isVideo() {
        return FileCopier.isVideoPath(this.filePath);
    }

    public boolean isImage() {
        return FileCopier.isImagePath(this.filePath);
    }

    public boolean isWhatsAppBusiness() {
        return this.businessFlag == 1;
    }

    /**
     * Two entries with the same path are equal even if their size or time differ. The contains and
     * remove calls on the selection list in FilesAdapter rely on this.
     */
    public boolean equals(Object obj) {
        if (obj instanceof FilesInfo) {
            FilesInfo filesInfo = (FilesInfo) obj;
            return this.filePath.equals(filesInfo.filePath);
        }
        return false;
    }

    /**
     * A null argument compares as equal and returns 0.
     */
    public int compareByDate(FilesInfo another) {
        if (another == null) {
            return 0;
        }
        return compareLong(this.lastModified, another.lastModified);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fileName);
        dest.writeString(this.filePath);
        dest.writeLong(this.fileSize);
        dest.writeLong(this.lastModified);
        dest.writeString(this.extension);
        dest.writeInt(this.businessFlag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is reversed. With a=200 and b=100 it returns -1, so the newer file sorts first,
     * and equal values give 0.
     */
    public int compareLong(long a, long b) {
        if (a > b) {
            return -1;
        }
        return a == b ? 0 : 1;
    }
}
