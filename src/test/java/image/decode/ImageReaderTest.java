/*
 * Checks ImageReader's stream and ParcelFileDescriptor readers on bundled images, and how
 * ImageHeaderParsers queries a list of parsers. Probe parsers record the first byte they see and
 * the stream they were handed, so the tests can show that each parser started at byte 0, which
 * parsers were skipped, and that the caller's stream ends up rewound. bytes() gives 12 bytes
 * beginning with 7, a value that would not be seen first by a parser handed an unrewound stream.
 */
package image.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParsers;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageReaderTest {

    private final ArrayPool pool = new LruArrayPool();
    private final List<ImageHeaderParser> glide = List.of(new DefaultImageHeaderParser());

    private static InputStream image(String name) {
        return ImageReaderTest.class.getResourceAsStream("/images/" + name);
    }

    @Test
    public void streamReaderGivesTypeOrientationAndDecodesFromTheFirstByte() throws IOException {
        // The header reads come before decode; a full 16×8 bitmap afterwards shows the reader went
        // back to the first byte before decoding.
        ImageReader jpeg = new ImageReader.StreamImageReader(image("rotated.jpg"), glide, pool);
        assertEquals(ImageType.JPEG, jpeg.getImageType());
        assertEquals(6, jpeg.getImageOrientation());
        Bitmap bitmap = jpeg.decode(new BitmapFactory.Options());
        assertEquals(16, bitmap.getWidth());
        assertEquals(8, bitmap.getHeight());
        jpeg.close();

        ImageReader png = new ImageReader.StreamImageReader(image("photo.png"), glide, pool);
        assertEquals(ImageType.PNG, png.getImageType());
        // A PNG has no EXIF orientation, so the parser gives UNKNOWN_ORIENTATION.
        assertEquals(ImageHeaderParser.UNKNOWN_ORIENTATION, png.getImageOrientation());
        assertEquals(12, png.decode(new BitmapFactory.Options()).getWidth());
        png.close();
    }

    /**
     * Under Robolectric the JVM's FileInputStream closes the descriptor it reads (Android's leaves
     * it open), so each reader here is given a fresh descriptor for its one read.
     */
    @Test
    public void parcelReaderGivesTypeOrientationAndDecodesAFile() throws IOException {
        // ParcelFileDescriptor.open needs a real file, so the resource is copied out first.
        File file = File.createTempFile("rotated", ".jpg");
        Files.copy(image("rotated.jpg"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(ImageType.JPEG, parcel(file).getImageType());
        assertEquals(6, parcel(file).getImageOrientation());
        assertEquals(16, parcel(file).decode(new BitmapFactory.Options()).getWidth());
    }

    /**
     * Each call opens a new read-only descriptor over the same file.
     */
    private ImageReader parcel(File file) throws IOException {
        return new ImageReader.ParcelImageReader(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), glide, pool);
    }

    /** A parser that reads some bytes, notes the first, then answers or throws. */
    private static final class Probe implements ImageHeaderParser {
        /**
         * Returned by both getOrientation forms, whether or not the stream was read.
         */
        final int orientation;
        final ImageType type;
        /**
         * When true, read() throws after consuming its bytes, leaving the stream moved on.
         */
        final boolean fails;
        /**
         * One entry per stream call: the first byte that call saw.
         */
        final List<Integer> firstBytes = new ArrayList<>();
        /**
         * The exact stream objects handed over, used to check whether the caller wrapped the
         * input.
         */
        final List<InputStream> streams = new ArrayList<>();

        Probe(int orientation, ImageType type, boolean fails) {
            this.orientation = orientation;
            this.type = type;
            this.fails = fails;
        }

        /**
         * Consumes 1 + 8 bytes. On bytes() a later parser given the same stream without a reset
         * would see 9, the tenth byte, instead of 7.
         */
        private void read(InputStream is) throws IOException {
            streams.add(is);
            firstBytes.add(is.read());
            is.read(new byte[8]);
            if (fails) {
                throw new IOException("broken header");
            }
        }

        @Override
        public ImageType getType(InputStream is) throws IOException {
            read(is);
            return type;
        }

        @Override
        public ImageType getType(ByteBuffer byteBuffer) {
            // One byte is taken per call, so the buffer's position counts how many probes were
            // asked.
            byteBuffer.get();
            return type;
        }

        @Override
        public int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException {
            read(is);
            return orientation;
        }

        @Override
        public int getOrientation(ByteBuffer byteBuffer, ArrayPool byteArrayPool) {
            return orientation;
        }
    }

    /**
     * Byte 0 is 7 and bytes 1 to 11 are 1 to 11.
     */
    private static InputStream bytes() {
        return new ByteArrayInputStream(new byte[]{7, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
    }

    @Test
    public void theFirstDefiniteAnswerWinsAndEachParserStartsAtTheFirstByte() throws IOException {
        Probe none = new Probe(-1, ImageType.UNKNOWN, false);
        Probe three = new Probe(3, ImageType.GIF, false);
        Probe six = new Probe(6, ImageType.PNG, false);
        InputStream in = bytes();
        // none gives -1, three gives 3, and six is never asked. getType on the same stream then
        // goes none, three and stops at GIF, so none and three each record 7 twice (once per call)
        // and six records nothing.
        assertEquals(3, ImageHeaderParsers.getOrientation(List.of(none, three, six), in, new LruArrayPool()));
        assertEquals(ImageType.GIF, ImageHeaderParsers.getType(List.of(none, three, six), in, new LruArrayPool()));
        assertEquals(List.of(7, 7), none.firstBytes);
        assertEquals(List.of(7, 7), three.firstBytes);
        assertTrue(six.firstBytes.isEmpty());
        // After both calls the caller's stream is back at its first byte.
        assertEquals(7, in.read());
    }

    @Test
    public void noAnswerNullStreamAndEmptyListGiveUnknown() throws IOException {
        Probe none = new Probe(-1, ImageType.UNKNOWN, false);
        assertEquals(-1, ImageHeaderParsers.getOrientation(List.of(none, none), bytes(), pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(List.of(none), bytes(), pool));
        // A null stream gives the unknown result in both forms without any error.
        assertEquals(-1, ImageHeaderParsers.getOrientation(List.of(none), (InputStream) null, pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(List.of(none), (InputStream) null, pool));
        assertEquals(-1, ImageHeaderParsers.getOrientation(List.of(), bytes(), pool));
        // An empty parser list gives UNKNOWN with a buffer as well as with a stream.
        assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(List.of(), ByteBuffer.allocate(4)));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(List.of(none), null));
    }

    @Test
    public void aThrowingParserEndsTheSearchButLeavesTheStreamAtTheStart() throws IOException {
        Probe broken = new Probe(3, ImageType.JPEG, true);
        Probe six = new Probe(6, ImageType.PNG, false);
        InputStream in = bytes();
        // The probe's IOException comes straight out; six is never asked, and the later read shows
        // the stream was still reset to 7.
        assertThrows(IOException.class, () -> ImageHeaderParsers.getOrientation(List.of(broken, six), in, pool));
        assertThrows(IOException.class, () -> ImageHeaderParsers.getType(List.of(broken, six), in, pool));
        assertTrue(six.firstBytes.isEmpty());
        assertEquals(7, in.read());
    }

    @Test
    public void aStreamWithoutMarkSupportIsWrappedInAPoolBuffer() throws IOException {
        // markSupported false means the stream cannot be rewound as given, so the helper must wrap
        // it before asking the parsers.
        InputStream plain = new FilterInputStream(bytes()) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
        Probe none = new Probe(-1, ImageType.UNKNOWN, false);
        Probe six = new Probe(6, ImageType.PNG, false);
        assertEquals(6, ImageHeaderParsers.getOrientation(List.of(none, six), plain, pool));
        // The stream six received supports mark, so it is a wrapper rather than plain. six still
        // saw 7 after none had read nine bytes.
        assertTrue(six.streams.get(0).markSupported());
        assertEquals(List.of(7), six.firstBytes);
    }

    @Test
    public void byteBufferFormAsksEachParserWithTheSameBuffer() throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[]{1, 2, 3});
        // Each probe takes one byte from the three-byte buffer, so position 2 shows both read from
        // this very buffer and it was not rewound between them.
        assertEquals(ImageType.PNG, ImageHeaderParsers.getType(List.of(new Probe(-1, ImageType.UNKNOWN, false), new Probe(6, ImageType.PNG, false)), buffer));
        assertEquals(2, buffer.position());
    }
}
