/*
 * Downloads queued URLs to files on two background workers and, when an ImageView is given, shows
 * the saved image in it. The constructor starts both workers at once, each running run() over the
 * shared queue. queueDownload and dequeueDownload synchronize on the instance, so each item is
 * taken by exactly one worker, and an idle worker polls again after a one-second sleep. Close
 * clears isRunning and joins both threads, so it blocks until each worker finishes its current
 * item or sleep.
 */
package com.talralix.xtreamclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class BitmapDownloaderThread implements Runnable {
    static String TAG = "BitmapDownloaderThread";
    /**
     * Written by Close and read by both workers, so volatile: they see the write and stop.
     */
    volatile Boolean isRunning = true;
    Thread thread1;
    Thread thread2;

    public BitmapDownloaderThread() {
        // Both threads run this same Runnable and share its queue and flag.
        thread1 = new Thread(this);
        thread1.start();
        thread2 = new Thread(this);
        thread2.start();
    }

    public void Close() {
        // Workers test the flag only at the top of the loop, so Close waits for an in-flight
        // download or up to one second of idle sleep.
        isRunning = false;
        try {
            thread1.join();
            thread2.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * img may be null, in which case the file is only saved.
     */
    class QueueItem {
        public String source;
        public String destination;
        public ImageView img;

        public QueueItem(String s, String d, ImageView i) {
            source = s;
            destination = d;
            img = i;
        }
    }

    /**
     * Not thread-safe by itself; it is touched only through the two synchronized methods.
     */
    ArrayList<QueueItem> queue = new ArrayList<QueueItem>();

    public synchronized void queueDownload(String src, String dst, ImageView i) {
        queue.add(new QueueItem(src, dst, i));
    }

    /**
     * First in, first out: returns the oldest item and shifts the rest down, or null when the
     * queue is empty.
     */
    synchronized QueueItem dequeueDownload() {
        if (queue.isEmpty())
            return null;
        QueueItem item = queue.get(0);
        queue.remove(0);
        return item;
    }

    @Override
    public void run() {
        while (isRunning) {
            final QueueItem dlItem = dequeueDownload();
            if (dlItem == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted worker leaves the loop for good instead of polling again.
                    break;
                }
                continue;
            }
            try {
                Log.d(TAG, "Downloading " + dlItem.source + " to " + dlItem.destination);
                URL u = new URL(dlItem.source);

                final File file = new File(dlItem.destination);
                // An existing file is left in place here; the FileOutputStream below truncates it
                // before writing.
                file.createNewFile();
                // Both streams are closed however the copy ends; a partly written file is deleted.
                try (InputStream is = u.openConnection().getInputStream();
                     FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4000];
                    while (true) {
                        // read returns -1 at the end of the stream, which ends the copy.
                        int c = is.read(buffer, 0, buffer.length);
                        if (c > 0)
                            fos.write(buffer, 0, c);
                        else
                            break;
                    }
                } catch (Exception e) {
                    file.delete();
                    throw e;
                }

                if (dlItem.img != null) {
                    // Decoding and setImageBitmap run on the UI thread through the Launcher
                    // instance, only after the file has been fully written.
                    Launcher.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                FileInputStream fis = new FileInputStream(file);
                                Bitmap b = BitmapFactory.decodeStream(fis);
                                dlItem.img.setImageBitmap(b);
                                fis.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                // Any failure, such as a malformed URL or a network error, is printed and the
                // worker moves on; the item is not retried.
                e.printStackTrace();
            }
        }
    }
}
