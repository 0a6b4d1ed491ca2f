package com.torbelor.jhpark.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FileUtil {

    public static final int MIN_AVAILABLE_SIZE = 100; // file size in KB
    private static final int ONE_KILO_BYTES = 1024;

    /**
     * The fixed /storage/sdcard0 path is checked first. It counts as mounted only if writable and
     * with free blocks. The general external storage state is used only when that path is missing.
     */
    public static boolean ifSDcardMounted() {
        if (new File("/storage/sdcard0").exists()) {
            if (new File("/storage/sdcard0").canWrite()) {
                StatFs statFs = new StatFs(new File("/storage/sdcard0").getPath());
                return statFs.getAvailableBlocks() > 0;
            } else {
                return false;
            }
        } else {
            return Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
        }
    }

    private static Logger logger = Logger.getLogger(); // logger util

    /**
     * whether or not exist desired directory
     * if the directory is not exist, then create it.
     *
     * @param desiredDirPath the desired directory
     * @return true if success, otherwise false
     */
    public static boolean createDirector(String desiredDirPath) {

        if (desiredDirPath == null) return false;

        // Builds the path one level at a time with mkdir, because mkdir alone cannot create
        // missing parents.
        String[] dirStructures = parseDirStructure(desiredDirPath);
        boolean createStatus = true;
        for (int i = 0; i < dirStructures.length; i++) {
            File file = new File(dirStructures[i]);
            if (!file.exists()) {
                createStatus = createStatus && file.mkdir();
                // Returns only when the deepest level had to be created, carrying any earlier
                // mkdir failure. If every level already exists, the loop ends and the method
                // returns false.
                if (i == dirStructures.length - 1) return createStatus;
            }
        }
        return false;
    }


    /**
     * Write the android raw resource to the given file path
     *
     * @param context        from activity as $(this)
     * @param targetFilePath The name of saved file
     * @param resId          The android resource id, ex: R.raw.res_name
     */
    public static void writeResToPhone(Context context, String targetFilePath,
                                       int resId) {

        InputStream is = null;
        FileOutputStream os = null;
        try {
            // An existing target file is kept as is; the raw resource is written only once.
            if (isFileExist(targetFilePath)) return;
            // Creates the parent directories and an empty file before the stream opens it.
            createFile(targetFilePath);
            is = context.getResources().openRawResource(resId);
            os = new FileOutputStream(targetFilePath);
            write(is, os);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            deleteFile(targetFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            deleteFile(targetFilePath);
        } finally {
            try {
                is.close();
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * copy files and dirs from an asset dir to a target dir
     * <p>
     * param context
     *
     * @param assetDir   source dir in the assets
     * @param targetPath target dir
     * @return true if write success or the target dir is not empty, otherwise false
     */
    public static boolean writeAssetToPhone(Context context, String assetDir,
                                            String targetPath) {

        // A target directory that already has content is taken as a finished earlier copy, and the
        // assets are not copied again.
        File dirFile = new File(targetPath);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        String[] fileList = getAllFiles(targetPath);
        if (fileList != null && fileList.length != 0) {
            return true;
        }
        boolean execStatus = false;
        AssetManager assetManager = context.getAssets();
        // Child names are appended directly below, so the target must end with a separator.
        if (!targetPath.endsWith(File.separator)) {
            targetPath += File.separator;
        }
        try {
            String[] assetFiles = assetManager.list(assetDir);
            // Directories are created before files are written, so every FileOutputStream has an
            // existing parent.
            writeDirs(assetDir, targetPath, assetManager, assetFiles);
            execStatus = writeFiles(assetDir, targetPath, assetManager,
                    assetFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return execStatus;
    }

    /**
     * @param fileName input file
     * @param context  current context
     * @return
     */

    public static String read(String fileName, Context context) {

        StringBuffer rawText = new StringBuffer();
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            String line;
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));
            while ((line = bufferedReader.readLine()) != null) {
                rawText.append(line);
            }
            return rawText.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Recreates only the directory tree of an asset folder; files are copied later by writeFiles.
     * AssetManager.list returns an empty array for a plain file, and that is how directories are
     * told apart here.
     */
    private static void writeDirs(String assetDir, String targetPath,
                                  AssetManager assetManager, String[] assetFiles) throws Exception {

        int len = assetFiles.length;
        for (int i = 0; i < len; i++) {
            String desiredDirPath = assetDir + File.separator + assetFiles[i];
            String[] fileList = assetManager.list(desiredDirPath);
            if (fileList.length > 0) {
                createDirector(targetPath + assetFiles[i] + File.separator);
                writeDirs(desiredDirPath, targetPath + assetFiles[i]
                        + File.separator, assetManager, fileList);
            }
        }
    }

    /**
     * copy all the files and dirs to target path
     *
     * @param assetDir     dir which store the assets
     * @param targetPath   dir which need create
     * @param assetManager AssetManager in android
     * @param assetFiles   assets files
     * @return return true if write success, otherwise false.
     * @throws Exception
     */
    private static boolean writeFiles(String assetDir, String targetPath,
                                      AssetManager assetManager, String[] assetFiles)
            throws Exception {

        // execStatus is true only when every entry, including those in nested folders, was
        // written; an empty listing gives false.
        int len = assetFiles.length;
        boolean execStatus = len > 0;
        for (int i = 0; i < len; i++) {
            String desiredDirPath = assetDir + File.separator + assetFiles[i];
            String[] fileList = assetManager.list(desiredDirPath);

            // A non-empty listing means a folder: recurse into it. Otherwise the entry is opened
            // as a single asset file.
            if (fileList.length > 0) {
                // if dir is dir
                createDirector(targetPath + assetFiles[i] + File.separator);
                execStatus &= writeFiles(desiredDirPath, targetPath + assetFiles[i]
                        + File.separator, assetManager, fileList);
            } else {
                // if dir is file
                InputStream is = null;
                FileOutputStream os = null;
                try {
                    is = assetManager.open(desiredDirPath);
                    os = new FileOutputStream(targetPath + assetFiles[i]);
                    execStatus &= write(is, os);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    execStatus = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    execStatus = false;
                } finally {
                    try {
                        is.close();
                        os.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return execStatus;
    }

    /**
     * the argument InputStream take all the argument's memeber.
     *
     * @param inputStream  files in asset or /users/file/
     * @param outputStream phone internal stroage files
     * @return
     * @throws IOException
     */
    private static boolean write(InputStream inputStream,
                                 OutputStream outputStream) throws IOException {

        int length = -1;
        byte[] buffer = new byte[1024];
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.flush();
        return true;
    }

    /**
     * write string content to exist file.
     *
     * @param path the path of target file
     */

    public static void writeContinueContent(String path, String content) {

        BufferedWriter bw = null;
        try {
            // Opens in append mode, so the content is added after any existing bytes. Uses the
            // platform default charset.
            bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(path, true)));
            bw.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeRandomAccessFile(RandomAccessFile rf) {
        if (rf != null) {
            try {
                rf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * check if desired file is exist, if not exist then create
     * it to exist.
     *
     * @param desiredFilePath the desired file to operate.
     * @return true if a new file was created, otherwise false.
     */
    public static boolean createFile(String desiredFilePath) {

        // Every prefix but the last is made as a directory; the last prefix is the file itself.
        String[] filePath = parseDirStructure(desiredFilePath);
        File file = null;
        for (int i = 0; i < filePath.length; i++) {
            file = new File(filePath[i]);
            if (i == filePath.length - 1) {
                if (!file.isFile()) {
                    // Returns true only when a new file was actually created. An existing regular
                    // file falls through to false.
                    return createNewFile(file);
                }
            } else {
                makeFileDirectory(file);
            }

        }
        return false;
    }

    public static File createFileByName(String filePath) {

        File file = new File(filePath);
        if (!isFileExist(file)) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }


    /**
     * check if desired file is exist
     *
     * @param desiredFile the desired file to operate.
     * @return true if file is already exist, otherwise false.
     */
    public static boolean isFileExist(File desiredFile) {
        if (desiredFile == null) return false;

        if (desiredFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    private static void makeFileDirectory(File file) {
        if (!file.exists()) {
            if (!file.mkdir()) {
                logger.e(new StringBuffer(
                        "[FileUtil] : makeFileDirectory(File file), ")
                        .append("Make directory failed!").toString());
            }
        }
    }

    /**
     * create a dir.
     */
    public static void makeDir(String dirPath) {
        File desiredFile = new File(dirPath);
        makeDir(desiredFile);
    }

    public static void makeDir(File desiredFile) {

        if (!desiredFile.exists()) {
            desiredFile.mkdirs();
        }
    }

    /**
     * Only a regular file is deleted here; a directory path returns false.
     */
    public static boolean deleteFile(String path) {
        return isFileExist(path) ? new File(path).delete() : false;
    }

    private static boolean deleteFile(File desiredFile) {
        return desiredFile.exists() ? desiredFile.delete() : false;
    }

    /**
     * Deletes every regular file in the tree. Directories themselves are left in place, so the
     * result covers files only.
     */
    public static boolean deleteFiles(File file) {

        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            boolean result = true;
            File[] allFiles = file.listFiles();
            if (allFiles != null) {
                for (File tempFile : allFiles) {
                    result &= deleteFiles(tempFile);
                }
            }
            return result;
        } else {
            return deleteFile(file);
        }
    }

    public static boolean deleteDir(String dirPath) {
        return deleteDir(new File(dirPath));
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory. The result
     * ignores whether the directory itself was deleted.
     */
    public static boolean deleteDir(File desiredDirFile) {

        boolean result = true;
        File[] files = desiredDirFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    result &= deleteFile(file);
                } else {
                    result &= deleteDir(file);
                }
            }
        }
        desiredDirFile.delete();
        return result;
    }

    /**
     * copy source file to distination file
     *
     * @param context      current activity context
     * @param sourceFile   source file name
     * @param distFilePath distination file path
     */
    public static void copyFile(Context context, String sourceFile,
                                String distFilePath) {

        FileInputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.openFileInput(sourceFile);
            File myAppFilePath = new File(distFilePath);
            if (!myAppFilePath.exists()) {
                myAppFilePath.createNewFile();
            }
            fos = new FileOutputStream(distFilePath);
            write(is, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * copy source file to distination file
     *
     * @param sourceFile   source file name
     * @param distFilePath distination file path
     * @return true if success, otherwise false.
     */
    public static boolean copyFile(String sourceFile, String distFilePath) {

        BufferedInputStream is = null;
        FileOutputStream fos = null;
        File myAppFilePath = null;

        try {
            is = new BufferedInputStream(new FileInputStream(sourceFile));
            myAppFilePath = new File(distFilePath);
            // Creates the destination file so FileOutputStream has a file to open; this does not
            // create missing parent directories.
            if (!myAppFilePath.exists()) {
                myAppFilePath.createNewFile();
            }
            fos = new FileOutputStream(distFilePath);
            write(is, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                is.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A copy that threw is a failure; otherwise success is judged by the destination existing
        // afterwards.
        return myAppFilePath != null && myAppFilePath.exists();
    }

    /**
     * copy source dir to distination dir
     *
     * @param sourceDir source dir which you need to copy
     * @param distDir   distination dir
     * @return true if all operation success, otherwise false.
     */
    public static boolean copyDirs(String sourceDir, String distDir) {

        if (TextUtils.isEmpty(sourceDir) || TextUtils.isEmpty(distDir)) return false;

        File sourceFile = new File(sourceDir);
        File distFile = new File(distDir);
        boolean executionResult = true;
        // create dir to distination if dir is not exist.
        if (!distFile.exists()) {
            distFile.mkdirs();
        }
        // distDir is joined to child names by plain concatenation, so callers pass it with a
        // trailing separator. Recursive calls add one for subdirectories.
        File[] files = sourceFile.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                executionResult &= copyDirs(file.getPath() + File.separator, distDir + file.getName() + File.separator);
            } else {
                executionResult &= copyFile(file.getPath(), distDir + file.getName());
            }
        }
        return executionResult;
    }


    /**
     * check if desired file is exist
     *
     * @param filePath the desired file to operate.
     * @return true if file is already exist, otherwise false.
     */
    public static boolean isFileExist(String filePath) {
        if (filePath == null) return false;

        return new File(filePath).isFile();
    }

    private static boolean createNewFile(File desiredFile) {

        try {
            return desiredFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * get available size.
     *
     * @param filePath
     * @return true if available size is less than MIN_AVAILABLE_SIZE,
     * otherwise false.
     */
    public static boolean isNoSpaceLeft(String filePath) {
        // Compared in KB against MIN_AVAILABLE_SIZE, so less than 100 KB free counts as no space
        // left.
        return getAvailableFileSize(filePath) < MIN_AVAILABLE_SIZE;
    }

    /**
     * whether or not have enough space to create target size.
     *
     * @param desiredPosition
     * @param capacity        come in type of int
     * @return
     */
    public static boolean isEnoughSpaceLeft(String desiredPosition,
                                            int capacity) {

        // getAvailableFileSize returns KB, so the request is compared in KB too.
        long availableSize = getAvailableFileSize(desiredPosition);
        // capacity is in MB. The cast to long before multiplying avoids int overflow.
        long desiredSize = capacity * (long) ONE_KILO_BYTES;
        return availableSize > desiredSize ? true : false;
    }

    /**
     * get avalibale space, unit KB
     *
     * @param filePath
     * @return long value of avalibale space, or Long.max_value if filepath error
     */
    public static long getAvailableFileSize(String filePath) {

        // Long.MAX_VALUE is returned when StatFs rejects the path. In that case isNoSpaceLeft
        // reports false and isEnoughSpaceLeft reports true for ordinary capacities.
        long result = Long.MAX_VALUE;
        try {
            StatFs sf = new StatFs(filePath);
            long availCount = sf.getAvailableBlocks();
            long blockSize = sf.getBlockSize();
            // Free blocks times block size, in KB. For example, 1000 blocks of 4096 bytes gives
            // 4000 KB.
            result = (availCount * blockSize) / ONE_KILO_BYTES;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ArrayList<String> searchFileToString(String filepath, String caseType) {

        // NFKC normalization folds compatibility forms, such as full-width characters, before the
        // path is used.
        filepath = Normalizer.normalize(filepath, Normalizer.Form.NFKC);
        // A trailing slash lets the file names be appended directly to build full paths.
        if (!filepath.endsWith("/")) {
            filepath += "/";
        }
        ArrayList<String> filenameList = new ArrayList<String>();
        File filedir = new File(filepath);
        if (!filedir.exists() || !filedir.isDirectory()) {
            return filenameList;
        }
        File[] files = filedir.listFiles();
        if (files != null) {
            addFileNameToList(filepath, caseType, filenameList, files);

        }
        return filenameList;
    }

    private static void addFileNameToList(String filepath, String caseType,
                                          ArrayList<String> filenameList, File[] files) {

        for (File f : files) {
            // caseType is matched as a plain, case-sensitive suffix of the name.
            if (f.isFile() && f.getName().endsWith(caseType)) {
                filenameList.add(filepath + f.getName());
            }
        }
    }

    /**
     * Splits a path into every ancestor prefix plus the full path, so callers can create each
     * level in turn. "/a/b/c" gives "/a", "/a/b", "/a/b/c". A slash at index 0 is skipped so the
     * empty root prefix is never produced.
     */
    private static String[] parseDirStructure(String dir) {

        int flagIndex = 0;
        List<String> resultList = new ArrayList<String>();
        for (int i = 0; i < dir.length(); i++) {
            if (dir.charAt(i) == '/' && i > 0) {
                resultList.add(dir.substring(0, i));
                flagIndex = i;
            }
        }
        // Adds the whole path as the last element. With a trailing slash, "/a/b/" gives "/a",
        // "/a/b", "/a/b/", so the last two name the same directory.
        if (flagIndex < dir.length()) {
            resultList.add(dir.substring(0, dir.length()));
        }
        String[] result = new String[resultList.size()];
        return resultList.toArray(result);
    }

    public static String formatFilePath(String filedir) {
        if (!filedir.endsWith("/")) {
            filedir += File.separator;
        }
        return filedir;
    }

    public static String[] getAllFiles(String path) {
        File file = new File(path);
        // A non-directory gives an empty array; File.list can still return null on an I/O error.
        if (!file.isDirectory()) {
            return new String[0];
        }
        return file.list();
    }

    public static File[] getFiles(File filedir, FilenameFilter filter) {

        if (!filedir.isDirectory()) {
            return new File[0];
        }
        return filedir.listFiles(filter);
    }


    /**
     * Returns null for a directory. For a missing path, a File object is still returned.
     */
    public static File getFile(String path) {
        File file = new File(path);
        if (!file.isDirectory()) {
            return file;
        }
        return null;
    }

    public static int getFileCurrentSize(File file) {
        // Rounds up in whole KB, but always adds one KB: 0 bytes gives 1, 1023 gives 1, 1024 gives
        // 2.
        int fileSize = (int) ((file.length() + 1024) / 1024);
        return fileSize;
    }

    public static List<String> getAllFilesByLastModifyTime(String path) {

        List<String> files = new ArrayList<String>();
        File dirFile = new File(path);

        if (!dirFile.isDirectory()) {
            return new ArrayList<String>();
        }

        File[] children = dirFile.listFiles();
        if (children != null) {
            sortFiles(children);
            for (File child : children) {
                if (child.getAbsoluteFile().isFile())
                    files.add(child.getName());
            }
        }
        return files;
    }

    /**
     * Sorts newest first by last modified time; equal times keep no defined order between them.
     */
    private static void sortFiles(File[] files) {
        Arrays.sort(files, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {

                if (lhs.lastModified() < rhs.lastModified()) {
                    return 1;
                } else if (lhs.lastModified() == rhs.lastModified()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
    }

    public static String getDefaultFileName(String prefixName) {

        StringBuffer sb = new StringBuffer();
        sb.append(prefixName);
        sb.append("_");
        sb.append(getCurrentTime());
        return sb.toString();
    }

    /**
     * Builds a 14-digit yyyyMMddHHmmss string from the local calendar. Calendar.MONTH is
     * zero-based, so 1 is added. Each field below the year is padded to two digits.
     */
    public static String getCurrentTime() {

        StringBuffer sb = new StringBuffer();
        DecimalFormat df = new DecimalFormat("00");
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        sb.append(year).append(df.format(month)).append(df.format(day))
                .append(df.format(hour)).append(df.format(minute))
                .append(df.format(second));
        return sb.toString();
    }

    /**
     * Get dir total size for dir includes only file and no dir child
     *
     * @param dirPath
     * @return 0 if input dir is null or no file in the dir
     */
    public static long getDirTotalSize(String dirPath) {
        // Sums only the direct entries. A subdirectory adds its own File.length, not the size of
        // its contents.
        File file = new File(dirPath);
        long fileSize = 0;

        File[] fileArray = file.listFiles();
        if (fileArray == null) {
            return 0;
        }
        for (File f : fileArray) {
            fileSize += f.length();
        }
        return fileSize;
    }

    /**
     * Get the file name without extension and return it
     *
     * @param filePath
     * @return If filePath is null,return filePath
     * If correct path has been given,return fileName
     */
    public static String getFileName(String filePath) {
        if (null == filePath) {
            return filePath;
        }
        filePath = pathFilter(filePath);
        int pos = filePath.lastIndexOf(".");
        if (pos <= filePath.lastIndexOf("/")) {
            pos = filePath.length();
        }
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, pos);

        return fileName;
    }

    /**
     * Get the file full name and return it
     *
     * @param filePath
     * @return If filePath is null,return filePath
     * If filePath is empty,return ""
     * If correct path has been given,return file full name
     */
    public static String getFileFullName(String filePath) {
        if (null == filePath) {
            return filePath;
        }
        filePath = pathFilter(filePath);
        String fileFullName = filePath.substring(filePath.lastIndexOf("/") + 1);

        return fileFullName;
    }

    /**
     * Filter which removes all spaces, change all "\" signed to "/" signed and
     * delete all multiple slash into one single slash
     *
     * @param sourcePath
     * @return the filtered path
     */
    public static String pathFilter(String sourcePath) {

        // All spaces are removed, including spaces inside names.
        String filterPath = sourcePath.replace(" ", "");
        filterPath = filterPath.replace("\\", "/");
        while (filterPath.indexOf("//") != -1) {
            filterPath = filterPath.replace("//", "/");
        }
        return filterPath;
    }

    public static void renameFile(String sourcePath, String targetPath) {

        if (!sourcePath.equals(targetPath)) {
            File operateFile = new File(sourcePath);
            File targetFile = new File(targetPath);
            renameFile(operateFile, targetFile);
        }
    }

    /**
     * 修改文件名
     * 如果存在newName拒绝执行操作，防止误删除文件
     *
     * @param path
     * @param oldName
     * @param newName
     */
    public static boolean renameFile(String path, String oldName,
                                     String newName) {

        // Equal names count as success with nothing done. A missing source also returns true, so
        // true does not prove a rename happened.
        if (!oldName.equals(newName)) {
            File operateFile = new File(path + oldName);
            File targetFile = new File(path + newName);
            if (operateFile.exists()) {
                return renameFile(operateFile, targetFile);
            }
        }
        return true;
    }

    /**
     * rename the dir
     *
     * @param superDir
     * @param oldName
     * @param targetName
     */
    public static boolean renameDir(String superDir, String oldName, String targetName) {

        // Both names get a trailing separator so they build full directory paths under superDir.
        if (oldName.equals(targetName)) return true;

        if (!oldName.endsWith(File.separator)) {
            oldName += File.separator;
        }
        if (!targetName.endsWith(File.separator)) {
            targetName += File.separator;
        }

        File sourceFile = new File(superDir + oldName);
        File targetFile = new File(superDir + targetName);
        if (sourceFile.exists()) {
            return renameFile(sourceFile, targetFile);
        }
        return true;
    }

    /**
     * Refuses to overwrite: if the target already exists, nothing is renamed and false is
     * returned.
     */
    private static boolean renameFile(File operateFile, File targetFile) {

        return targetFile.exists() ? false : operateFile.renameTo(targetFile);
    }

    /**
     * format data to byte array
     *
     * @param desiredFile
     * @return
     */
    public static byte[] readFile(File desiredFile) {
        byte[] standardByte = null;
        BufferedInputStream is = null;
        ByteArrayOutputStream bos = null;
        if (!(desiredFile != null && desiredFile.isFile())) {
            return standardByte;
        }
        try {
            is = new BufferedInputStream(new FileInputStream(desiredFile));
            bos = new ByteArrayOutputStream(ONE_KILO_BYTES);
            write(is, bos);
            standardByte = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return standardByte;
    }


    /**
     * write byte array to file.
     *
     * @param b
     * @param desiredFilePath
     * @return true if write success, otherwise false
     */
    public static boolean writeFile(byte[] b, File desiredFilePath) {

        if (b == null) return false;
        BufferedOutputStream bos = null;

        try {
            bos = new BufferedOutputStream(new FileOutputStream(desiredFilePath));
            bos.write(b);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean writeToAndroid(String desiredSourcePath,
                                         String fileName, Context context) {

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = new FileInputStream(desiredSourcePath);
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            write(is, fos);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Check if the current path is an existing directory
     *
     * @param path
     * @return true if it is a directory
     */
    public static boolean isDirectoryExist(String path) {
        return new File(path).isDirectory();
    }

    /**
     * Delete files which are overdue from the specified directory,
     * note that the directory would not be deleted though it ought to be
     *
     * @param deletePath
     * @param days
     */
    public static void delAllExpiredFile(String deletePath, int days) {
        File fileInDirectory = new File(deletePath);
        File[] expiredFiles = fileInDirectory
                .listFiles(new NoDirFileFilter());
        if (null == expiredFiles) {
            return;
        }
        for (File f : expiredFiles) {
            if (isFileExpired(f, days)) {
                deleteFile(f);
            }
        }
    }

    /**
     * Check whether the file is expired;
     *
     * @param file
     * @param days
     * @return true if the file is expired
     */
    private static boolean isFileExpired(File file, int days) {

        // Only regular files can expire.
        if (!file.isFile()) {
            return false;
        }
        if (file.lastModified() + days * 24L * 60 * 60 * 1000 <= System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Limits a listing to regular files so directories are never passed on for deletion.
     */
    static class NoDirFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile();
        }
    }

    /**
     * Convert the given array to a list
     *
     * @param fileArray
     * @return
     */
    public static LinkedList<File> convertFileArrayToList(File[] fileArray) {

        LinkedList<File> fileList = new LinkedList<File>();
        // A null array is not accepted; an empty array gives an empty list.
        if (fileArray.length > 0) {
            for (File f : fileArray) {
                fileList.add(f);
            }
        }
        return fileList;
    }


    /**
     * read only one line from file.
     *
     * @param desiredFile
     * @return null if file is not exist, otherwise one line value
     */
    public static String readFileOnlyOneLine(File desiredFile) {
        // Returns only the first line, or null when the file is missing, is a directory, or cannot
        // be read.
        if (!validateFile(desiredFile)) return null;

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(desiredFile));
            return bufferedReader.readLine();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Read file line by line
     *
     * @param desiredFile
     */
    public static String readFileByLine(File desiredFile) {
        // Each line is followed by "\n", including the last one, so an empty file gives "" and one
        // line "x" gives "x\n".
        StringBuffer rawText = new StringBuffer();
        BufferedReader bufferedReader = null;
        if (!validateFile(desiredFile)) {
            return rawText.toString();
        }
        try {
            bufferedReader = new BufferedReader(new FileReader(desiredFile));
            String temp = null;
            while ((temp = bufferedReader.readLine()) != null) {
                rawText.append(temp + "\n");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rawText.toString();
    }

    /**
     * @param assetsFileName
     * @param context
     * @return
     */
    public static String readAssetsString(Context context,
                                          String assetsFileName) {

        // Like read, but decodes as UTF-8. Line breaks are dropped as well.
        StringBuilder jsonDataBuilder = new StringBuilder();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(assetsFileName), "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                jsonDataBuilder.append(line);
            }
            rd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonDataBuilder.toString();
    }

    /**
     * Read file apply to one line file
     *
     * @param filePath
     */
    public static String readFileWithoutLine(String filePath) {
        File desiredFile = new File(filePath);
        if (!desiredFile.exists()) {
            return "";
        }
        StringBuffer rawText = new StringBuffer();
        BufferedReader bufferedReader = null;
        if (!validateFile(desiredFile)) {
            return rawText.toString();
        }
        try {
            bufferedReader = new BufferedReader(new FileReader(desiredFile));
            String temp = null;
            while ((temp = bufferedReader.readLine()) != null) {
                rawText.append(temp);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rawText.toString();
    }

    public static void writeFile(File fileName, String content) {

        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(fileName));
            bufferedWriter.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * write continue into file apply to only one line file,
     * append flag method: FileWriter(desiredFile, true).
     *
     * @param desiredFile
     * @param content
     */
    public static void writeFileContinue(File desiredFile, String content) {

        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;
        try {
            // The true flag appends instead of truncating.
            fileWriter = new FileWriter(desiredFile, true);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedWriter.flush();
                bufferedWriter.close();
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 写内容到文本中，尽量在函数外传入输入和输出流
     *
     * @param bufferedWriter
     * @param content        写入的内容
     */
    public static void writeContent(BufferedWriter bufferedWriter, String content) {

        // Writes one line and flushes at once so the text reaches the file even if the writer
        // stays open. The caller keeps ownership of the writer.
        if (bufferedWriter == null) {
            return;
        }
        try {
            bufferedWriter.write(content);
            bufferedWriter.newLine();
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将某个内容写入文件中指定的大小，此方法在实际使用中扩展性不强，
     * 只能写入一个常量,次数的倍数由changeSize决定
     *
     * @param fileName
     * @param changeSize
     */
    public static void createFileWithConstContent(String fileName,
                                                  int changeSize) {

        // Writes changeSize blocks of 1024 zero bytes, truncating any earlier content. For
        // example, changeSize 5 gives a 5120-byte file.
        if (changeSize <= 0) {
            return;
        }
        createFile(fileName);
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedOutputStream = new BufferedOutputStream(
                    new FileOutputStream(new File(fileName)));
            byte[] b = new byte[1024];
            for (int i = 0; i < changeSize; i++) {
                bufferedOutputStream.write(b);
                bufferedOutputStream.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param desiredFile
     * @return true if validate success
     */
    private static boolean validateFile(File desiredFile) {

        return (desiredFile.exists() && desiredFile.isFile()) ? true : false;
    }

    public static String getApkAboutInformation(String filePath,
                                                String defaultValue) {

        // Falls back to defaultValue when the first line cannot be read.
        String desiredInfo = readFileOnlyOneLine(new File(filePath));
        desiredInfo = desiredInfo == null ? defaultValue : desiredInfo;
        return desiredInfo;
    }

    /**
     * 移动或者覆盖文件
     *
     * @param sourceFile
     * @param targetFile
     * @return
     */
    public static boolean moveOrRewriteFile(String sourceFile,
                                            String targetFile) {

        if (!isFileExist(sourceFile)) {
            return false;
        }
        // The target is removed first so the copy starts from an empty file.
        if (isFileExist(targetFile)) {
            deleteFile(targetFile);
        }
        // Implemented as copy then delete rather than a rename. A failed copy keeps the source and
        // returns false.
        if (!copyFile(sourceFile, targetFile)) {
            return false;
        }
        deleteFile(sourceFile);
        return true;
    }

    /**
     * Get the temp file size
     *
     * @param temp
     * @return 0 if file is not exist
     */
    public static long getFileSize(File temp) {
        if (temp.exists()) {
            return temp.length();
        } else {
            logger.e("File is not exist!");
            return 0;
        }
    }

    /**
     * Reads in chunks of bt.length and stops at the first short read or end of stream. The stream
     * is left open.
     */
    public static void clearData(FileInputStream fis, byte[] bt) {

        try {
            long n = -1;
            while ((n = fis.read(bt)) > 0) {
                if (n != bt.length) {
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isSdCardAvailable() {

        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()) ? true : false;
    }

    public static boolean isFileOrPathExist(String filePath) {

        if (filePath == null) {
            return false;
        }
        return new File(filePath).exists();
    }


    /**
     * 在指定路径下查找文件名(忽略大小写)
     *
     * @param fileName
     * @param path
     * @return
     */
    public static String getFileNameIgnoreCase(String fileName, String path) {

        if (path == null) {
            return null;
        }
        // getAllFiles returns an empty array for a non-directory, so a missing directory ends with
        // the loop finding nothing.
        String[] files = getAllFiles(path);
        if (files == null) {
            return null;
        }
        for (int i = 0, count = files.length; i < count; i++) {
            if (fileName.equalsIgnoreCase(files[i])) {
                return files[i];
            }
        }
        return null;
    }

    /**
     * 从一个父目录中获取所有的png文件名
     */
    public static List<String> getAllFile(File file) {

        List<String> fileList = new ArrayList<String>();
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    fileList.addAll(getAllFile(f));
                } else {
                    if (f.toString().endsWith("png") || f.toString().endsWith("PNG")) {
                        fileList.add(f.getName());
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * 获取文件夹下面所有txt文件的名称
     *
     * @param file
     * @return
     */
    public static List<String> getAllTxtFileNameForDir(File file) {

        List<String> fileList = new ArrayList<String>();
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                // Only direct children are checked, and the suffix is case-sensitive.
                if (f.toString().endsWith(".txt")) {
                    fileList.add(f.getName());
                }
            }

        }
        return fileList;
    }

    /**
     * Replaces desPath/desName with a copy of srcPath/srcName, keeping the old copy until the new
     * one is complete.
     */
    public static boolean copyOrReplaceDir(String srcPath, String srcName,
                                           String desPath, String desName) {
        if (!srcPath.endsWith(File.separator)) {
            srcPath += File.separator;
        }
        if (!desPath.endsWith(File.separator)) {
            desPath += File.separator;
        }

        if (!new File(srcPath + srcName).exists()) {
            return false;
        }

        // The existing destination is first renamed to a backup whose name is suffixed with the
        // current millis. This keeps it recoverable if the copy fails.
        String oldDesName = desName + "_" + System.currentTimeMillis() + File.separator;
        boolean renameResult = renameDir(desPath, desName, oldDesName);
        String temp = desPath + desName + File.separator;
        File desFile = new File(desPath + desName);
        if (renameResult && !desFile.exists()) {
            boolean writeDirsResult = copyDirs(srcPath + srcName, temp);
            if (writeDirsResult) {
                // The backup is removed only after every file and subdirectory copied
                // successfully.
                return deleteDir(desPath + oldDesName);
            } else {
                // On a failed copy, the partial copy is removed and the backup renamed back to the
                // original name (renameFile refuses an existing target).
                deleteDir(temp);
                renameFile(desPath, oldDesName, desName);
            }
        }
        return false;
    }

    /**
     * 拷贝文件夹，如果文件存在就覆盖，保存异常情况
     *
     * @param srcPath
     * @param dirName
     * @param desPath
     * @return
     */
    public static boolean copyOrReplaceDir(String srcPath, String dirName,
                                           String desPath) {
        // Keeps the same directory name at the destination.
        return copyOrReplaceDir(srcPath, dirName, desPath, dirName);
    }
}
