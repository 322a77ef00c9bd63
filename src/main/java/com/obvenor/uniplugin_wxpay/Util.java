package com.obvenor.uniplugin_wxpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Util {

    public static final String TAG = "Util";

    /**
     * 外部存储空间文件的Scheme
     * 以`external://`开头的表示该文件（文件/图片）位于外存空间
     */
    public static final String EXTERNAL_STORAGE_IMAGE_PREFIX = "external://";

    /**
     * Longest side, in pixels, for thumbnails; getBitmap also derives a 320 / 10 = 32 KB
     * compression target from it.
     */
    public static final int MAX_THUMBNAIL_SIZE = 320;

    public static Bitmap getThumbnail(Context context, JSONObject jsonObject, String key) {
        return Util.getBitmap(context, jsonObject, key, MAX_THUMBNAIL_SIZE);
    }

    /**
     *
     * If set [maxSize] to 0, means not to limit bitmap's size.
     *
     */
    public static Bitmap getBitmap(Context context, JSONObject jsonObject, String key, int maxSize) {
        Bitmap bitmap = null;
        try {
            // A missing key yields null, and so does a reference that getFileInputStream cannot
            // open.
            if (!jsonObject.containsKey(key)) {
                return null;
            }
            InputStream inputStream = Util.getFileInputStream(context, jsonObject.getString(key));

            if (inputStream == null) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            // With maxSize 0, or a decoded image already within the bound, the bitmap is returned
            // as decoded.
            if (maxSize > 0 && (options.outWidth > maxSize || options.outHeight > maxSize)) {
                Log.d(TAG, String.format("Bitmap was decoded, dimension: %d x %d, max allowed size: %d.",
                        options.outWidth, options.outHeight, maxSize));
                int newWidth = maxSize;
                int newHeight = maxSize;
                // The longer side becomes maxSize and the other keeps the ratio: 1280x960 at 320
                // gives newHeight = 960*320/1280 = 240. A square or taller image keeps its height
                // at maxSize and scales its width instead.
                if (options.outWidth > options.outHeight) {
                    newHeight =  options.outHeight * newWidth / options.outWidth;
                } else {
                    newWidth = options.outWidth * newHeight / options.outHeight;
                }
                Bitmap bitmapNew = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                bitmap.recycle();

                // Compares the in-memory size with maxSize/10 KB. At 320 that limit is 32768
                // bytes, while 320x240 at 4 bytes per pixel is 307200, so compression follows.
                if (bitmapNew.getRowBytes() * bitmapNew.getHeight() > maxSize / 10 * 1024) {
                    bitmap = compressImage(bitmapNew, maxSize/10);
                } else {
                    bitmap = bitmapNew;
                }
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * 质量压缩
     */
    public static Bitmap compressImage(Bitmap image, Integer targetKb) {
        // Encodes at quality 100, then at 90, 80 and lower until the JPEG fits targetKb. Integer
        // KB division lets up to 32*1024+1023 bytes pass for 32. The returned bitmap is decoded
        // from those bytes, so its dimensions stay the same.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        image.compress(Bitmap.CompressFormat.JPEG, 100,baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        while(baos.toByteArray().length / 1024 > targetKb){    //循环判断如果压缩后图片是否大于targetKb,大于继续压缩
            baos.reset();    //重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中，每次减10%
            quality -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
    }


    public static InputStream getFileInputStream(Context context, String fileUrl) {
        try {
            InputStream inputStream = null;
            // Order matters: URLs are matched first, and anything left that doesn't start with '/'
            // is read as an asset name.
            if (URLUtil.isHttpUrl(fileUrl) || URLUtil.isHttpsUrl(fileUrl)) {
                File cacheFile = downloadAndCacheFile(context, fileUrl);
                if (cacheFile == null) {
                    Log.d(TAG, String.format("File could not be downloaded from %s.", fileUrl));
                    return null;
                }
                String path = cacheFile.getAbsolutePath();
                inputStream = new FileInputStream(cacheFile);
                Log.d(TAG, String.format("File was downloaded and cached to %s.", path));
            } else if (fileUrl.startsWith("data:image")) {
                // Everything after the first comma is decoded as base64, so the data URI header is
                // dropped.
                String base64String =  fileUrl.substring(fileUrl.indexOf(",") + 1);
                byte[] bytes = Base64.decode(base64String.getBytes(), Base64.DEFAULT);
                inputStream = new ByteArrayInputStream(bytes);
                Log.d(TAG, "Image is in base64 format.");
            } else if (fileUrl.startsWith(EXTERNAL_STORAGE_IMAGE_PREFIX)) {
                // The remainder after the prefix is appended directly to the external storage
                // path, so it must begin with '/' to form a separate path segment.
                String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        fileUrl.substring(EXTERNAL_STORAGE_IMAGE_PREFIX.length());
                inputStream = new FileInputStream(absolutePath);
                Log.d(TAG, String.format("File is located on external storage at %s.", absolutePath));
            } else if (!fileUrl.startsWith("/")) { // file in assets folder, starts without '/'
                inputStream = context.getAssets().open(fileUrl);
                Log.d(TAG, String.format("File is located in assets folder at %s.", fileUrl));
            } else {
                inputStream = new FileInputStream(fileUrl);
                Log.d(TAG, String.format("File is located at %s.", fileUrl));
            }

            return inputStream;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads 1 KB at a time until end of stream; the stream is left open for the caller to close.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    public static File getCacheFolder(Context context) {
        File storage = null;
        // Uses a 'cache' folder at the external storage root when storage is mounted, creating it
        // if absent. If storage is unmounted or the folder is still not a directory, it falls back
        // to the app's internal cache dir.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            storage = new File(Environment.getExternalStorageDirectory(),
                    "cache");
            if (!storage.isDirectory()) {
                storage.mkdirs();
            }
        }
        if (null == storage || !storage.isDirectory()) {
            storage = context.getCacheDir();
        }
        return storage;
    }

    public static File downloadAndCacheFile(Context context, String fileUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(fileUrl);

            Log.d(TAG, String.format("Start downloading file at %s.", fileUrl));

            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Only 200 counts as success; any other status is logged and returns null with no file
            // written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, String.format("Failed to download file from %s, response code: %d.", fileUrl, connection.getResponseCode()));
                return null;
            }

            File cacheFolder = getCacheFolder(context);
            // The cache name is the text after the last '/', query included, so a URL ending in
            // /img/a.png?x=1 is saved as a.png?x=1. A later URL with the same tail overwrites that
            // file.
            File outputFile = new File(cacheFolder, fileUrl.substring(fileUrl.lastIndexOf("/") + 1));
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                byte buffer[] = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, length);
                }
            }

            Log.d(TAG, String.format("File was downloaded and saved at %s.", outputFile.getAbsolutePath()));
            return outputFile;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early non-200 return, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

}
