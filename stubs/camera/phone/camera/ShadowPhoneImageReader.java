/*
 * Stand-in for a phone's camera hardware (see PhoneCameras), used by the example and the tests only.
 * Gives an ImageReader the frames the camera streams to its surface: each is turned into a
 * YUV_420_888 image with padded rows and interleaved chroma, as phones lay it out, the reader's
 * own listener is told, and acquireLatestImage hands over the newest.
 */
package phone.camera;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

@Implements(ImageReader.class)
public class ShadowPhoneImageReader extends ShadowImageReader {
    private static final Map<Surface, ShadowPhoneImageReader> readers = new WeakHashMap<>();
    @RealObject private ImageReader reader;
    private final ArrayDeque<Image> queued = new ArrayDeque<>();
    private int acquired;
    private boolean closed;

    static ShadowPhoneImageReader of(Surface surface) {
        synchronized (readers) { return readers.get(surface); }
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        synchronized (readers) { readers.put(surface, this); }
        return surface;
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (this) {
            if (closed) throw new IllegalStateException("ImageReader is closed");
            if (queued.isEmpty()) return null;
            if (acquired >= reader.getMaxImages()) {
                throw new IllegalStateException(
                        "maxImages (" + reader.getMaxImages() + ") has already been acquired");
            }
            Image newest = queued.pollLast();
            queued.clear();
            acquired++;
            return newest;
        }
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (this) {
            closed = true;
            queued.clear();
        }
        super.close();
    }

    private synchronized boolean isClosed() { return closed; }

    /** Queues one frame of the picture and tells the listener, on its own handler. */
    void deliver(BufferedImage picture, long timestampNanos) {
        synchronized (this) {
            if (closed) return;
            // Frames pile up here without limit until acquireLatestImage takes the newest and
            // drops the rest, whereas on Android an ImageReader holds at most maxImages buffers,
            // so the camera cannot run further ahead than that.
            queued.add(new YuvImage(picture, reader.getWidth(), reader.getHeight(),
                    timestampNanos));
        }
        ImageReader.OnImageAvailableListener listener =
                ReflectionHelpers.getField(reader, "mListener");
        Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
        if (listener != null && executor != null) {
            // As on a phone, a reader closed before the call comes tells its listener nothing.
            executor.execute(() -> {
                if (!isClosed()) listener.onImageAvailable(reader);
            });
        }
    }

    /** A YUV_420_888 frame: BT.601 limited range, rows padded to 64 bytes, VU interleaved. */
    private final class YuvImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;
        private boolean released;

        YuvImage(BufferedImage picture, int width, int height, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            int stride = (width + 63) / 64 * 64;
            byte[] luma = new byte[stride * height];
            byte[] chroma = new byte[stride * ((height + 1) / 2)];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Nearest pixel of the picture, scaled to the frame.
                    int rgb = picture.getRGB(x * picture.getWidth() / width,
                            y * picture.getHeight() / height);
                    int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                    luma[y * stride + x] = (byte) (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8));
                    if (x % 2 == 0 && y % 2 == 0) {
                        int at = y / 2 * stride + x;
                        chroma[at] = (byte) (128 + ((112 * r - 94 * g - 18 * b + 128) >> 8));
                        chroma[at + 1] =
                                (byte) (128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8));
                    }
                }
            }
            planes = new Plane[] {
                new YuvPlane(ByteBuffer.wrap(luma), stride, 1),
                new YuvPlane(ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice(), stride, 2),
                new YuvPlane(ByteBuffer.wrap(chroma, 0, chroma.length - 1).slice(), stride, 2),
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }

        @Override public Plane[] getPlanes() {
            // This checks only whether this image itself was closed, so planes from a closed
            // reader stay readable in this stub, whereas on Android, once the ImageReader is
            // closed, the images it handed out throw IllegalStateException.
            if (released) throw new IllegalStateException("Image is already closed");
            return planes;
        }

        @Override public void close() {
            synchronized (ShadowPhoneImageReader.this) {
                if (!released) acquired--;
                released = true;
            }
        }
    }

    private static final class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        YuvPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
