/*
 * Provides one interface for decoding a bitmap and reading header type and orientation, whether
 * the bytes come from a stream or a parcel file descriptor. Both implementations rewind their
 * source before each operation, so callers can inspect the header and then decode the same image.
 * Header work is passed to ImageHeaderParsers with the reader's parser list and byte pool.
 */
package image.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParsers;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.bumptech.glide.load.data.InputStreamRewinder;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.Preconditions;

/**
 * Reads bitmaps and image header information from an underlying source, either a stream or a
 * file descriptor.
 */
public interface ImageReader {
  /**
   * Decodes with the given options, starting from the beginning of the source.
   */
  Bitmap decode(BitmapFactory.Options options) throws IOException;

  ImageHeaderParser.ImageType getImageType() throws IOException;

  /**
   * -1 when no parser reports an orientation.
   */
  int getImageOrientation() throws IOException;

  void close();

  /**
   * Header checks and decode all read through this one buffered stream, whose buffer comes from
   * byteArrayPool. Each of them rewinds it first, so every decode, a second one too, starts from
   * the first byte.
   */
  final class StreamImageReader implements ImageReader {
    public final InputStreamRewinder bufferedStream;
    public final ArrayPool byteArrayPool;
    public final List<ImageHeaderParser> parsers;

    @Override
    public int getImageOrientation() throws IOException {
      return ImageHeaderParsers.getOrientation(parsers, bufferedStream.rewindAndGet(), byteArrayPool);
    }

    @Override
    public ImageHeaderParser.ImageType getImageType() throws IOException {
      return ImageHeaderParsers.getType(parsers, bufferedStream.rewindAndGet(), byteArrayPool);
    }

    /**
     * Parsers and pool are checked for null here; the stream is passed straight to the rewinder.
     */
    public StreamImageReader(InputStream is, List<ImageHeaderParser> parsers , ArrayPool byteArrayPool) {
      this.byteArrayPool = Preconditions.checkNotNull(byteArrayPool);
      this.parsers = Preconditions.checkNotNull(parsers);
      this.bufferedStream = new InputStreamRewinder(is, byteArrayPool);
    }

    @Override
    public Bitmap decode(BitmapFactory.Options options) throws IOException {
      return BitmapFactory.decodeStream(bufferedStream.rewindAndGet(), null, options);
    }

    @Override
    public void close() {
      // Cleans up the rewinder, which owns the buffered stream built over the pool.
      bufferedStream.cleanup();
    }
  }


  /**
   * Reads through the file descriptor, which the rewinder resets before every decode and header
   * check.
   */
  final class ParcelImageReader implements ImageReader {
    public final ArrayPool byteArrayPool;
    public final ParcelFileDescriptorRewinder rewinder;
    public final List<ImageHeaderParser> parsers;

    public ParcelImageReader(ParcelFileDescriptor parcelFileDescriptor, List<ImageHeaderParser> parsers, ArrayPool byteArrayPool) {
      this.byteArrayPool = Preconditions.checkNotNull(byteArrayPool);
      this.parsers = Preconditions.checkNotNull(parsers);
      this.rewinder = new ParcelFileDescriptorRewinder(parcelFileDescriptor);
    }

    @Override
    public Bitmap decode(BitmapFactory.Options options) throws IOException {
      // Decodes directly from the descriptor, with no buffered stream in between.
      return BitmapFactory.decodeFileDescriptor(this.rewinder.rewindAndGet().getFileDescriptor(), null, options);
    }

    @Override
    public ImageHeaderParser.ImageType getImageType() throws IOException {
      return ImageHeaderParsers.getType(this.parsers, this.rewinder, this.byteArrayPool);
    }

    @Override
    public int getImageOrientation() throws IOException {
      return ImageHeaderParsers.getOrientation(this.parsers, this.rewinder, this.byteArrayPool);
    }

    @Override
    public void close() {
    }
  }
}
