/*
 * Records resistance readings as CSV text in a shared temp file, ResiTemp.csv in the 01R-MX8
 * folder under public Documents. It also streams video bytes to temp.mp4 and saves bitmaps as
 * JPEG. A recording session runs createTempFile, which truncates the file and opens the shared
 * rawTempFileStream; then any number of writeRawPixelData, writeSingleLineData or
 * writeMultiLineData calls append to that stream; then saveFile closes it and passes the temp path
 * and the chosen name to FileUtil.renameFile. The two line writers share isHeaderWritten, so the
 * column header appears once per session. Video follows createTempVideoFile, writeVideoData and
 * saveVideoFile on the separate bufferedOutputStream.
 */
package com.renvonia.mx8.utils;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SaveDataFile {
    /**
     * Opened by createTempFile and reopened and then closed by saveFile. Every CSV writer appends
     * to it, so createTempFile must run first in each session.
     */
    private static FileOutputStream rawTempFileStream;
    private static BufferedOutputStream bufferedOutputStream;
    /**
     * Channel numbers used only to label header columns in writeMultiLineData; setSaveChannel
     * replaces the whole list.
     */
    private static List<Integer> saveChannelIndex = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
    /**
     * Values per CSV row in writeMultiLineData. Rows are grouped by this count, not by the size of
     * saveChannelIndex.
     */
    private static final int NUMBER = 8;

    /**
     * Relative to the external storage root. getDirPath prefixes it, giving the pre-R folder that
     * createTempVideoFile and saveScreenshot also use.
     */
    public static final String DIR_PATH = "/RenvoNia/01R-MX8";
    /**
     * Reset by saveFile, clearTempFile and createTempFile so the next session gets its header again.
     */
    private static boolean isHeaderWritten = false;


    /**
     * Returns false when the folder cannot be created, or when closing or renaming throws. A
     * failure to open the temp file throws FileNotFoundException to the caller instead.
     */
    public static boolean saveFile(String fileName) throws FileNotFoundException {
        isHeaderWritten = false;

        String path = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                .getPath();
        String dirPath = path + "/01R-MX8/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            if (!created) {
                Log.e("saveFile", "Failed to create folder " + dirPath);
                return false;
            }
            Log.d("saveFile", "Created folder " + dirPath);
        }
        Log.d("save", "save");
        String tempFilePath = dirPath + "ResiTemp.csv";

        // A fileName of "run1" gives run1.csv in the same 01R-MX8 folder as ResiTemp.csv.
        String filePath = dirPath + fileName + ".csv";

        // Opens the temp file in append mode, so existing recorded data is kept, then assigns the
        // new stream to the shared field before it is closed; the stream that createTempFile opened
        // is closed first.
        FileOutputStream previous = rawTempFileStream;
        FileOutputStream out = rawTempFileStream = new FileOutputStream(tempFilePath, true);


        try {
            if (previous != null) previous.close();
            out.flush();
            // Later writes go to a closed stream until createTempFile runs again.
            rawTempFileStream.close();

            // Runs only after both streams on the temp path have been closed.
            FileUtil.renameFile(tempFilePath, filePath, false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * write status init data
     */
    public static void writeStatusInitData(String[][] onValue, String[][] offValue) {

        // Lays out two 8x8 tables in which each row starts with an empty cell and then has eight
        // comma-separated values with no trailing comma. Both arrays must be at least 8x8, or the
        // index exception is caught and printed.
        try {
            StringBuilder builder = new StringBuilder();
            // write status
            builder.append("Full-ON state calibration data" + "\n");

            for (int i = 0; i < 8; i++) {
                builder.append(",");
                for (int j = 0; j < 8; j++) {
                    builder.append(onValue[i][j]);
                    if (j != 7) {
                        builder.append(",");
                    }
                }
                builder.append("\n");
            }

            // write status
            builder.append("Full-OFF state calibration data" + "\n");

            for (int i = 0; i < 8; i++) {
                builder.append(",");
                for (int j = 0; j < 8; j++) {
                    builder.append(offValue[i][j]);
                    if (j != 7) {
                        builder.append(",");
                    }
                }
                builder.append("\n");
            }
            builder.delete(0, builder.length());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Formats a timestamp line and an 8x8 block with a leading empty cell and a comma after every
     * value. An array smaller than 8x8 ends in a caught exception.
     */
    public static void writePixelData(String[][] datas) {
        try {

            StringBuilder csvBuilder = new StringBuilder();
            String dateStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()));
            csvBuilder.append(dateStr).append("\n");

            for (int i = 0; i < 8; i++) {
                csvBuilder.append(",");
                for (int j = 0; j < 8; j++) {
                    csvBuilder.append(datas[i][j]);
                    csvBuilder.append(",");
                }
                csvBuilder.append("\n");
            }

            csvBuilder.delete(0, csvBuilder.length());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends one timestamped 8x8 frame to the temp file: a "yyyy/MM/dd HH:mm:ss:SSS" line, then
     * eight rows shaped like ",v0,v1,...,v7,". The bytes use the platform default charset.
     */
    public static void writeRawPixelData(String[][] datas) {
        try {

            StringBuilder csvBuilder = new StringBuilder();
            String dateStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()));
            csvBuilder.append(dateStr).append("\n");

            for (int i = 0; i < 8; i++) {
                csvBuilder.append(",");
                for (int j = 0; j < 8; j++) {
                    csvBuilder.append(datas[i][j]);
                    csvBuilder.append(",");
                }
                csvBuilder.append("\n");
            }
            rawTempFileStream.write(csvBuilder.toString().getBytes());
            csvBuilder.delete(0, csvBuilder.length());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each pair is (time in seconds, resistance in ohm). The header and a timestamp line are added
     * only on the first call after isHeaderWritten was reset; then one row is added per pair, so
     * (1.23456, 1000.0) becomes "1.235,1000.0". The whole batch goes to the stream in a single
     * write.
     */
    public static void writeSingleLineData(List<Pair<Float, Float>> dots) {

        try {

            StringBuilder csvBuilder = new StringBuilder();
            if (!isHeaderWritten) {
                csvBuilder.append("Time (S),R (ohm)").append("\n");
                isHeaderWritten = true;
                String dateStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()));
                csvBuilder.append(dateStr).append("\n");
            }

            for (Pair<Float, Float> dot : dots) {
                // Time is written to three decimals with a point in every locale, so a comma never
                // splits the column; resistance uses Float's default string form.
                csvBuilder.append(String.format(Locale.US, "%.3f", dot.first)).append(",").append(dot.second).append("\n");
            }
            rawTempFileStream.write(csvBuilder.toString().getBytes());
            csvBuilder.delete(0, csvBuilder.length());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the list reference as given. It only affects the header, so a change shows up in the
     * first writeMultiLineData call of the next session.
     */
    public static void setSaveChannel(List<Integer> list) {
        saveChannelIndex = list;
    }


    /**
     * Every NUMBER consecutive pairs form one row: the time comes from the first pair of the
     * group, followed by the eight resistances. With 10 pairs, pairs 0-7 make one full row and
     * pairs 8-9 make a two-value row timed by pair 8. Grouping counts from index 0 of each call,
     * so a partial group is never joined with the next call's pairs.
     */
    public static void writeMultiLineData(List<Pair<Float, Float>> dots) {

        try {
            StringBuilder csvBuilder = new StringBuilder();
            if (!isHeaderWritten) {
                // 先写入时间数据
                String dateStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS").format(new Date(System.currentTimeMillis()));
                // The header's first line puts the session timestamp in the time column, followed
                // by "Ch n," for each saved channel. The second line repeats "R (ohm)," once per
                // channel, and both lines keep a trailing comma.
                csvBuilder.append(dateStr).append(",");
                // 再写入通道数据
                for (int i = 0; i < saveChannelIndex.size(); i++) {
                    csvBuilder.append("Ch ").append(saveChannelIndex.get(i));
                    csvBuilder.append(",");
                }
                csvBuilder.append("\n");
                csvBuilder.append("Time (S),");
                for (int i = 0; i < saveChannelIndex.size(); i++) {
                    csvBuilder.append("R (ohm),");
                }
                csvBuilder.append("\n");
                isHeaderWritten = true;
            }

            for (int i = 0; i < dots.size(); i++) {
                Pair<Float, Float> dot = dots.get(i);

                if (i % NUMBER == 0) {
                    csvBuilder.append(String.format(Locale.US, "%.3f", dot.first)).append(",");
                }
                csvBuilder.append(dot.second).append(",");
                if ((i + 1) % NUMBER == 0) {
                    // Drops the completed row's trailing comma. The first row written also carries
                    // the header built above, because the builder is only cleared after each
                    // write.
                    csvBuilder.deleteCharAt(csvBuilder.length() - 1);
                    csvBuilder.append("\n");
                    rawTempFileStream.write(csvBuilder.toString().getBytes());
                    csvBuilder.setLength(0);
                }

            }

            // Writes a partial group left at the end, or the header alone when the first call has
            // no pairs. In that case the header's last newline is removed and then put back.
            if (csvBuilder.length() > 0) {
                csvBuilder.deleteCharAt(csvBuilder.length() - 1);
                csvBuilder.append("\n");
                rawTempFileStream.write(csvBuilder.toString().getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void createTempFile() {
        // Resetting the flag here makes the next line writer emit a fresh header into the
        // truncated file.
        isHeaderWritten = false;
        // Both branches below build the same Documents/01R-MX8 path, which saveFile,
        // hasDataInTempFile and clearTempFile also use.
        String tempFilePath;

        // 判断 Android 版本，选择适当的路径
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Android 版本小于 R
            tempFilePath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    .getPath() + "/01R-MX8";
            Log.d("tempFilePath", "小于Q: " + tempFilePath);
        } else {
            // Android 版本大于或等于 R
            tempFilePath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    .getPath() + "/01R-MX8";
            Log.d("tempFilePath", "大于Q: " + tempFilePath);
        }

        File dir = new File(tempFilePath);
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            // A failed mkdirs is only logged. The open below then fails and is logged too, leaving
            // rawTempFileStream as it was.
            if (!created) {
                // 处理文件夹创建失败的情况
                Log.e("tempFilePath", "createTempFile: Failed to create folder " + tempFilePath);
            } else {
                Log.d("tempFilePath", "createTempFile: Created folder " + tempFilePath);
            }
        }

        tempFilePath = tempFilePath + "/ResiTemp.csv";
        Log.d("tempFilePath", "createTempFile: " + tempFilePath);
        try {
            // Append mode false discards any data from an earlier session.
            rawTempFileStream = new FileOutputStream(tempFilePath, false);
            Log.d("tempFilePath", "createTempFileOKOK: " + "文件流已创建");
        } catch (IOException e) {
            // 处理文件创建失败的情况
            Log.e("tempFilePath", "createTempFile: IOException occurred", e);
        }
    }

    public static boolean hasDataInTempFile() {

        String path;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Android 版本小于 R
            path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    .getPath() + "/01R-MX8";
        } else {
            // Android 版本大于或等于 R
            path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    .getPath() + "/01R-MX8";
        }


        String tempFilePath = path + "/ResiTemp.csv";

        File file = new File(tempFilePath);

        // Any bytes count, so a file that holds only a header still reports data.
        if (file.exists() && file.length() > 0) {
            // File exists and has data
            Log.d("tempFilePath", "File already exists and has data.");
            return true;
        } else {
            // File doesn't exist or is empty
            Log.d("tempFilePath", "File does not exist or is empty.");
            return false;
        }
    }


    /**
     * Truncates the file on disk without touching rawTempFileStream, and does not create the file
     * when it is missing.
     */
    public static void clearTempFile() {
        isHeaderWritten = false;
        String filePath;

        // 判断 Android 版本，选择适当的路径
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Android 版本小于 R
            filePath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    .getPath() + "/01R-MX8";
        } else {
            // Android 版本大于或等于 R
            filePath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    .getPath() + "/01R-MX8";
        }

        filePath = filePath + "/ResiTemp.csv";

        File file = new File(filePath);

        if (file.exists()) {
            // Opening with append false already empties the file, and the zero-length write adds
            // nothing. try-with-resources closes the stream.
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                // 使用空字节数组来覆盖原文件的内容
                byte[] emptyContent = new byte[0];
                out.write(emptyContent);
                Log.d("clearTempFile", "清空文件成功: " + filePath);
            } catch (IOException e) {
                // 处理文件清空失败的情况
                Log.e("clearTempFile", "清空文件时发生异常", e);
            }
        } else {
            // 文件不存在
            Log.e("clearTempFile", "文件不存在: " + filePath);
        }
    }

    public static void createTempVideoFile() {
        String path;
        // From R on, the video goes to the Documents folder. Before R it goes to
        // /RenvoNia/01R-MX8/ under the external storage root, the folder getDirPath returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    .getPath() + "/01R-MX8/";
        } else {
            path = Environment.getExternalStorageDirectory().getPath() + "/RenvoNia/01R-MX8/";
        }

        FileUtil.checkDir(path);
        String absolutePath = path + "temp.mp4";

        // An existing temp.mp4 is deleted first, so each recording starts from an empty file.
        if (FileUtil.checkFile(absolutePath)) {
            FileUtil.deleteSingleFile(absolutePath);
        }
        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(absolutePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the first length bytes of data, so length must not exceed data.length. Unlike the CSV
     * writers, it lets IOException reach the caller.
     */
    public static void writeVideoData(byte[] data, int length) throws IOException {
        // bufferedOutputStream is opened on temp.mp4 by createTempVideoFile.
        bufferedOutputStream.write(data, 0, length);
    }


    public static void saveVideoFile() {
        try {
            // Flushes the buffered bytes to temp.mp4 before closing; the file keeps its temp name
            // here.
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static String getDirPath() {
        // External storage root plus DIR_PATH. This is not the Documents folder that the other
        // methods use from R on.
        return Environment.getExternalStorageDirectory().getPath() + DIR_PATH;
    }

    public static void saveScreenshot(Bitmap bitmap, String fileName) {
        // A null bitmap writes nothing.
        if (bitmap == null) {
            return;
        }
        String path;
        String jpegDir;
        // Uses the same folder choice as createTempVideoFile. The folder is not created here, so a
        // missing folder makes the FileOutputStream throw, which is caught and printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            jpegDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    .getPath() + "/01R-MX8/";
        } else {
            jpegDir = Environment.getExternalStorageDirectory().getPath() + "/RenvoNia/01R-MX8/";
        }

        // A fileName of "shot1" gives shot1.jpg in that folder, and an existing file of that name
        // is overwritten.
        path = jpegDir + fileName + ".jpg";

        try {
            File jpegFile = new File(path);
            FileOutputStream fos = new FileOutputStream(jpegFile);
            // 100 means maximum quality, the lower you go, the stronger the compression
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}
