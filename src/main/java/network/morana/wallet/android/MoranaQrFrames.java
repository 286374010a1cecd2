package network.morana.wallet.android;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/** Decodes camera frames with zxing. */
public final class MoranaQrFrames {
    /** What one frame gave: its code's text, no code, or a failure of the named kind. */
    public abstract static class Result {
        public static final class Text extends Result {
            public final String text;

            public Text(String text) {
                this.text = text;
            }
        }

        public static final class NotFound extends Result {}

        public static final class Failed extends Result {
            public final String kind;

            public Failed(String kind) {
                this.kind = kind;
            }
        }
    }

    /** Decodes a luma plane whose rows are rowStride bytes apart, of which width are the image. */
    public static Result decodeFrame(MultiFormatReader reader, byte[] luma, int rowStride, int width, int height) {
        try {
            PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luma, rowStride, height, 0, 0, width, height, false);
            return new Result.Text(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText());
        } catch (NotFoundException e) {
            return new Result.NotFound();
        } catch (Exception e) {
            return new Result.Failed(e.getClass().getSimpleName());
        } finally {
            reader.reset();
        }
    }
}
