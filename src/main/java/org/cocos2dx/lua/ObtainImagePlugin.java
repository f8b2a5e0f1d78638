/*
 * Lets Lua script pick a gallery image, crop it with the system crop activity, shrink it to a JPEG
 * of about 500 KB and get the file path back through a Lua callback. openGallery or openUpGallery
 * stores the Lua function handle in galleryCallback and starts a pick activity. onActivityResult
 * then takes the pick result and starts a crop whose output goes to tempFile. When the crop
 * returns, it compresses tempFile into the app's Pictures directory and calls Lua with the path,
 * "error" or "nosdcard". The handle and tempFile are static, so only one pick-and-crop flow can
 * run at a time, and each new open replaces the previous handle.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.os.EnvironmentCompat;

import com.jalrilix.common.Cocos2dxActivityUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class ObtainImagePlugin {
    private static final String TAG = ObtainImagePlugin.class.getSimpleName();

    /**
     * Holds the Lua function handle from the Bridge; -1 means none is held. It is kept after a
     * result or a cancel and is released only when the next open call replaces it.
     */
    private static int galleryCallback = -1;    // 保存选择图库的回调函数
    /**
     * These three request codes must stay distinct, because onActivityResult routes only by them;
     * both pick codes lead into the same crop step.
     */
    private static final int UP_LOAD_IMG_CODE = 9634577;
    private static final int CROP_REQUEST_CODE = 9634578;
    private static final int PICK_REQUEST_CODE = 9634579;
    /**
     * Set by getTempFileUri or createImageFile just before the crop starts, and read when the crop
     * returns, so it names the file the crop activity was told to write.
     */
    private static File tempFile;

    /**
     * Below Android 13 this returns 1 without asking; on Android 13 and later it returns whatever
     * requirePermission yields for the read-media-images permission.
     */
    public static int checkImgPermission() {
        int ret = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ret = LuaCallManager.requirePermission(LuaCallManager.PERMISSION_READ_MEDIA_IMAGES);
        }
        return ret;
    }

    /**
     * Starts a pick whose result, via PICK_REQUEST_CODE, is cropped with the "crop" and "scale"
     * extras set.
     */
    public static void openGallery(int callback) {
        // Releases the old Lua handle before storing the new one, so repeated opens do not leak
        // Bridge references.
        if (galleryCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(galleryCallback);
            galleryCallback = -1;
        }
        galleryCallback = callback;
        // 判断是否sdcard是已经挂载
        if(isSDCARDMounted()){
            // 打开相册的intent
            final Intent intent;
            // Older platforms use a generic content picker; KitKat and later pick straight from
            // the external image collection.
            if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
            } else {
                intent = new Intent(
                        Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            intent.setType("image/*");
            // Posts the start to the UI thread after 50 ms rather than calling it on the caller's
            // thread.
            Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    IdTexasActivity.getContext().startActivityForResult(intent, PICK_REQUEST_CODE);
                }
            }, 50);
        } else {
            // Without mounted external storage no activity is started, and Lua gets "nosdcard" at
            // once on the calling thread.
            Log.d(TAG, "SD Card is not found");
            if (galleryCallback != -1) {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(galleryCallback, "nosdcard");
            }
        }
    }

    /**
     * Same flow as openGallery, but it uses UP_LOAD_IMG_CODE, so the crop started later omits the
     * "crop" and "scale" extras.
     */
    public static void openUpGallery(int callback) {
        if (galleryCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(galleryCallback);
            galleryCallback = -1;
        }
        galleryCallback = callback;
        // 判断是否sdcard是已经挂载
        if(isSDCARDMounted()){
            // 打开相册的intent
            final Intent intent;
            if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
            } else {
                intent = new Intent(
                        Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            intent.setType("image/*");
            Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    IdTexasActivity.getContext().startActivityForResult(intent, UP_LOAD_IMG_CODE);
                }
            }, 50);
        } else {
            Log.d(TAG, "SD Card is not found");
            if (galleryCallback != -1) {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(galleryCallback, "nosdcard");
            }
        }
    }

    /**
     * Results reach this only if the hosting activity passes them in. Both pick codes turn the
     * chosen image into a crop request under CROP_REQUEST_CODE, and that crop result produces the
     * Lua callback.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent i) {
        Log.d(TAG, "onActivityResult, requestCode = " + requestCode + " , resultCode = " + resultCode);
        // On cancel nothing is sent to Lua and the stored handle is left as it is.
        if (resultCode == Activity.RESULT_CANCELED) {      // 取消
        } else if (requestCode == UP_LOAD_IMG_CODE) {
            try {
                // A null Intent here throws; the catch below swallows it, so Lua gets no callback.
                Uri selectedImageUri = i.getData();
                Log.d(TAG, "selected image =>" + (selectedImageUri != null ? selectedImageUri.toString() : null));

                if (selectedImageUri != null) {
                    // return-data false makes the crop write to EXTRA_OUTPUT instead of returning
                    // a bitmap, which is why tempFile must be set before this activity starts.
                    final Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.putExtra("return-data", false);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // URIs with this provider prefix are first copied into the media store by
                    // getNFileUri, and the crop receives that copy's URI instead.
                    intent.setDataAndType(selectedImageUri.toString().startsWith("content://com.google.android.apps.photos.content")
                            ? getNFileUri(selectedImageUri)
                            : selectedImageUri, "image/*");
                    // From Android 11 the output target is a media store content URI from
                    // createImageFile; earlier versions get a file URI in the app's Pictures
                    // directory, which is null when that storage is not mounted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, createImageFile());
                    } else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempFileUri());
                    }
                    IdTexasActivity.getContext().startActivityForResult(intent, CROP_REQUEST_CODE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == PICK_REQUEST_CODE) {
            try {
                Uri selectedImageUri = i.getData();
                Log.d(TAG, "selected image =>" + (selectedImageUri != null ? selectedImageUri.toString() : null));
                if (selectedImageUri != null) {
                    final Intent intent = new Intent("com.android.camera.action.CROP");
                    // Unlike the upload path, this request asks for an interactive crop with
                    // scaling.
                    intent.putExtra("crop", "true");
                    intent.putExtra("scale", true);
                    intent.putExtra("return-data", false);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.setDataAndType(selectedImageUri.toString().startsWith("content://com.google.android.apps.photos.content")
                            ? getNFileUri(selectedImageUri)
                            : selectedImageUri, "image/*");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, createImageFile());
                    } else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempFileUri());
                    }

                    IdTexasActivity.getContext().startActivityForResult(intent, CROP_REQUEST_CODE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == CROP_REQUEST_CODE) {
            // The crop counts as successful only if the file it was told to write now exists as a
            // regular file; otherwise Lua gets "error".
            if (tempFile != null && tempFile.exists() && tempFile.isFile()) {
                // If no handle is held, nothing is written and tempFile is left in place.
                if (galleryCallback != -1) {
                    // The output name carries a second-resolution timestamp, so two crops within
                    // the same second write to the same file.
                    final File storeFile = new File(IdTexasActivity.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                            String.format("jojo_img_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())));
                    // A null decode of an unreadable file makes saveAndCompressFile return false,
                    // and Lua gets "error".
                    boolean success = saveAndCompressFile(BitmapFactory.decodeFile(tempFile.getAbsolutePath()), storeFile.getAbsolutePath(), 500);
                    if (success) {
                        if (tempFile != null && tempFile.exists()) {
                            Log.d(TAG, "压缩成功,删除临时文件 file.exists=" + tempFile.getAbsolutePath());
                            tempFile.delete();
                        }
                        // The path is delivered only after runOnResumed and then on the GL thread
                        // with a 300 ms delay. The Lua call is not made from this activity-result
                        // thread.
                        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "galleryCallback:" + galleryCallback + " , " + storeFile.getAbsolutePath() + " , exists:" + storeFile.exists());
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(galleryCallback, storeFile.getAbsolutePath());
                                    }
                                }, 300);
                            }
                        });
                    } else {
                        Log.d(TAG, "压缩失败 tempFile.exists=" + tempFile.getAbsolutePath() + " , exists:" + tempFile.exists());
                        Log.d(TAG, "压缩失败 storeFile.exists=" + storeFile.getAbsolutePath() + " , exists:" + storeFile.exists());
                        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(galleryCallback, "error");
                                    }
                                });
                            }
                        });
                    }
                }
            } else {
                Log.d(TAG, "tempFile is null or close");
                // The "error" reply is skipped when no handle is held.
                if (galleryCallback != -1) {
                    Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(galleryCallback, "error");
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Compresses tempFile with the Luban library into the app's Pictures directory. On success it
     * deletes tempFile and sends the new path to Lua the same way the crop branch does; on error
     * it only logs and Lua gets nothing.
     */
    private void compressionPic(){
        Log.d(TAG, "compressionPic");
        final long start = tempFile.length();
        File targetFile = IdTexasActivity.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Luban.with(IdTexasActivity.getContext())
                .load(tempFile.getAbsolutePath())
                .setTargetDir(targetFile.getAbsolutePath())
                .putGear(4)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        Log.d(TAG, "开始压缩");
                    }
                    @Override
                    public void onSuccess(final File file) {
                        // start was taken from tempFile before compression, so reduce is the
                        // number of bytes saved.
                        final long end = file.length();
                        long reduce = start - end;

                        Log.d(TAG, "压缩成功, reduce=" + reduce + ", start=" + start + ", end=" + end + ", path="
                                + file.getAbsolutePath());
                        if (tempFile != null && tempFile.exists()) {
                            Log.d(TAG, "压缩成功1, file.exists=" + tempFile.getAbsolutePath());
                            tempFile.delete();
                        }
                        Log.d(TAG, "压缩成功2, file.exists=" + file.exists());
                        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "galleryCallback:" + galleryCallback + " , " + file.getAbsolutePath() + " , exists:" + file.exists());
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(galleryCallback, file.getAbsolutePath());
                                    }
                                }, 300);
                            }
                        });
                    }
                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "压缩错误,"
                                + " msg="+e.getMessage());
                    }
                }).launch();
    }

    /**
     * Replaces any existing file at savefile with the JPEG from compressImage and returns true
     * once it is written. Any exception, including a null bitmap, is swallowed and gives false; a
     * partly written file may remain.
     */
    static public boolean saveAndCompressFile(Bitmap bitmap, String savefile, int maxSize){
        File f = new File(savefile);
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = compressImage(bitmap, maxSize);
            fos = new FileOutputStream(new File(savefile));
            baos.writeTo(fos);
            return true;
        } catch (Exception e) {
        }finally{
            try{
                if (baos != null) {
                    baos.close();
                }
            }catch(Exception e){ }

            try{
                if (fos != null) {
                    fos.close();
                }
            }catch(Exception e){ }
        }
        return false;
    }

    /**
     * Re-encodes at falling JPEG quality until the output is at most iMaxLengthKB or quality drops
     * below 1. From 100 it steps by 10 down to 10, then by 2: 100, 90 … 10, 8, 6, 4, 2. The loop's
     * first pass encodes at 100 again. Example with a 500 KB limit: a 1200 KB result at 100 is
     * encoded again at 100, then at 90, 80 and so on, until the size fits.
     */
    public static ByteArrayOutputStream compressImage(Bitmap image, int iMaxLengthKB){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int iQuality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, iQuality, baos);

        // Integer division allows up to 1023 extra bytes; 512999 bytes gives 500 and passes a 500
        // KB limit.
        while (baos.toByteArray().length / 1024 > iMaxLengthKB && iQuality >= 1) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, iQuality, baos);
            if(iQuality>10){
                iQuality -= 10;
            }
            else{
                iQuality -= 2;//jpeg编码质量小于10时降低编码质量的步长为2
            }
        }
        return baos;
    }

    /**
     * Builds a timestamped file in the app's external Pictures directory and records it in
     * tempFile even when it then returns null.
     */
    private static Uri getTempFileUri() {
        final File dir;
        // This File is used only to get the formatted name; its parent is replaced on the next
        // steps.
        File file = new File(String.format("tmp_head_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())));
        dir = IdTexasActivity.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Log.d(TAG, "getTempFileUri, exists=" + dir.exists());
        if(!dir.exists()) {
            dir.mkdirs();
        }
        tempFile = new File(dir, file.getName());
        Log.d(TAG, "getTempFileUri:" + galleryCallback + " , " + tempFile.getAbsolutePath() + " , exists:" + tempFile.exists());
        // 判断sdcard是否存在可写
        String state = EnvironmentCompat.getStorageState(tempFile);
        // Returns a file URI only when that storage reports mounted; otherwise the caller gets
        // null.
        if(Environment.MEDIA_MOUNTED.equals(state)){
            Uri tmpfileUri = Uri.fromFile(tempFile);
            Log.d(TAG, "TEMP file:" + tmpfileUri.getPath());
            return tmpfileUri;
        }
        return null;
    }

    /**
     * Decodes the image behind uri and inserts it into the media store as "IMG_" plus the current
     * milliseconds, then returns the inserted item's URI. Only FileNotFoundException is caught
     * here; other exceptions reach the catch in onActivityResult.
     */
    private static Uri getNFileUri(Uri uri) {
        InputStream is = null;
        try {
            is = IdTexasActivity.getContext().getContentResolver().openInputStream(uri);
            if (is != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                String title = "IMG_" + new Date().getTime();
                String path = MediaStore.Images.Media.insertImage(IdTexasActivity.getContext().getContentResolver(), bmp, title, null);
                Log.d(TAG, "getNFileUri, path=" + Uri.parse(path).toString());
                return Uri.parse(path);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) { }
        }
        return null;
    }

    /**
     * Checks only the primary external storage state, so read-only media counts as not mounted.
     */
    private static boolean isSDCARDMounted() {
        // 判断sdcard是否存在可写
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * getExternalFilesDir(null) may return null when storage is unavailable, and this dereferences
     * it directly.
     */
    private static File getAppRootDirPath() {
        return IdTexasActivity.getContext().getExternalFilesDir(null).getAbsoluteFile();
    }

    /**
     * Creates a media store row for a timestamped JPEG in the shared Pictures directory and
     * returns its content URI, or null on any exception.
     */
    private static Uri createImageFile() {
        Log.d(TAG, "createImageFile");
        Uri uri = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "IMG_" + timeStamp + ".jpg";

            // This "capture" directory under the app's files dir is created, but the file below is
            // placed in the shared Pictures directory instead.
            final File dir = new File(
                    getAppRootDirPath()
                            + File.separator + "capture");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + File.separator + imageFileName);

            // tempFile is set before the insert, so it names the planned file even if the insert
            // fails.
            tempFile = file;

            ContentValues values = new ContentValues();
            // Setting DATA ties the row to that absolute path, so the crop's output lands at the
            // path that tempFile checks.
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            uri = IdTexasActivity.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            return null;
        }
        return uri;
    }

}
