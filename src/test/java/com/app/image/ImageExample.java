/*
 * Runs each public image entry point against real files and prints every answer, without asserting
 * anything. For each file, taken in name order so the output order is stable, it loads the local
 * path unsized and the served url at the given size. It then decodes, saves, submits, reads the
 * memory cache and decodes a data URI. Finally it asks for a name the server doesn't have, to show
 * the error paths. ImageLoaderTest reuses makeImages, sized, load and submit and asserts on the
 * answers they return.
 */
package com.app.image;

import static com.ixlaria.module.ModuleExample.idleUntil;

import android.util.Base64;

import com.app.ContextHolder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ImageServer;

/**
 * A caller of the image library, run under Robolectric: mvn test -Dtest=ImageExample
 * [-Dimages=FOLDER -Dsize=WxH]. It serves the folder (by default a PNG, a JPEG and a GIF that it
 * makes) with the image server stand-in and loads each file through the library.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageExample {

    @Test
    public void run() throws Exception {
        String images = System.getProperty("images");
        // Without -Dimages, a fresh temporary folder gets the three generated samples.
        File folder = images != null ? new File(images) : makeImages(Files.createTempDirectory("images").toFile());
        // "40x30" splits into width 40 and height 30; a value without an x makes size[1] or
        // parseInt throw.
        String[] size = System.getProperty("size", "40x30").split("x");
        int w = Integer.parseInt(size[0]);
        int h = Integer.parseInt(size[1]);
        // Must be set before any library call, since CacheFiles reads the Context from
        // ContextHolder.
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        ImageLoader loader = ImageLoader.getInstance();
        try (ImageServer server = new ImageServer(folder, 0)) {
            File[] files = folder.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                String path = file.getAbsolutePath();
                String url = server.url(file.getName());
                System.out.println(file.getName() + ":");
                // The unsized local load shows the full-size decode; the sized url load fetches
                // over HTTP at the asked size.
                load(loader, sized(path, 0, 0));
                load(loader, sized(url, w, h));
                System.out.println("  loadImage(" + path + ", " + w + "x" + h + ") -> "
                        + describe(ImageLoader.loadImage(sized(path, w, h))));
                // Both destinations are tried so the output shows whether the destination name
                // changes the saved file.
                for (String dest : new String[] {"copy.jpg", "copy.png"}) {
                    String saved = ImageLoader.saveToFile(path, dest);
                    System.out.println("  saveToFile(" + dest + ") -> "
                            + (saved == null ? "null" : saved + ", " + new File(saved).length() + " bytes"));
                }
                // Uses useCache true and one retry, and an empty saveDir so the download goes to
                // the queue's own folder.
                submit(loader, QueueRequest.create(url, true, 1, ""));
                // The size matches the earlier url load, so the entry that load left under the
                // size-keyed cache key can be found.
                System.out.println("  getCached(" + url + ", " + w + "x" + h + ") -> "
                        + describe(loader.getCached(sized(url, w, h))));
                byte[] bytes = Files.readAllBytes(file.toPath());
                // guessContentTypeFromName turns sample.png into image/png for the URI's type, and
                // NO_WRAP keeps the Base64 on one line.
                System.out.println("  decodeDataUri -> " + describe(ImageUtils.decodeDataUri("data:"
                        + URLConnection.guessContentTypeFromName(file.getName()) + ";base64,"
                        + Base64.encodeToString(bytes, Base64.NO_WRAP))));
                // Only GIF bytes go to ScaledGifDrawable, which the test expects to give null for
                // a PNG.
                if (ImageUtils.isGif(bytes)) {
                    ScaledGifDrawable gif = ScaledGifDrawable.create(bytes, path);
                    System.out.println("  ScaledGifDrawable.create -> " + (gif == null ? "null"
                            : gif.getIntrinsicWidth() + "x" + gif.getIntrinsicHeight()));
                }
            }
            // A name that isn't in the folder, so load and submit print the server's error.
            String missing = server.url("missing.png");
            System.out.println("not served:");
            load(loader, sized(missing, 0, 0));
            submit(loader, QueueRequest.create(missing, true, 1, ""));
        }
    }

    static File makeImages(File folder) throws Exception {
        // TYPE_INT_RGB has no alpha channel, so the same image can be written as JPEG as well as
        // PNG and GIF.
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(10, 10, 60, 40);
        for (String type : new String[] {"png", "jpg", "gif"}) {
            ImageIO.write(image, type, new File(folder, "sample." + type));
        }
        return folder;
    }

    static ImageRequest sized(String url, int maxWidth, int maxHeight) {
        // The sizes are set on the fields after create; 0 and 0 is how these callers ask for an
        // unsized load.
        ImageRequest req = ImageRequest.create(url);
        req.maxWidth = maxWidth;
        req.maxHeight = maxHeight;
        return req;
    }

    static String describe(CachedImage image) {
        if (image == null) {
            return "null";
        }
        return image.isEncoded() ? "GIF, " + image.getData().length + " bytes"
                : "bitmap " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight();
    }

    /** ImageLoader.load, its answers printed, until the first comes or 10 s end. */
    static List<Object> load(ImageLoader loader, final ImageRequest req) throws Exception {
        // CopyOnWriteArrayList lets a callback on another thread add while idleUntil's check reads
        // the list.
        final List<Object> answers = new CopyOnWriteArrayList<Object>();
        final String call = "  load(" + req.url + (req.hasSize() ? ", " + req.maxWidth + "x" + req.maxHeight : "") + ") -> ";
        loader.load(req, new LoadListener() {
            @Override
            public void onGetSuccess(CachedImage image) {
                System.out.println(call + describe(image));
                answers.add(image);
            }

            @Override
            public void onGetError(ImageError error) {
                System.out.println(call + "error " + error.getCode() + ": " + error.getReason());
                answers.add(error);
            }
        });
        // If nothing comes in time the list is empty, and a caller's get(0) then fails.
        idleUntil(() -> !answers.isEmpty());
        return answers;
    }

    /** ImageLoader.submit, its answers printed, until the first comes or 10 s end. */
    static List<Object> submit(ImageLoader loader, QueueRequest request) throws Exception {
        final List<Object> answers = new CopyOnWriteArrayList<Object>();
        final String call = "  submit(" + request.url + ") -> ";
        loader.submit(request, new ResultCallback() {
            @Override
            public void onResult(ImageResult result) {
                // Printing the length confirms a file exists on disk, not just a returned path.
                System.out.println(call + result.path + ", " + new File(result.path).length() + " bytes");
                answers.add(result);
            }

            @Override
            public void onError(ImageError error) {
                System.out.println(call + "error " + error.getCode() + ": " + error.getReason());
                answers.add(error);
            }
        });
        idleUntil(() -> !answers.isEmpty());
        return answers;
    }
}
