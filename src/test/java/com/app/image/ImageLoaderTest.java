/*
 * Checks the image library under Robolectric, against files from ImageExample.makeImages served by
 * ImageServer. Every test starts from fresh ImageLoader and CacheManager singletons, a new temp
 * folder and a new server, so one test's cached state does not carry into the next. Most tests
 * drive the async calls through ImageExample.load and submit and take the first answer. Every
 * expected size follows from the 120x80 samples.
 */
package com.app.image;

import static com.app.image.ImageExample.load;
import static com.app.image.ImageExample.sized;
import static com.app.image.ImageExample.submit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.ImageView;

import com.app.ContextHolder;
import com.uzmap.pkg.lib.net.Cache;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ImageServer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private Context context;
    private File folder;
    private ImageServer server;
    private ImageLoader loader;

    @Before
    public void setUp() throws Exception {
        // each test has a new application: the singletons start again on it
        Field instance = ImageLoader.class.getDeclaredField("instance");
        // ImageLoader's instance is reached through reflection, while CacheManager's is cleared
        // directly.
        instance.setAccessible(true);
        instance.set(null, null);
        CacheManager.instance = null;
        context = RuntimeEnvironment.getApplication();
        // The Context is replaced before getInstance so the new loader is built on this test's
        // application.
        ContextHolder.setContext(context);
        loader = ImageLoader.getInstance();
        folder = ImageExample.makeImages(Files.createTempDirectory("images").toFile());
        // tearDown closes the server, and one test closes it earlier to check answers without the
        // network.
        server = new ImageServer(folder, 0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String path(String name) {
        return new File(folder, name).getAbsolutePath();
    }

    private byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(folder, name).toPath());
    }

    private static Bitmap bitmap(Object answer) {
        return ((CachedImage) answer).getBitmap();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void loadReadsLocalFilesAndUrlsAndReportsTheServersError() throws Exception {
        // An unsized request gives back the full 120x80.
        assertSize(120, 80, bitmap(load(loader, sized(path("sample.png"), 0, 0)).get(0)));
        // sampled by 2, which fits exactly: a larger sample would come out smaller
        assertSize(60, 40, bitmap(load(loader, sized(server.url("sample.png"), 60, 60)).get(0)));
        // A GIF comes back as its undecoded bytes, identical to the file, even when a size is
        // given.
        CachedImage gif = (CachedImage) load(loader, sized(server.url("sample.gif"), 60, 60)).get(0);
        assertArrayEquals(bytes("sample.gif"), gif.getData());
        // The server's 404 is expected to reach onGetError as the code.
        assertEquals(404, ((ImageError) load(loader, sized(server.url("none.png"), 0, 0)).get(0)).getCode());
    }

    @Test
    public void remoteImagesAreDecodedToFitTheirScaleType() throws Exception {
        ImageRequest crop = sized(server.url("sample.jpg"), 60, 60);
        crop.scaleType = ImageView.ScaleType.CENTER_CROP;
        // 90x60 is 120x80 times 0.75, the larger of 60/120 and 60/80, so the image covers the
        // whole 60x60 box as a crop needs.
        assertSize(90, 60, bitmap(load(loader, crop).get(0)));
        ImageRequest fitXy = sized(server.url("sample.jpg"), 60, 60);
        fitXy.scaleType = ImageView.ScaleType.FIT_XY;
        // FIT_XY is expected to fill the box exactly, ignoring the ratio.
        assertSize(60, 60, bitmap(load(loader, fitXy).get(0)));
        // With width 0 only the height bounds the image: 80 to 20 is a quarter, and 120 to 30
        // matches it.
        assertSize(30, 20, bitmap(load(loader, sized(server.url("sample.jpg"), 0, 20)).get(0)));
    }

    @Test
    public void loadImageDecodesAnEncodedImageToFitAndCachesIt() throws Exception {
        // loadImage answers synchronously through its return value.
        assertSize(120, 80, ImageLoader.loadImage(sized(path("sample.png"), 0, 0)).getBitmap());
        ImageRequest req = sized(path("sample.gif"), 60, 60);
        CachedImage image = ImageLoader.loadImage(req);
        // Unlike load, this turns the GIF into a bitmap, fitting 120x80 into 60x60 with its ratio
        // kept as 60x40.
        assertSize(60, 40, image.getBitmap());
        // Getting the same instance shows loadImage stored the image in memory under the request's
        // key.
        assertSame(image, loader.getCached(req));
    }

    @Test
    public void saveToFileWritesADecodedCopyInTheCache() throws Exception {
        String jpeg = ImageLoader.saveToFile(path("sample.png"), "copy.jpg");
        // The copy lands under the app's cache folder, whatever folder the source is in.
        assertTrue(jpeg.startsWith(context.getCacheDir().getAbsolutePath()));
        byte[] saved = Files.readAllBytes(new File(jpeg).toPath());
        // FF D8 opens every JPEG, so a .jpg destination is written as JPEG even from a PNG source.
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xD8, saved[1]);
        // The same source is expected to give the same saved path regardless of the destination
        // name.
        assertEquals(jpeg, ImageLoader.saveToFile(path("sample.png"), "copy.png"));
        String png = ImageLoader.saveToFile(path("sample.jpg"), "copy.PNG");
        // Bytes 1 to 3 of any PNG file spell "PNG", so the capitalized extension still selects
        // PNG.
        assertEquals("PNG", new String(Files.readAllBytes(new File(png).toPath()), 1, 3, "ISO-8859-1"));
        // An empty source and a missing file both give null rather than throwing.
        assertNull(ImageLoader.saveToFile("", "copy.png"));
        assertNull(ImageLoader.saveToFile(path("none.png"), "copy.png"));
    }

    @Test
    public void submitDownloadsIntoTheQueueFolderAndKeepsTheFile() throws Exception {
        String url = server.url("sample.png");
        // The first submit downloads, and the kept file must match the served bytes exactly.
        ImageResult result = (ImageResult) submit(loader, QueueRequest.create(url, true, 1, "")).get(0);
        assertArrayEquals(bytes("sample.png"), Files.readAllBytes(new File(result.path).toPath()));
        // Even with zero retries the 404 arrives as an error with that code.
        ImageError error = (ImageError) submit(loader, QueueRequest.create(server.url("none.png"), true, 0, "")).get(0);
        assertEquals(404, error.getCode());

        // With the server gone, only kept files can answer from here on.
        server.close();
        assertEquals(result.path, ((ImageResult) submit(loader, QueueRequest.create(url, true, 1, "")).get(0)).path);
        // useCache false forces a download, which gets no answer and so reports a negative code,
        // here -1.
        assertEquals(-1, ((ImageError) submit(loader, QueueRequest.create(url, false, 0, "")).get(0)).getCode());
        // The synchronous submit answers with the kept file directly.
        assertEquals(result.path, loader.submit(QueueRequest.create(url, true, 1, "")).path);
        // With useCache false the synchronous form has no kept file to use and returns null.
        assertNull(loader.submit(QueueRequest.create(url, false, 1, "")));
        // A local path is returned as it is.
        assertEquals(path("sample.gif"), loader.submit(QueueRequest.create(path("sample.gif"), true, 1, "")).path);
    }

    @Test
    public void setMaxSizeDeletesTheOldestDownloadsFirst() throws Exception {
        String[] names = {"sample.png", "sample.gif", "sample.jpg"};
        long kept = 0;
        for (int i = 0; i < names.length; i++) {
            ImageResult result = (ImageResult) submit(loader, QueueRequest.create(server.url(names[i]), true, 1, "")).get(0);
            // Times 1000000, 2000000 and 3000000 fix the age order, with the png oldest.
            new File(result.path).setLastModified(1000000L * (i + 1));
            // kept adds up only the gif and jpg sizes.
            kept += i > 0 ? bytes(names[i]).length : 0;
        }
        // The folder holds png+gif+jpg, more than kept. Deleting the oldest png leaves exactly
        // kept, which is not above maxSize, so trimming stops.
        loader.setMaxSize(kept);
        // The png's file is gone, so a cache-only submit finds nothing.
        assertNull(loader.submit(QueueRequest.create(server.url("sample.png"), true, 1, "")));
        assertNotNull(loader.submit(QueueRequest.create(server.url("sample.gif"), true, 1, "")));
        assertNotNull(loader.submit(QueueRequest.create(server.url("sample.jpg"), true, 1, "")));
    }

    @Test
    public void loadedImagesAreCachedInMemoryAndOnDiskBySize() throws Exception {
        ImageRequest req = sized(server.url("sample.png"), 60, 60);
        Object loaded = load(loader, req).get(0);
        // The load's answer is the very object held in memory under its size key.
        assertSame(loaded, loader.getCached(req));
        // A different size gives a different key, so this lookup misses.
        assertNull(loader.getCached(sized(req.url, 40, 40)));

        // A second manager on the same folder starts with empty memory, so any hit must come from
        // disk.
        CacheManager fresh = CacheManager.create(context, CacheFactory.getCacheDirectory(context));
        fresh.setDiskCache(new Cache(new File(CacheFactory.getCacheDirectory(context))));
        String key = CacheFactory.getCacheKey(req);
        assertNull(fresh.getMemory(key));
        // get falls back to the disk cache and yields a decoded bitmap.
        CachedImage fromDisk = fresh.get(key);
        assertNotNull(fromDisk.getBitmap());
        // The disk hit is stored in memory, so the next memory read returns the same object.
        assertSame(fromDisk, fresh.getMemory(key));
        fresh.put(key, CachedImage.of(bytes("sample.gif")));
        // put is expected not to replace an existing entry, so the earlier bitmap still answers.
        assertSame(fromDisk, fresh.get(key));
    }

    @Test
    public void decodeDataUriKeepsGifBytesAndAnswersAgainFromMemory() throws Exception {
        String png = "data:image/png;base64," + Base64.encodeToString(bytes("sample.png"), Base64.NO_WRAP);
        CachedImage image = ImageUtils.decodeDataUri(png);
        assertSize(120, 80, image.getBitmap());
        // A second decode of the same text is expected to return the remembered instance.
        assertSame(image, ImageUtils.decodeDataUri(png));
        String gif = "data:image/gif;base64," + Base64.encodeToString(bytes("sample.gif"), Base64.NO_WRAP);
        // GIF data stays as its raw bytes.
        assertArrayEquals(bytes("sample.gif"), ImageUtils.decodeDataUri(gif).getData());
        // Without a comma and data part, the URI is expected to give null.
        assertNull(ImageUtils.decodeDataUri("data:image/png;base64"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void scaledGifDrawableIsTheGifsSizeTimesTheDensity() throws Exception {
        // xhdpi is density 2, so the 120x80 GIF is expected to measure 240x160.
        ScaledGifDrawable drawable = ScaledGifDrawable.create(bytes("sample.gif"), "sample.gif");
        assertEquals(240, drawable.getIntrinsicWidth());
        assertEquals(160, drawable.getIntrinsicHeight());
        // Non-GIF bytes give null.
        assertNull(ScaledGifDrawable.create(bytes("sample.png"), "sample.png"));
    }

    @Test
    public void gifsAreToldByMimeTypeOrHeader() throws Exception {
        assertTrue(ImageUtils.isGifMime("image/gif"));
        assertFalse(ImageUtils.isGifMime("image/png"));
        // A null MIME type is expected to give false rather than throw.
        assertFalse(ImageUtils.isGifMime(null));
        assertTrue(ImageUtils.isGif(bytes("sample.gif")));
        // The three letters alone are expected not to count as a GIF header.
        assertFalse(ImageUtils.isGif("GIF".getBytes("ISO-8859-1")));
        assertFalse(ImageUtils.isGif(bytes("sample.png")));
    }
}
