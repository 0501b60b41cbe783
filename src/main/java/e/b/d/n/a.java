/*
 * Encodes a non-empty string as a QR code and renders it into a matrix of at least the requested
 * size. The public method a checks its arguments, reads the error-correction level (default L) and
 * the margin (default 4) from the hints, and has e.b.d.n.c.c_2.n build the code. The private
 * method b then scales each cell by the largest whole factor that fits both axes and centres the
 * result.
 */
package e.b.d.n;

import e.b.d.c_2;
import e.b.d.g_2;
import e.b.d.h_2;
import e.b.d.j.b_2;
import e.b.d.n.c.f_2;

import java.util.Map;

public final class a implements g_2 {
    // Scales the QR matrix to the requested size, centred, with the quiet zone on each side.
    private static b_2 b(f_2 qrCode, int width, int height, int quietZone) {
        e.b.d.n.c.b_2 input = qrCode.a();
        if (input != null) {
            int inputWidth = input.e();
            int inputHeight = input.d();
            // The margin applies on both sides, so it is doubled: with 21 input columns and a
            // margin of 4, qrWidth is 29.
            quietZone <<= 1;
            int qrWidth = inputWidth + quietZone;
            int qrHeight = inputHeight + quietZone;
            // A request smaller than the code plus its margins is raised to that size, so the
            // scale factor is at least 1.
            if (width < qrWidth) {
                width = qrWidth;
            }
            if (height < qrHeight) {
                height = qrHeight;
            }
            // One factor for both axes keeps the cells square: width and height 100 with qrWidth
            // and qrHeight 29 give 3, and a left and top padding of (100 - 63) / 2 = 18.
            int multiple = width / qrWidth;
            int heightMultiple = height / qrHeight;
            if (multiple >= heightMultiple) {
                multiple = heightMultiple;
            }
            int leftPadding = (width - (inputWidth * multiple)) / 2;
            int outputY = (height - (inputHeight * multiple)) / 2;
            b_2 output = new b_2(width, height);
            int inputY = 0;
            while (inputY < inputHeight) {
                int outputX = leftPadding;
                int inputX = 0;
                while (inputX < inputWidth) {
                    if (input.b(inputX, inputY) == (byte) 1) {
                        output.l(outputX, outputY, multiple, multiple);
                    }
                    inputX++;
                    outputX += multiple;
                }
                inputY++;
                outputY += multiple;
            }
            return output;
        }
        throw new IllegalStateException();
    }

    @Override
    public b_2 a(String contents, e.b.d.a format, int width, int height, Map<c_2, ?> hints) throws h_2 {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        } else if (format == e.b.d.a.QR_CODE) {
            // Zero passes this check; b raises it to the code size plus margins.
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
            }
            e.b.d.n.b.a errorCorrection = e.b.d.n.b.a.L;
            int quietZone = 4;
            if (hints != null) {
                c_2 hint = c_2.ERROR_CORRECTION;
                if (hints.containsKey(hint)) {
                    // The hint's text goes through valueOf; the margin's text goes through
                    // Integer.parseInt, which throws NumberFormatException for non-numeric text.
                    errorCorrection = e.b.d.n.b.a.valueOf(hints.get(hint).toString());
                }
                hint = c_2.MARGIN;
                if (hints.containsKey(hint)) {
                    quietZone = Integer.parseInt(hints.get(hint).toString());
                }
            }
            return b(e.b.d.n.c.c_2.n(contents, errorCorrection, hints), width, height, quietZone);
        } else {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }
    }
}
