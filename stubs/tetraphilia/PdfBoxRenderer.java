// Stand-in for the native PDF renderer library that PDFFacade loads: libtetraphilia.so, built from
// tetraphilia.c beside this file, hands each of PDFFacade's JNI calls on to these methods, which
// do the work with Apache PDFBox. A failure throws a RuntimeException whose message is the code
// name that PDFExtensionUtils reads back.
package tetraphilia;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Keeps each opened PDFBox document in a shared map under a cookie from a counter that starts at
 * 1, so later calls find it by cookie and closeDocument removes it. A cookie not in the map gives
 * INVALID_STATE, and a page number outside 1 to the page count gives INVALID_ARGUMENT. renderPage
 * scales a Graphics2D from points to pixels and unpacks each ARGB int into B, G, R, A bytes.
 */
public final class PdfBoxRenderer
{
    private static final Map<Long, PDDocument> sDocuments = new ConcurrentHashMap<Long, PDDocument>();
    private static final AtomicLong sLastCookie = new AtomicLong();

    private PdfBoxRenderer()
    {
    }

    public static long openDocument(String path)
    {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new RuntimeException("INVALID_PATHNAME");
        }
        PDDocument document;
        try {
            document = Loader.loadPDF(file);
        }
        catch (InvalidPasswordException e) {
            throw new RuntimeException("PASSWORD_PROTECTED_DOCUMENT");
        }
        catch (IOException e) {
            throw new RuntimeException("INVALID_PDF_DATA");
        }
        long cookie = sLastCookie.incrementAndGet();
        sDocuments.put(cookie, document);
        return cookie;
    }

    public static void closeDocument(long cookie) throws IOException
    {
        PDDocument document = sDocuments.remove(cookie);
        if (document == null) {
            throw new RuntimeException("INVALID_STATE");
        }
        document.close();
    }

    public static int getPageCount(long cookie)
    {
        return document(cookie).getNumberOfPages();
    }

    /** Returns {width, height} in points of the 1-based page, as it is shown. */
    public static float[] getPageDimensions(long cookie, int pageNumber)
    {
        PDDocument document = document(cookie);
        PDPage page = document.getPage(pageIndex(document, pageNumber));
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? new float[] {box.getWidth(), box.getHeight()}
            : new float[] {box.getHeight(), box.getWidth()};
    }

    /**
     * Draws the source region, given in points from the page's top-left corner, scaled to the
     * destination size, as B, G, R, A bytes a pixel, not premultiplied.
     */
    public static byte[] renderPage(long cookie, int pageNumber, int destinationWidth, int destinationHeight,
                                    float sourceLeft, float sourceTop, float sourceWidth, float sourceHeight,
                                    boolean supportAlpha) throws IOException
    {
        PDDocument document = document(cookie);
        int pageIndex = pageIndex(document, pageNumber);
        if (destinationWidth <= 0 || destinationHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            throw new RuntimeException("INVALID_ARGUMENT");
        }
        BufferedImage image = new BufferedImage(destinationWidth, destinationHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(supportAlpha ? new Color(0, 0, 0, 0) : Color.WHITE);
        graphics.clearRect(0, 0, destinationWidth, destinationHeight);
        graphics.scale(destinationWidth / sourceWidth, destinationHeight / sourceHeight);
        graphics.translate(-sourceLeft, -sourceTop);
        new PDFRenderer(document).renderPageToGraphics(pageIndex, graphics);
        graphics.dispose();

        int[] argb = image.getRGB(0, 0, destinationWidth, destinationHeight, null, 0, destinationWidth);
        byte[] pixels = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; ++i) {
            pixels[4 * i] = (byte) argb[i];
            pixels[4 * i + 1] = (byte) (argb[i] >> 8);
            pixels[4 * i + 2] = (byte) (argb[i] >> 16);
            pixels[4 * i + 3] = (byte) (argb[i] >>> 24);
        }
        return pixels;
    }

    private static PDDocument document(long cookie)
    {
        PDDocument document = sDocuments.get(cookie);
        if (document == null) {
            throw new RuntimeException("INVALID_STATE");
        }
        return document;
    }

    private static int pageIndex(PDDocument document, int pageNumber)
    {
        if (pageNumber < 1 || pageNumber > document.getNumberOfPages()) {
            throw new RuntimeException("INVALID_ARGUMENT");
        }
        return pageNumber - 1;
    }
}
