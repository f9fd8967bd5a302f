// Stand-in for the phone's PdfDocument, whose native document Robolectric never makes: a Robolectric shadow
// (registered in robolectric.properties) that draws each page into a bitmap and writes the pages as a real
// PDF with Apache PDFBox.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    @Implementation protected void __constructor__() {}

    @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation protected void finishPage(PdfDocument.Page page) {
        pages.add(current);
        current = null;
    }

    @Implementation protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap page : pages) {
                int w = page.getWidth(), h = page.getHeight();
                int[] pixels = new int[w * h];
                page.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                PDPage sheet = new PDPage(new PDRectangle(w, h));
                pdf.addPage(sheet);
                try (PDPageContentStream content = new PDPageContentStream(pdf, sheet)) {
                    // Each page goes in as a lossy JPEG picture of its bitmap, so the PDF has no
                    // selectable text. The phone's PdfDocument records the drawing itself.
                    content.drawImage(JPEGFactory.createFromImage(pdf, image), 0, 0, w, h);
                }
            }
            pdf.save(out);
        }
    }

    /**
     * Closing only drops the pages, whereas the phone's PdfDocument throws on any later startPage
     * or writeTo.
     */
    @Implementation protected void close() {
        pages.clear();
    }
}
