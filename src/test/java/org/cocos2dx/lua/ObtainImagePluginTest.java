/*
 * Drives ObtainImagePlugin's static entry points on a Robolectric IdTexasActivity with native
 * graphics, so JPEGs are really encoded and decoded. openGallery or openUpGallery posts the start
 * of a picker. The picker's result must start a crop screen whose output path comes from a
 * MediaStore insert. The crop's result makes the plugin store a compressed copy and send its path
 * to the Lua handle. Failures reach the handle as "nosdcard" or "error"; cancellations send
 * nothing.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.jalrilix.common.LuaCalls;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Image permission, and picking, cropping and compressing an image, through the picker's and the
 * crop screen's results as IdTexasActivity forwards them. Images are really decoded and encoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObtainImagePluginTest {
    /**
     * Picker request codes: UP_LOAD_IMG_CODE for openUpGallery, PICK_REQUEST_CODE for openGallery.
     * The crop screen uses CROP_REQUEST_CODE in both cases.
     */
    private static final int UP_LOAD_IMG_CODE = 9634577, CROP_REQUEST_CODE = 9634578, PICK_REQUEST_CODE = 9634579;
    private IdTexasActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // Set before the activity is built; one test unmounts storage to get "nosdcard".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(IdTexasActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    /**
     * Opens the gallery, picks an image and returns the crop screen's request; its output file is
     * the one that the MediaStore entry of EXTRA_OUTPUT names.
     */
    private ShadowActivity.IntentForResult pick(int handle, boolean upload) {
        if (upload) {
            ObtainImagePlugin.openUpGallery(handle);
        } else {
            ObtainImagePlugin.openGallery(handle);
        }
        // The picker does not start at once; it starts only after the main looper runs the posted
        // work, hence the 50 ms idle.
        assertNull(shadow.getNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(upload ? UP_LOAD_IMG_CODE : PICK_REQUEST_CODE, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // A content URI alone as the picker's result must be enough to start the crop screen.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CROP_REQUEST_CODE, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        return crop;
    }

    /**
     * The last MediaStore insert's DATA column is the path the crop screen is to write. Its parent
     * directories are created so that a FileOutputStream can open it.
     */
    private File cropOutput() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        File file = new File(inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.DATA));
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Random pixels at JPEG quality 100 compress poorly, so 1200×1200 goes over 1 MB. The fixed
     * seed 7 gives the same bytes on every run.
     */
    private static void writeNoiseJpeg(File file, int size) throws Exception {
        int[] pixels = new int[size * size];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            // Opaque alpha OR'd with a random 24-bit RGB value.
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    @Test
    public void permissionIsAskedUntilGranted() {
        // Without the grant, the plugin returns 0 and requests READ_MEDIA_IMAGES; once it is
        // granted, it returns 1.
        assertEquals(0, ObtainImagePlugin.checkImgPermission());
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(1, ObtainImagePlugin.checkImgPermission());
    }

    @Test
    public void pickCropAndCompressALargeImageUnderTheLimit() throws Exception {
        ShadowActivity.IntentForResult crop = pick(701, false);
        assertEquals("true", crop.intent.getStringExtra("crop"));
        File output = cropOutput();
        writeNoiseJpeg(output, 1200);
        assertTrue(output.length() > 1024 * 1024);

        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The handle gets the stored file's path.
        File stored = new File(LuaCalls.awaitOne(701));
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), stored.getParentFile());
        // jojo_img_, eight date digits, an underscore, six time digits, then .jpg.
        assertTrue(stored.getName().matches("jojo_img_\\d{8}_\\d{6}\\.jpg"));
        // Integer kilobytes must be at most 500: 512000 bytes gives 500 and passes, while 513024
        // gives 501 and fails.
        assertTrue(stored.length() / 1024 <= 500);
        // Compression reduces quality, not size: the width stays 1200.
        assertEquals(1200, BitmapFactory.decodeFile(stored.getPath()).getWidth());
        // The crop output is deleted once the copy is stored.
        assertFalse(output.exists());
    }

    @Test
    public void uploadPicksWithoutCropOrScale() throws Exception {
        ShadowActivity.IntentForResult crop = pick(702, true);
        // openUpGallery asks for neither a crop nor scaling.
        assertNull(crop.intent.getStringExtra("crop"));
        assertFalse(crop.intent.hasExtra("scale"));
        writeNoiseJpeg(cropOutput(), 100);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertTrue(new File(LuaCalls.awaitOne(702)).isFile());
    }

    @Test
    public void cropThatIsMissingOrNoImageIsAnError() throws Exception {
        ShadowActivity.IntentForResult crop = pick(703, false);
        // The crop reports OK but nothing was written: the first "error".
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        crop = pick(703, false);
        FileOutputStream out = new FileOutputStream(cropOutput());
        out.write("not an image".getBytes());
        out.close();
        // The file exists but does not decode: the second "error".
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("error", "error"), LuaCalls.await(703, 2));
    }

    @Test
    public void noStorageAndCancelledPickerOrCrop() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ObtainImagePlugin.openGallery(704);
        // With storage unmounted, the answer is "nosdcard" and no picker is started.
        assertEquals(List.of("nosdcard"), LuaCalls.await(704, 0));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ObtainImagePlugin.openGallery(705);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker starts no crop screen.
        assertNull(shadow.getNextStartedActivityForResult());
        ShadowActivity.IntentForResult crop = pick(705, false);
        writeNoiseJpeg(cropOutput(), 100);
        shadow.receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        // After 500 ms of looper idling and a 200 ms sleep, neither cancellation has sent anything
        // to handle 705.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(200);
        assertTrue(LuaCalls.await(705, 0).isEmpty());
    }
}
