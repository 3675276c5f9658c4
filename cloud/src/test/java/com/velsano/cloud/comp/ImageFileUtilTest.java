/*
 * Tests ImageFileUtil's on-disk store of first-page images under Robolectric with native graphics,
 * so the bitmaps carry real pixels. One test saves two bitmaps and reads them back through the
 * load callback. It then ages the files past ComponentConfig.TIME_LIMIT_FIRST_FRAME_CACHE and
 * checks that the expiry sweep empties the folder. Another test writes 43 files for one app and
 * one file for another app, then checks which files survive the sweep and the load. The last test
 * covers sorting by name and by date, and whole-file writes. All files sit under the emulated
 * external storage directory.
 */
package com.velsano.cloud.comp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** First-page images on disk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFileUtilTest {
    /**
     * One minute in milliseconds. It sets modification times relative to now, and it is the margin
     * past the cache limit that makes a file strictly expired.
     */
    private static final long MINUTE = 60_000;
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Gives a solid-colour ARGB_8888 bitmap. Colour 0 makes every pixel fully transparent.
     */
    private static Bitmap bitmap(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A save, then a load, calls back the saved pixel dumps; the expiry check removes them once old. */
    @Test
    public void savedImagesLoadAndExpire() {
        // Codes pair with bitmaps by index, so 7 goes with the 4x3 red image and -3 with the 2x2
        // transparent one. The negative code must map back as well.
        ImageFileUtil.saveFirstImages("app", new Integer[] {7, -3}, new Bitmap[] {bitmap(4, 3, Color.RED), bitmap(2, 2, 0)});
        List<Integer> hashcodes = new ArrayList<>();
        List<Bitmap> images = new ArrayList<>();
        // The callback gets codes and bitmaps as parallel arrays. Each image is looked up through
        // its code's index because the load order is not asserted here.
        ImageFileUtil.loadFirstImages("app", (codes, bitmaps) -> {
            hashcodes.addAll(Arrays.asList(codes));
            images.addAll(Arrays.asList(bitmaps));
        });
        assertEquals(2, hashcodes.size());
        Bitmap red = images.get(hashcodes.indexOf(7));
        assertEquals(4, red.getWidth());
        // (3, 2) is the bottom-right pixel of the 4x3 image, so this checks the pixel data and not
        // only the size.
        assertEquals(Color.RED, red.getPixel(3, 2));
        assertEquals(2, images.get(hashcodes.indexOf(-3)).getHeight());

        // The save put its files in "ImageFolder" under the storage root, which the listing below
        // relies on.
        File dir = new File(root, "ImageFolder");
        for (File file : dir.listFiles()) {
            // One minute beyond the limit keeps each file expired even if the clock moves during
            // the test.
            file.setLastModified(System.currentTimeMillis() - ComponentConfig.TIME_LIMIT_FIRST_FRAME_CACHE - MINUTE);
        }
        ImageFileUtil.checkValidFirstCacheImages();
        // The folder itself remains; only its files are gone.
        assertEquals(0, dir.list().length);
    }

    /** Expired files go; then at most 40 files of the app load, oldest first, and the rest are deleted. */
    @Test
    public void loadsFortyOldestOfTheAppAfterExpiry() {
        File dir = new File(root, "ImageFolder");
        dir.mkdirs();
        long now = System.currentTimeMillis();
        byte[] pixels = ImageFileUtil.bitmapToByteArray(bitmap(2, 1, Color.GREEN));
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 43; i++) {
            // File i is named with code 100 + i, a 2x1 size and the app name. The load's codes 101
            // to 140 and the decoded 2x1 pixels below show that these fields are read back from
            // the name.
            files.add(new File(dir, (100 + i) + "_2_1_app"));
            assertTrue(ImageFileUtil.writeFile(files.get(i), pixels));
            // File i is 50 - i minutes old, so file 0 is 50 minutes old and file 42 is 8 minutes
            // old.
            files.get(i).setLastModified(now - (50 - i) * MINUTE);
        }
        // Only file 0 is aged past the limit, which leaves 42 app files after the sweep.
        files.get(0).setLastModified(now - ComponentConfig.TIME_LIMIT_FIRST_FRAME_CACHE - MINUTE);
        // A file of app "beta" shows that loading "app" leaves other apps' files alone.
        File other = new File(dir, "1_2_1_beta");
        ImageFileUtil.writeFile(other, pixels);

        ImageFileUtil.checkValidFirstCacheImages();
        assertFalse(files.get(0).exists());
        List<Integer> hashcodes = new ArrayList<>();
        ImageFileUtil.loadFirstImages("app", (codes, images) -> {
            // The last image is green at (1, 0), so the full 2x1 dump decodes into a bitmap.
            assertEquals(Color.GREEN, images[codes.length - 1].getPixel(1, 0));
            hashcodes.addAll(Arrays.asList(codes));
        });
        // Of the 42 files left, the 40 oldest load in date order: codes 101 to 140. The two
        // newest, 141 and 142, are deleted.
        assertEquals(40, hashcodes.size());
        assertEquals(101, (int) hashcodes.get(0));
        assertEquals(140, (int) hashcodes.get(39));
        assertFalse(files.get(41).exists() || files.get(42).exists());
        // File 1 was loaded yet still exists, and the beta file is untouched.
        assertTrue(files.get(1).exists() && other.exists());
    }

    /** Sorts by name and by date; a write replaces the file whole through a temp file. */
    @Test
    public void sortsReadsAndWritesFiles() {
        File b = new File(root, "b");
        File a = new File(root, "a");
        // The String-path overload is used here. The é checks that text is stored as UTF-8 bytes.
        assertTrue(ImageFileUtil.writeFile(b.getPath(), "long text é"));
        assertTrue(ImageFileUtil.writeFile(a, "x"));
        a.setLastModified(System.currentTimeMillis() - MINUTE);
        b.setLastModified(System.currentTimeMillis() - 2 * MINUTE);
        assertArrayEquals(new File[] {a, b}, ImageFileUtil.sortFileList(new File[] {b, a}, ImageFileUtil.COMPARETYPE_NAME));
        // By date the result is oldest first: b, two minutes old, comes before a, one minute old.
        assertArrayEquals(new File[] {b, a}, ImageFileUtil.sortFileList(new File[] {a, b}, ImageFileUtil.COMPARETYPE_DATE));

        assertArrayEquals("long text é".getBytes(StandardCharsets.UTF_8), ImageFileUtil.readFile(b));
        // The new text is shorter than the old one, so any leftover tail of "long text é" would
        // show up in the read below.
        assertTrue(ImageFileUtil.writeFile(b, "new"));
        assertArrayEquals("new".getBytes(StandardCharsets.UTF_8), ImageFileUtil.readFile(b));
        // The write leaves no "b.temp" beside the target.
        assertFalse(new File(root, "b.temp").exists());
    }
}
