/*
 * Keeps image files in the app's private files directory, under names with every "/" replaced by
 * "_". storeBitmapFromUrl skips names whose file is younger than ttl and otherwise queues the URL
 * on one shared BitmapDownloaderThread, created on first use. storeBitmap copies a stream into the
 * file directly, and bitmapFromFile decodes it back. closeBdt stops the workers, and the next
 * queued download starts a new pair.
 */
package com.talralix.xtreamclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class BitmapStorage {
    /**
     * Shared by every caller; created lazily by storeBitmapFromUrl and cleared by closeBdt.
     */
    static BitmapDownloaderThread bdt = null;
    /**
     * 1000*60*60*24*3 = 259,200,000 ms, which still fits in int arithmetic before widening to
     * long.
     */
    static final long ttl = 1000 * 60 * 60 * 24 * 3; // 3 days Ttl

    public static void storeBitmapFromUrl(Context context, String filename, String url, ImageView img) {
        try {
            // For example "cat/12.png" becomes "cat_12.png", keeping every file directly in the
            // files directory.
            String realFileName = filename.replaceAll("/", "_");
            File file = new File(context.getFilesDir(), realFileName);
            long now = (new Date()).getTime();
            // A fresh file returns before the url is checked; an older one is downloaded again and
            // overwritten.
            if (file.exists() && (now - file.lastModified()) < ttl)
                return;

            if (url == null || url.isEmpty())
                return;

            if (bdt == null)
                bdt = new BitmapDownloaderThread();
            // This path names the same file as the File built above, so the ttl check and the
            // download agree.
            bdt.queueDownload(url, context.getFilesDir() + "/" + realFileName, img);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void storeBitmap(Context context, String filename, InputStream inputStream) {
        try {
            String realFileName = filename.replaceAll("/", "_");
            File file = new File(context.getFilesDir(), realFileName);
            file.createNewFile();
            // A partly written file is deleted, so the ttl check does not keep it.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[4000];
                while (true) {
                    // The caller's stream is read to its end but not closed here.
                    int c = inputStream.read(buffer, 0, buffer.length);
                    if (c > 0)
                        fos.write(buffer, 0, c);
                    else
                        break;
                }
            } catch (Exception e) {
                file.delete();
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static Bitmap bitmapFromFile(Context context, String filename) {
        Bitmap bitmap = null;
        try {
            String realFileName = filename.replaceAll("/", "_");
            File file = new File(context.getFilesDir(), realFileName);
            // Returns null both when the file is missing and when BitmapFactory cannot decode it.
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
            } else
                bitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static void closeBdt() {
        if (bdt != null) {
            bdt.Close();
            // Resetting to null lets storeBitmapFromUrl create a fresh downloader later.
            bdt = null;
        }
    }
}
