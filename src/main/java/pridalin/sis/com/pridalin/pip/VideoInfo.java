/*
 * Carries one video's path, pixel size, timing and playback speed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the eight fields in the same order.
 * CREATOR rebuilds instances by delegating to that constructor.
 */
package pridalin.sis.com.pridalin.pip;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoInfo implements Parcelable {

    public String path; //路径
    public int width;  //分辨率 宽
    public int height;//分辨率 高
    /**
     * Milliseconds; VideoSearchManager fills it from the MediaMetadataRetriever duration or the
     * MediaStore DURATION column.
     */
    public long duration; //视频片段时长
    public float playSpeed; //播放速率
    public float fps; //视频帧率
    public long recordTime; //开始录制时间
    public long recordDuration; //录制时间，播放后的时长，即长视频对应的时长


    public VideoInfo() {
    }

    @Override
    public String toString() {
        return "VideoInfo{" +
                "path='" + path + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", duration=" + duration +
                ", playSpeed=" + playSpeed +
                ", fps=" + fps +
                ", recordTime=" + recordTime +
                ", recordDuration=" + recordDuration +
                '}';
    }

    //--------------------------------------------------------------------
    // Parcelable impl
    //--------------------------------------------------------------------

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in VideoInfo(Parcel); swapping two writes of the same
        // type would silently exchange those values on the receiving side.
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
        dest.writeFloat(playSpeed);
        dest.writeFloat(fps);
        dest.writeLong(recordTime);
        dest.writeLong(recordDuration);
    }

    /**
     * Creator whose two helper methods forward to the Parcel constructor and to plain array
     * allocation.
     */
    static class VideoInfoCreator implements Creator<VideoInfo> {
        public VideoInfo newInstanceFromParcel(Parcel source) {
            return new VideoInfo(source);
        }


        public VideoInfo[] newVideoInfoArray(int size) {
            return new VideoInfo[size];
        }


        @Override
        public VideoInfo createFromParcel(Parcel source) {
            return newInstanceFromParcel(source);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return newVideoInfoArray(size);
        }
    }

    /**
     * Android looks this field up by the exact name CREATOR when reading a VideoInfo back from a
     * Parcel.
     */
    public static final Parcelable.Creator<VideoInfo> CREATOR = new VideoInfoCreator();

    protected VideoInfo(Parcel source) {
        path = source.readString();
        width = source.readInt();
        height = source.readInt();
        duration = source.readLong();
        playSpeed = source.readFloat();
        fps = source.readFloat();
        recordTime = source.readLong();
        recordDuration = source.readLong();
    }
}
