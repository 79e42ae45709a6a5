/*
 * Holds the reply shapes that Gson fills from device JSON. Each field name is the JSON key it is
 * read from, and a key absent from a reply leaves its field untouched by Gson. Subclasses of
 * Response share rval, type and param along with isOK.
 */
package pridalin.sis.com.pridalin.network.cmd;

import java.util.HashMap;
import java.util.List;

public class Responses {
    public static class Response {
        /**
         * Starts at -1, and Gson keeps that value when a reply has no rval, so isOK is false; only
         * 0 counts as success.
         */
        public int rval = -1;
        public String type;
        public String param;

        public boolean isOK() {
            return rval == 0;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "rval=" + rval +
                    ", type='" + type + '\'' +
                    ", param='" + param + '\'' +
                    '}';
        }
    }

    public static class SysInfo extends Response {
        public String brand;
        public String fw_ver;
        public String media_folder;
        public String event_folder;
        public String photo_folder;
        public String video_folder;
        public int http_port;
    }

    public static class Option {
        public String option;
        public String icon;
    }

    public static class SettingOptions {
        public int rval = -1;
        public String param;
        public List<Option> options;
        /**
         * Stays false unless the reply sets it.
         */
        public boolean haveIcon;
    }

    public static class SDCardInfo extends Response{
        public long total;
        public long total_free;
        public long evt_total;
        public long evt_free;
        public long pho_total;
        public long pho_free;
    }

    public class MenuItem extends Response {
        public List<String> options;
    }

    public static class Settings {
        /**
         * Has no initializer, so a reply without rval leaves it 0, unlike Response and GetRecTime.
         */
        public int rval;
        public String type;
        public List<HashMap<String, String>> param;
    }

    public static class GetSetting extends Response {
        public String option;
    }

    public static class GetRecTime {
        public int rval = -1;
        public int param;
    }

    public static class GetThumb extends Response {
        public long size;
    }

    public static class LSFiles extends Response {
        /**
         * Fields missing from the reply stay null, so readers should check listing and fileInfos
         * before use.
         */
        public List<HashMap<String, String>> listing;
        public List<FileInfo> fileInfos;
    }

    public static class GetFile extends Response {
        public long size;
        public long rem_size;
    }

    public static class CDFolder extends Response {
        public String pwd;
    }
}
