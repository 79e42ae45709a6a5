/*
 * Plain holder for the values Sk3Util.getSK3 decodes from an @SK3 box: playback speed and frame
 * rate as floats, a pre-time, and a start hour, minute and second.
 */
package pridalin.sis.com.pridalin.pip;

/** Our custom atom. */
public class Mp4BoxSK3 {
    public float playSpeed;
    public float fps;
    public int preTime;
    public int startHour;
    public int startMinute;
    public int startSecond;

    @Override
    public String toString() {
        return  "Mp4BoxSK3{" +
                "playSpeed=" + playSpeed +
                ", fps=" + fps +
                ", preTime=" + preTime +
                ", startHour=" + startHour +
                ", startMinute=" + startMinute +
                ", startSecond=" + startSecond +
                '}';
    }
}
