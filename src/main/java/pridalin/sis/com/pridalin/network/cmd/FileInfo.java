/*
 * Holds one file or folder entry, with its remote name, sizes, times, local names and paths and
 * two VideoInfo records, and lets Android pass it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order with the
 * same types. CREATOR turns a Parcel back into an object through that constructor. compareTo sorts
 * entries by timeStr, largest string first.
 */
package pridalin.sis.com.pridalin.network.cmd;

import android.os.Parcel;
import android.os.Parcelable;

import pridalin.sis.com.pridalin.pip.VideoInfo;

public class FileInfo implements Parcelable, Comparable<FileInfo> {
    public boolean isFolder;
    public boolean isVideo;
    public String localFolder;
    public String localName;
    public String localIconName;
    public String localPreviewName;

    public String pwd;

    public String name;
    public int size;
    public String sizeStr;
    public String time;
    public String timeStr;
    public long timestamp;

    public boolean checked;//not info

    //folder specific
    public int count;

    public VideoInfo deviceInfo;
    public VideoInfo phoneInfo;
    public String pipVideoPath;
    public String localFilePath;


    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side only shifts every later read onto the wrong bytes. Each
     * boolean reads back as true for any non-zero byte.
     */
    protected FileInfo(Parcel in) {
        isFolder = in.readByte() != 0;
        isVideo = in.readByte() != 0;
        localFolder = in.readString();
        localName = in.readString();
        localIconName = in.readString();
        localPreviewName = in.readString();
        pwd = in.readString();
        name = in.readString();
        size = in.readInt();
        sizeStr = in.readString();
        time = in.readString();
        timeStr = in.readString();
        timestamp = in.readLong();
        checked = in.readByte() != 0;
        count = in.readInt();
        // Uses VideoInfo's class loader so the nested Parcelable class can be found; a null
        // written by writeParcelable reads back as null.
        deviceInfo = in.readParcelable(VideoInfo.class.getClassLoader());
        phoneInfo = in.readParcelable(VideoInfo.class.getClassLoader());
        pipVideoPath = in.readString();
        localFilePath = in.readString();
    }


    /**
     * Leaves every field at its default: null strings and VideoInfo, zero numbers and false flags.
     */
    public FileInfo() {
    }

    @Override
    public int compareTo(FileInfo o) {
        // Compares the other object's timeStr to this one, which reverses natural order. With
        // this.timeStr "10" and o.timeStr "20", "20".compareTo("10") is positive, so this entry
        // sorts after o. The comparison goes character by character, so "9" sorts ahead of "10".
        // Both timeStr values must be non-null.
        return o.timeStr.compareTo(timeStr);
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "isFolder=" + isFolder +
                ", isVideo=" + isVideo +
                ", localFolder='" + localFolder + '\'' +
                ", localName='" + localName + '\'' +
                ", localIconName='" + localIconName + '\'' +
                ", localPreviewName='" + localPreviewName + '\'' +
                ", pwd='" + pwd + '\'' +
                ", name='" + name + '\'' +
                ", size=" + size +
                ", sizeStr='" + sizeStr + '\'' +
                ", time='" + time + '\'' +
                ", timeStr='" + timeStr + '\'' +
                ", timestamp=" + timestamp +
                ", checked=" + checked +
                ", count=" + count +
                ", deviceInfo=" + deviceInfo +
                ", phoneInfo=" + phoneInfo +
                ", pipVideoPath='" + pipVideoPath + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isFolder ? 1 : 0));
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeString(localFolder);
        dest.writeString(localName);
        dest.writeString(localIconName);
        dest.writeString(localPreviewName);
        dest.writeString(pwd);
        dest.writeString(name);
        dest.writeInt(size);
        dest.writeString(sizeStr);
        dest.writeString(time);
        dest.writeString(timeStr);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeInt(count);
        dest.writeParcelable(deviceInfo, flags);
        dest.writeParcelable(phoneInfo, flags);
        dest.writeString(pipVideoPath);
        dest.writeString(localFilePath);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild FileInfo objects and
     * arrays from a Parcel.
     */
    public static final Creator<FileInfo> CREATOR = new FileInfoCreator();

    static class FileInfoCreator implements Creator<FileInfo> {
        public FileInfo create(Parcel source) {
            return new FileInfo(source);
        }

        public FileInfo[] createArray(int size) {
            return new FileInfo[size];
        }

        @Override
        public FileInfo createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return createArray(size);
        }
    }
}
