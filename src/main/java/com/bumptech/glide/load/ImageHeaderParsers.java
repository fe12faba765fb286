/*
 * Asks a list of image header parsers, in order, for an image's EXIF orientation or its format,
 * and returns the first definite answer. Each public entry point wraps its source (stream,
 * ByteBuffer or file-descriptor rewinder) in a reader callback. That callback goes to
 * firstOrientation or firstType, which loop over the parsers. The stream and descriptor callbacks
 * put the source back at its start after every parser, so each parser reads the header from byte
 * zero. -1 and UNKNOWN mean that no parser knew.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class ImageHeaderParsers {

  /**
   * A null stream gives -1 without consulting any parser. The mark limit is 5 × 1024 × 1024 bytes.
   */
  public static int getOrientation(List<ImageHeaderParser> parsers, InputStream stream, ArrayPool byteArrayPool) throws IOException {
    if (stream == null) {
      return -1;
    }
    InputStream inputStream = stream;
    // reset() needs mark support, so a stream without it is wrapped in a buffered stream that
    // buffers from the pool.
    if (!stream.markSupported()) {
      inputStream = new RecyclableBufferedInputStream(stream, byteArrayPool);
    }
    // Lets every parser read the header and reset the stream afterwards.
    inputStream.mark(5242880);
    final InputStream is = inputStream;
    return firstOrientation(parsers, new OrientationReader() {

      @Override
      public int read(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getOrientation(is, byteArrayPool);
        } finally {
          // Reset in finally, so the stream is back at the mark even when a parser throws. The
          // exception still propagates and ends the loop.
          is.reset();
        }
      }
    });
  }


  /**
   * Each parser gets a fresh buffered stream over the rewound descriptor; afterwards the stream is
   * closed and the descriptor rewound again for the next parser or caller.
   */
  public static int getOrientation(List<ImageHeaderParser> parsers, ParcelFileDescriptorRewinder rewinder, ArrayPool byteArrayPool) throws IOException {
    return firstOrientation(parsers, new OrientationReader() {

      @Override
      public int read(ImageHeaderParser parser) throws IOException {
        InputStream inputStream = null;
        int orientation;
        try {
          inputStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
          orientation = parser.getOrientation(inputStream, byteArrayPool);
        } finally {
          if (inputStream != null) {
            try {
              // A close failure is ignored so it cannot replace the parser's result or exception.
              inputStream.close();
            } catch (IOException iOException) {
            }
          }
          rewinder.rewindAndGet();
        }
        return orientation;
      }
    });
  }


  public interface OrientationReader {
    int read(ImageHeaderParser parser) throws IOException;
  }


  /**
   * The first value other than -1 wins and later parsers are not called. Example: parsers return
   * -1, then 6, so the result is 6 and the third parser never runs. An empty list gives -1.
   */
  public static int firstOrientation(List<ImageHeaderParser> parsers, OrientationReader orientationReader) throws IOException {
    int orientation;
    int size = parsers.size();
    for (int i = 0; i < size; i++) {
      if ((orientation = orientationReader.read(parsers.get(i))) == -1) continue;
      return orientation;
    }
    return -1;
  }


  /**
   * Same flow as the stream getOrientation, with UNKNOWN as the result for a null stream.
   */
  public static ImageType getType(List<ImageHeaderParser> parsers, InputStream stream, final ArrayPool byteArrayPool) throws IOException {
    if (stream == null) {
      return ImageType.UNKNOWN;
    }
    InputStream inputStream = stream;
    if (!stream.markSupported()) {
      inputStream = new RecyclableBufferedInputStream(stream, byteArrayPool);
    }
    // Lets every parser read the header and reset the stream afterwards.
    inputStream.mark(5242880);
    final InputStream is = inputStream;
    return firstType(parsers, new TypeReader() {

      @Override
      public ImageType read(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getType(is);
        } finally {
          is.reset();
        }
      }
    });
  }


  /**
   * The buffer goes to each parser unchanged; this method itself does not reposition it between
   * parsers.
   */
  public static ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer) throws IOException {
    if (byteBuffer == null) {
      return ImageType.UNKNOWN;
    }
    return firstType(parsers, new TypeReader() {

      @Override
      public ImageType read(ImageHeaderParser parser) throws IOException {
        return parser.getType(byteBuffer);
      }
    });
  }


  /**
   * Same per-parser open, close and rewind cycle as the descriptor getOrientation.
   */
  public static ImageType getType(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
    return firstType(parsers, new TypeReader() {

      @Override
      public ImageType read(ImageHeaderParser parser) throws IOException {
        InputStream inputStream = null;
        ImageType imageType;
        try {
          inputStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
          imageType = parser.getType(inputStream);
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException iOException) {
            }
          }
          rewinder.rewindAndGet();
        }
        return imageType;
      }
    });
  }


  public interface TypeReader {
    ImageType read(ImageHeaderParser parser) throws IOException;
  }


  /**
   * Works like firstOrientation, with UNKNOWN meaning "try the next parser".
   */
  public static ImageType firstType(List<ImageHeaderParser> parsers, TypeReader typeReader) throws IOException {
    ImageType imageType;
    int size = parsers.size();
    // Example: parsers returning UNKNOWN, then a known type, give that type and stop the loop.
    for (int i = 0; i < size; i++) {
      if ((imageType = typeReader.read(parsers.get(i))) == ImageType.UNKNOWN) continue;
      return imageType;
    }
    return ImageType.UNKNOWN;
  }
}
