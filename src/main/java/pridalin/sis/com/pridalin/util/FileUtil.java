/*
 * Manages the app's storage tree under PridaLin on external storage. It creates the root, preview
 * and thumbnail folders with .nomedia markers and clears their contents. It also picks
 * collision-free names, copies files, resolves paths from FileInfo fields and asks the media
 * scanner to index a video. Folder constants end in a slash and are joined directly to file names,
 * so folder arguments must keep that trailing slash.
 */
package pridalin.sis.com.pridalin.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pridalin.sis.com.pridalin.network.cmd.FileInfo;

public class FileUtil {
    public static   String DR_ROOT = "/tmp/SD0/SHOTKAM/";
    /**
     * The check avoids a doubled slash: /storage/emulated/0 gives /storage/emulated/0/PridaLin/,
     * while a path already ending in / only gets PridaLin/ appended.
     */
    public static   String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
            + ( Environment.getExternalStorageDirectory().getAbsolutePath().endsWith("/") ? "PridaLin/" : "/PridaLin/");

    public static String IDR = ROOT + "idr/";

    public static String PREVIEW_FOLDER= ROOT + "watch_now/";

    private static final String SEPARATOR= "__";

    /**
     * targetFolder must end with a separator. Returns null for a name without a dot, and the name
     * itself when no such file exists. Otherwise it returns the base plus __ and one more than the
     * highest index among files starting with that base. With clip.mp4 and clip__2.mp4 present,
     * clip.mp4 becomes clip__3.mp4.
     */
    private static String createUniqueFileName(String targetFolder, String fileName) {
        Log.e("fileutil GGGG", "createUniqueFileName: file name "+fileName );
        String[] names = splitFileName(fileName);
        if ((names == null))
            return null;
        File targetFile = new File(targetFolder + fileName);

        if (!targetFile.exists())
            return fileName;

        int maxIndex = 0;
        final String baseName = names[0];
        final String suffix = names[1];

        File[] similarFiles = new File(targetFolder).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The prefix match also catches names like clipboard.mp4. Those parse to index 0
                // and cannot raise the maximum.
                return pathname.isFile() && pathname.getName().startsWith(baseName);
            }
        });

        // listFiles returns null for a missing or unreadable folder, which leaves maxIndex at 0
        // and gives base__1.
        if (similarFiles != null) {
            for (File similar : similarFiles) {
                int index = parseFileIndex(similar.getName());
                maxIndex = index > maxIndex ? index : maxIndex;
            }
        }

        return baseName + SEPARATOR + (maxIndex + 1) + suffix;
    }

    /**
     * Removes files at every depth but keeps each directory and every .nomedia file, so cleared
     * folders stay hidden from media scans.
     */
    private static void deleteFilesRecursively(File file) {
        if (!file.exists())
            return;

        File[] files = file.listFiles();

        if (files != null) {
            for (File sub : files) {
                if (sub.isDirectory()) {
                    deleteFilesRecursively(sub);
                } else if (!sub.getName().equals(".nomedia")) {
                    sub.delete();
                }
            }
        }
    }

    /**
     * Walks subfolders like deleteFilesRecursively but deletes only files ending in one of the
     * suffixes. Matching is case-sensitive, and the break stops the suffix loop after the first
     * match.
     */
    private static void deleteFilesWithSuffixes(File file, String... suffixes) {
        File[] files = file.listFiles();

        if (files != null) {
            for (File sub : files) {
                if (sub.isDirectory()) {
                    deleteFilesWithSuffixes(sub, suffixes);
                } else {
                    String fileName = sub.getName();
                    for (String suffix : suffixes) {
                        if (fileName.endsWith(suffix)) {
                            sub.delete();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when the source is missing, or when the destination exists and needOverride is
     * false or its deletion fails. Otherwise it streams the bytes in 1 KB chunks and returns false
     * if reading or writing throws.
     */
    private static boolean copyFile(File srcFile, File destFile, boolean needOverride)
            throws Throwable {
        if (!srcFile.exists())
            return false;
        Log.e("GGGGGGGG", "copyFile: file length srcFile "+srcFile.length() );
        Log.e("HHHHHHHH", "copyFile: file length destFile "+  destFile.length());
        if (destFile.exists()) {
            if (needOverride) {
                if (!destFile.delete()) {
                    return false;
                }
            } else {
                return false;
            }
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(srcFile);
            // FileOutputStream does not create parent folders, so a missing parent throws here and
            // the method returns false.
            fos = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int len;
            while (-1 != (len = fis.read(buffer))) {
                fos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fis != null)
                    fis.close();

                if (fos != null)
                    fos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * folderPath must end with a separator. Returns true when the marker already exists or was
     * just created.
     */
    private static boolean createNoMediaFile(String folderPath) {
        File noMedia = new File(folderPath + ".nomedia");
        if (noMedia.exists())
            return true;

        try {
            return noMedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops at the first folder that cannot be created; folders made before it stay.
     */
    private static boolean createFolders(String ... paths) {
        for (String path: paths) {
            File saveFile = new File(path);
            if (!saveFile.exists()) {
                if (!saveFile.mkdirs()) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Splits at the last dot and keeps the dot in the suffix, so a.b.mp4 gives a.b and .mp4. A
     * null name or one without a dot returns null.
     */
    private static String[] splitFileName(String fileNameWithSuffix) {
        Log.e("FileUtil GGGG", "splitFileName: file name" + fileNameWithSuffix);
        if (null == fileNameWithSuffix || fileNameWithSuffix.lastIndexOf(".") == -1)
            return null;

        return new String[] {fileNameWithSuffix.substring(0, fileNameWithSuffix.lastIndexOf(".")),
                fileNameWithSuffix.substring(fileNameWithSuffix.lastIndexOf("."))};
    }

    /**
     * Reads the number after __ in the base name, so clip__4.mp4 gives 4. For clip.mp4, or a
     * non-numeric part, the parse throws inside and 0 is returned.
     */
    private static int parseFileIndex(String fileNameWithSuffix) {
        String[] names = splitFileName(fileNameWithSuffix);
        int index = 0;
        if (names != null) {
            try {
                index = Integer.parseInt(names[0].split(SEPARATOR)[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return index;
    }

    /**********
     * public methods
     **********/

    public static void cleanUpTmps() {
        // Only file contents go; the folders and the .nomedia markers made by initFolder remain.
        deleteFilesRecursively(new File(PREVIEW_FOLDER));
        deleteFilesRecursively(new File(IDR));
    }

    /**
     * Always overwrites an existing destination. Returns false for a missing source, an empty
     * destination path or any copy failure.
     */
    public static boolean copyFileTo(String srcPath, String destPath) {
        File srcPathFile = new File(srcPath);
        if (!srcPathFile.exists() || TextUtils.isEmpty(destPath))
            return false;

        try {
            return copyFile(srcPathFile, new File(destPath), true);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * destFolder must end with a separator. Returns null when the source name has no extension.
     */
    public static String createDest(String destFolder, String srcFile) {
        String uniqueName = createUniqueFileName(destFolder, srcFile);
        Log.e("FileUtil", "createDest: GGGGGG"+uniqueName );
        return TextUtils.isEmpty(uniqueName) ? null : destFolder + uniqueName;
    }

    /**
     * Non-empty only when fileInfo and its localFolder are set, though the path never includes
     * localFolder. The Common variant differs only by lacking the trailing slash.
     */
    public static String getDownloadFolder(FileInfo fileInfo) {
        return null != fileInfo && null != fileInfo.localFolder
                ? ROOT + "downloads/"
                : "";
    }

    public static String getCommonDownloadFolder(FileInfo fileInfo) {
        return null != fileInfo && null != fileInfo.localFolder
                ?ROOT + "downloads"
                : "";
    }

    public static String getLocalThumbFile(FileInfo fileInfo) {
        return null != fileInfo && null != fileInfo.localIconName
                ? IDR + fileInfo.localIconName
                : "";
    }

    /**
     * A localName of clip.mp4 gives downloads/pip_clip.mp4, or pip_clip__1.mp4 if that name is
     * taken. fileInfo must be non-null here.
     */
    public static String getPipFile(FileInfo fileInfo) {
        return createDest(getDownloadFolder(fileInfo), "pip_" + fileInfo.localName);
    }

    public static String getPreviewPath(FileInfo fileInfo) {
        return null != fileInfo && null != fileInfo.localPreviewName
                ? PREVIEW_FOLDER + fileInfo.localPreviewName
                : null;
    }

    /**
     * Returns false if any folder cannot be made. Failures to create the markers do not change the
     * result.
     */
    public static boolean initFolder() {
        if (!createFolders(ROOT, PREVIEW_FOLDER, IDR))
            return false;

        createNoMediaFile(PREVIEW_FOLDER);
        createNoMediaFile(IDR);

        return true;
    }

    public static boolean isDeviceVideoExist(FileInfo fileInfo) {
        Log.e("FileUtil ", "isDeviceVideoExist: @@@@"+fileInfo.localFilePath );
        Log.e("FileUtil ", "isDeviceVideoExist: @@---@@"+ROOT+"downloads/"+fileInfo.localFolder.substring(0, fileInfo.localFolder.length() - 1)+"_"+fileInfo.localName );
        Log.e("FileUtil ", "isDeviceVideoExist: @@status@@"+(new File(ROOT+"downloads/"+fileInfo.localFolder.substring(0, fileInfo.localFolder.length() - 1)+"_"+fileInfo.localName).exists()));

        // Besides localFilePath, checks downloads/ plus localFolder minus its last character, an
        // underscore and localName. A localFolder of Normal/ and localName a.mp4 give ROOT +
        // downloads/Normal_a.mp4, so localFolder must be non-empty.
        boolean  isExistStatus = null != fileInfo && null != fileInfo.localFilePath
                && (new File(fileInfo.localFilePath).exists() ||
                new File(ROOT+"downloads/"+fileInfo.localFolder.substring(0, fileInfo.localFolder.length() - 1)+"_"+fileInfo.localName).exists())
                        ;
        Log.e("FileUtil", "isDeviceVideoExist: "+isExistStatus );
        return isExistStatus;
    }

    public static boolean isPipVideoExist(FileInfo fileInfo) {
        return null != fileInfo && null != fileInfo.pipVideoPath
                && new File(fileInfo.pipVideoPath).exists();
    }

    public static boolean isPreviewDownloaded(FileInfo fileInfo) {
        return null != fileInfo && new File(PREVIEW_FOLDER + fileInfo.localPreviewName).exists();
    }

    /**
     * Case-insensitive match on four extensions; filename must be non-null.
     */
    public static boolean isVideo(String filename) {
        String lowerCase = filename.toLowerCase();
        return lowerCase.endsWith(".mp4") || lowerCase.endsWith(".mov")|| lowerCase.endsWith(".ts") || lowerCase.endsWith(".avi");
    }

    /**
     * Broadcasts a scan request for the file URI so the media scanner indexes the video. A null
     * context or an empty path does nothing.
     */
    public static void updateMediaStorage(Context context, String videoPath) {
        if (context == null || TextUtils.isEmpty(videoPath))
            return;

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(videoPath)));
        context.sendBroadcast(intent);
    }
}
