// Stand-in for BGA's QRCodeEncoder: the served bga-zxing has no encodeQRCode(String, int, Delegate);
// this class replaces its QRCodeEncoder (the pom leaves the served one out) and hands the encoding
// to zxing core, answering on the main thread.
package cn.bingoogolapple.qrcode.zxing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeEncoder {

	public interface Delegate {
		void onEncodeQRCodeSuccess(Bitmap bitmap);

		void onEncodeQRCodeFailure();
	}

	private QRCodeEncoder() {
	}

	/** Encodes content (UTF-8) as a black-on-white QR code bitmap, off the main thread. */
	public static void encodeQRCode(final String content, final int size, final Delegate delegate) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			Bitmap bitmap = null;
			try {
				Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
				hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
				hints.put(EncodeHintType.MARGIN, 1);
				BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
				int width = matrix.getWidth(), height = matrix.getHeight();
				int[] pixels = new int[width * height];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
					}
				}
				bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			} catch (WriterException | IllegalArgumentException e) {
				bitmap = null;
			}
			final Bitmap result = bitmap;
			main.post(() -> {
				if (delegate == null) {
					return;
				}
				if (result != null) {
					delegate.onEncodeQRCodeSuccess(result);
				} else {
					delegate.onEncodeQRCodeFailure();
				}
			});
		}, "QRCodeEncoder").start();
	}
}
