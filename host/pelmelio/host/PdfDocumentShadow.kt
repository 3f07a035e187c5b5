// Part of the host (see AppDriver.kt): Android's PDF renderer is native code that Robolectric
// does not run, so this plain stand-in writes each finished page's text, at the place where the
// app drew it, as a simple PDF in Helvetica's WinAnsiEncoding.
package pelmelio.host

import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Replaces PdfDocument's native methods. Each page's drawn text is recorded at finishPage and
 * written out as one PDF by nativeWriteTo.
 */
@Implements(PdfDocument::class)
class PdfDocumentShadow {
    @JvmField @RealObject var real: PdfDocument? = null
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, List<ShadowCanvas.TextHistoryEvent>>>()

    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeClose(doc: Long) {}
    @Implementation fun nativeFinishPage(doc: Long) {}

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // The text history is copied before the real finishPage runs, since that releases the
        // canvas.
        val c = Shadow.extract<ShadowLegacyCanvas>(page.canvas)
        pages += page.info to (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it) }
        // Calls PdfDocument's own finishPage, so the document's page bookkeeping runs as usual.
        reflector(DocumentReflector::class.java, real).finishPage(page)
    }

    @Implementation
    fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        // Object 1 is the catalog, 2 the page tree (filled in once the pages are known) and 3 the
        // font. Each page then adds a content stream followed by its page object.
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        val kids = mutableListOf<Int>()
        for ((info, texts) in pages) {
            // Backslashes and parentheses are escaped for PDF strings, "→" becomes "->", and
            // characters windows-1252 lacks are dropped. y is flipped for PDF's bottom-left
            // origin: text at y 100 on an 842-high page lands at 742.
            val stream = texts.joinToString("\n") { t ->
                val s = t.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("→", "->")
                    .filter(winAnsi::canEncode).toByteArray(winAnsi.charset()).toString(Charsets.ISO_8859_1)
                "BT /F1 ${t.paint.textSize} Tf ${t.x} ${info.pageHeight - t.y} Td ($s) Tj ET"
            }
            // The length counts chars, which equal bytes because each char is later written as one
            // ISO-8859-1 byte.
            objects += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.size} 0 R >>"
            // Objects are numbered from 1, so the list size right after adding the page is the
            // page's own object number.
            kids += objects.size
        }
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ") { "$it 0 R" }}] /Count ${kids.size} >>"
        val pdf = StringBuilder("%PDF-1.4\n")
        // Each offset is the builder's length before the object, which is its byte offset for the
        // same one-byte-per-char reason.
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        // Entry 0 is the free-list head, so the table and /Size both hold objects.size + 1
        // entries.
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.ISO_8859_1))
    }

    @ForType(PdfDocument::class)
    interface DocumentReflector {
        @Direct fun finishPage(page: PdfDocument.Page)
    }

    companion object {
        /** Helvetica's WinAnsiEncoding: the page text is written in it, leaving out what it lacks. */
        private val winAnsi = charset("windows-1252").newEncoder()

        /** Each page gets a canvas of its own, registered as a bitmap canvas is, since finishing a page releases it. */
        @JvmStatic @Implementation
        fun nativeStartPage(doc: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ShadowLegacyCanvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(null, 0L) as Long
    }
}
