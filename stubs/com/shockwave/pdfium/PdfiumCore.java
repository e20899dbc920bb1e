// Stand-in for pdfium-android 1.9 (com.shockwave.pdfium) PdfiumCore, whose native library can't
// load here: opening, page sizes, rendering into a Bitmap and text search are done with Apache
// PDFBox. The search call a(...) is not in published pdfium-android; it keeps the callers' name.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Ignores the context; pdfium-android reads the screen density from it.
     */
    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        // Copies the whole descriptor into memory for PDFBox; pdfium-android reads the file
        // through the descriptor in native code instead.
        InputStream in = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new PdfDocument(PDDocument.load(out.toByteArray()), fd);
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= doc.document.getNumberOfPages()) throw new IllegalArgumentException("no page " + pageIndex);
        // Returns the index itself and opens nothing; pdfium-android returns a native page pointer
        // and keeps the page open until closeDocument.
        return pageIndex;
    }

    /** Page size in points as shown, i.e. the crop box turned by the page rotation. */
    private static float[] size(PdfDocument doc, int index) {
        PDPage page = doc.document.getPage(index);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? new float[]{box.getWidth(), box.getHeight()} : new float[]{box.getHeight(), box.getWidth()};
    }

    /** Draws the page scaled to sizeX x sizeY at (startX, startY) into the bitmap, over its content. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
        // Needs no openPage call first; pdfium-android renders only a page that openPage has
        // opened.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(Color.WHITE);
            g.translate(startX, startY);
            PDFRenderer renderer = new PDFRenderer(doc.document);
            if (!renderAnnot) renderer.setAnnotationsFilter(annotation -> false);
            float[] size = size(doc, pageIndex);
            renderer.renderPageToGraphics(pageIndex, g, drawSizeX / size[0], drawSizeY / size[1]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            g.dispose();
        }
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Finds query on the page, ignoring case. Each hit is "x,y,w,h,excerpt": its bounds in a page of
     * width x height (origin top left) and the text around it.
     */
    public String[] a(PdfDocument doc, int pageIndex, String query, int width, int height) throws IOException {
        final StringBuilder text = new StringBuilder();
        final List<TextPosition> positions = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String s, List<TextPosition> textPositions) {
                for (TextPosition tp : textPositions) {
                    for (char c : tp.getUnicode().toCharArray()) {
                        text.append(c);
                        positions.add(tp);
                    }
                }
            }

            @Override
            protected void writeWordSeparator() {
                text.append(' ');
                positions.add(null);
            }

            @Override
            protected void writeLineSeparator() {
                text.append('\n');
                positions.add(null);
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        stripper.getText(doc.document);

        List<String> hits = new ArrayList<>();
        float[] size = size(doc, pageIndex);
        float sx = width / size[0], sy = height / size[1];
        String all = text.toString();
        int n = query.length();
        for (int i = 0; n > 0 && i + n <= all.length(); i++) {
            if (!all.regionMatches(true, i, query, 0, n)) continue;
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (int k = i; k < i + n; k++) {
                TextPosition tp = positions.get(k);
                if (tp == null) continue;
                left = Math.min(left, tp.getXDirAdj());
                right = Math.max(right, tp.getXDirAdj() + tp.getWidthDirAdj());
                top = Math.min(top, tp.getYDirAdj() - tp.getHeightDir());
                bottom = Math.max(bottom, tp.getYDirAdj());
            }
            String excerpt = all.substring(Math.max(0, i - 30), Math.min(all.length(), i + n + 30));
            hits.add(Math.round(left * sx) + "," + Math.round(top * sy) + "," + Math.round((right - left) * sx) + ","
                    + Math.round((bottom - top) * sy) + "," + excerpt);
            i += n - 1;
        }
        return hits.toArray(new String[0]);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
            doc.parcelFileDescriptor.close();
        } catch (IOException ignored) {
            // closing a read-only document has nothing to save
        }
    }
}
