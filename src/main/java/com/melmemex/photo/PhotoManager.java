/*
 * Lets an activity take a photo or pick one from the gallery. The result optionally goes through
 * the system crop screen and ends as a file handed to the listener. Every step is a separate
 * activity result routed through `handleActivityResult` by request code, so the host must forward
 * its results. `photoFile` and `cropFile` carry state between the launch and the result. They are
 * written to and read from the host's saved state so a recreated activity can still find them. The
 * listener must be set before a result arrives or the file is dropped.
 */
package com.melmemex.photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melmemex.fileprovide.FileProviderUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照/从相册选择图片，可选裁剪（系统裁剪），结果以文件交给 CropPhotoListener。
 * 宿主Activity需在onActivityResult中调用handleActivityResult，并转交onSaveInstanceState/onRestoreInstanceState。
 */
public class PhotoManager {

    /**
     * These codes are matched in `handleActivityResult`, so the host must not reuse them for its
     * own requests.
     */
    private static final int REQUEST_TAKE_PHOTO = 1001;
    private static final int REQUEST_CHOOSE_PHOTO = 1002;
    private static final int REQUEST_CROP_PHOTO = 1003;

    /**
     * Bundle keys for the two pending file paths.
     */
    private static final String KEY_PHOTO_PATH = "photo_manager_photo_path";
    private static final String KEY_CROP_PATH = "photo_manager_crop_path";

    // Side of the square the crop produces, in px.
    private static final int CROP_SIZE = 400;

    /**
     * The host that launches the intents and receives their results.
     */
    private final Activity activity;
    /**
     * When true, every photo is sent to the crop screen before it is delivered.
     */
    private final boolean crop;
    /**
     * While this is null, finished files are silently dropped.
     */
    private CropPhotoListener cropPhotoListener;

    // Where the camera writes the photo.
    private File photoFile;
    // Where the crop app writes its result.
    private File cropFile;

    public PhotoManager(Activity activity, boolean crop) {
        this.activity = activity;
        this.crop = crop;
    }

    public CropPhotoListener getCropPhotoListener() {
        return cropPhotoListener;
    }

    public void setCropPhotoListener(CropPhotoListener cropPhotoListener) {
        this.cropPhotoListener = cropPhotoListener;
    }

    /**
     * 拍照
     */
    public void takePhoto() {
        // Each call makes a new timestamped path and replaces the previous one, so only the latest
        // capture is tracked.
        photoFile = createImageFile("photo");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileProviderUtils.getUriFromFile(activity, intent, photoFile);
        // The camera app needs write access to the uri to save the photo into the file.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The result returns to the host's `onActivityResult` with `REQUEST_TAKE_PHOTO`.
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * 从相册选择
     */
    public void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Asks for an image from the external media store. The chosen uri comes back in the result
        // intent's data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
    }

    /**
     * Results of other request codes, and cancelled results, are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // The photo is passed on only if the camera actually left a file on disk.
                if (photoFile != null && photoFile.exists()) {
                    onPhotoReady(photoFile);
                }
                break;
            case REQUEST_CHOOSE_PHOTO:
                // The result intent or its data can be null, and then nothing happens.
                Uri uri = data == null ? null : data.getData();
                if (uri != null) {
                    // The picked image is copied first, so the crop app and the listener get a
                    // file of this app instead of another app's content uri.
                    File file = copyToFile(uri);
                    if (file != null) {
                        onPhotoReady(file);
                    }
                }
                break;
            case REQUEST_CROP_PHOTO:
                // A missing or zero-length output means the crop produced nothing, so nothing is
                // delivered.
                if (cropFile != null && cropFile.exists() && cropFile.length() > 0) {
                    deliver(cropFile);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps both paths so a result arriving after the activity is recreated still resolves to the
     * right files.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (photoFile != null) {
            outState.putString(KEY_PHOTO_PATH, photoFile.getAbsolutePath());
        }
        if (cropFile != null) {
            outState.putString(KEY_CROP_PATH, cropFile.getAbsolutePath());
        }
    }

    /**
     * savedInstanceState is null on a fresh start, and nothing is restored then.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        String photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
        if (photoPath != null) {
            photoFile = new File(photoPath);
        }
        String cropPath = savedInstanceState.getString(KEY_CROP_PATH);
        if (cropPath != null) {
            cropFile = new File(cropPath);
        }
    }

    /**
     * Decides between cropping and delivering directly, based on the constructor flag.
     */
    private void onPhotoReady(File file) {
        if (crop) {
            startCrop(file);
        } else {
            deliver(file);
        }
    }

    private void startCrop(File source) {
        // Crop output goes to its own fresh file. The source photo or copy is left in place.
        cropFile = createImageFile("crop");
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri sourceUri = FileProviderUtils.getUriFromFile(activity, intent, source);
        Uri outputUri = FileProviderUtils.getUriFromFile(activity, intent, cropFile);
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", "true");
        // An aspect of 1:1 with both output sides set to `CROP_SIZE` asks for a 400 by 400 square.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        // Asks for the result to be written to the output uri rather than returned as a bitmap
        // extra.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The write grant reaches the output uri only through the clip data.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outputUri));
        // Read access covers the source uri and write access covers the output uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, REQUEST_CROP_PHOTO);
        } catch (ActivityNotFoundException e) {
            // Without a crop app the photo is used as taken.
            deliver(source);
        }
    }

    /**
     * Passes both the file and its absolute path to the listener.
     */
    private void deliver(File file) {
        if (cropPhotoListener != null) {
            cropPhotoListener.cropSuccess(file, file.getAbsolutePath());
        }
    }

    /**
     * Copies the content behind a uri into a new cache file. It returns null when no stream opens
     * or the copy fails.
     */
    private File copyToFile(Uri uri) {
        File file = createImageFile("choose");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8192-byte chunks until `read` signals the end of the stream with -1.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed on every exit path, including early returns and failures.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Closes a stream and swallows any close failure, so one failing close does not stop the
     * other.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Images live in the "photo" folder of the external cache dir (the cache dir when there is no
     * external storage), which the FileProvider paths must cover.
     */
    private File createImageFile(String prefix) {
        // `getExternalCacheDir` returns null when external storage is unavailable.
        File root = activity.getExternalCacheDir();
        if (root == null) {
            root = activity.getCacheDir();
        }
        File dir = new File(root, "photo");
        if (!dir.exists()) {
            // Creates the folder on first use. The file itself is not created here.
            dir.mkdirs();
        }
        // Names look like "photo_<millis>.jpg", so requests made in different milliseconds get
        // different files.
        return new File(dir, prefix + "_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Receives every finished image, whether cropped or not.
     */
    public interface CropPhotoListener {
        /**
         * @param file     图片文件
         * @param filePath 图片文件的绝对路径
         */
        void cropSuccess(File file, String filePath);
    }
}
