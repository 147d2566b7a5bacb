/*
 * The Builder collects the settings, and build() does all the work at once on the caller's thread.
 * It draws the view onto a white ARGB bitmap, compresses that to JPEG, wraps the JPEG in a
 * hand-written PDF through pdfWithImage, writes the file and calls the listener. With SHARE, it
 * also sends the file through a FileProvider uri.
 */
package net.valbenor.sounds.utils.xmltopdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.lifecycle.DefaultLifecycleObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import pdf.FailureResponse;
import pdf.SuccessResponse;

/**
 * Renders a laid-out View as a picture onto a one-page PDF (page size = the view's size) named
 * folderPath/fileName.pdf and, with Action.SHARE, offers it through a share chooser started from
 * the lifecycle observer's activity.
 */
public class PdfGenerator {

    /**
     * With no action set, build() only writes the file.
     */
    public enum Action { SHARE }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Ties the generator to the activity that starts the share chooser.
     */
    public static class XmlToPDFLifecycleObserver implements DefaultLifecycleObserver {
        /**
         * build() uses this activity to start the share chooser, so an observer must be set
         * whenever the action is SHARE.
         */
        private final Activity activity;

        public XmlToPDFLifecycleObserver(Activity activity) {
            this.activity = activity;
        }
    }

    public static class Builder {
        private Context context;
        private View view;
        private String fileName;
        private String folderPath;
        private Action action;
        private XmlToPDFLifecycleObserver observer;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Does nothing and returns the builder so calls can be chained.
         */
        public Builder fromView() {
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setFolderPath(String folderPath) {
            this.folderPath = folderPath;
            return this;
        }

        public Builder setAction(Action action) {
            this.action = action;
            return this;
        }

        public Builder setLifecycleObserver(XmlToPDFLifecycleObserver observer) {
            this.observer = observer;
            return this;
        }

        /**
         * The view must already be laid out: Bitmap.createBitmap throws for a zero width or
         * height, and that exception ends up in onFailure.
         */
        public void build(PdfGeneratorListener listener) {
            listener.onStart();
            try {
                File file = new File(folderPath, fileName + ".pdf");
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Fills the bitmap with white so transparent parts of the view are white on the
                // page, since JPEG keeps no alpha.
                canvas.drawColor(Color.WHITE);
                view.draw(canvas);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The PDF uses the JPEG as it is (DCTDecode), so this quality 90 is the quality on
                // the page.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                FileOutputStream out = new FileOutputStream(file);
                out.write(pdfWithImage(jpeg.toByteArray(), bitmap.getWidth(), bitmap.getHeight()));
                out.close();
                listener.onLog(file.getPath());
                listener.onSuccess(new SuccessResponse(file));
                if (action == Action.SHARE) {
                    // getUriForFile throws unless this authority matches a declared FileProvider
                    // and the file lies in one of its shared paths. Since onSuccess has already
                    // run by then, such an exception also reaches onFailure.
                    Uri uri = FileProvider.getUriForFile(context, "net.valbenor.sounds.utils.provider.SoundsFileSystem", file);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/pdf");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the receiving app read the content uri without any storage permission
                    // of its own.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    observer.activity.startActivity(Intent.createChooser(share, null));
                }
            } catch (Exception e) {
                listener.onFailure(new FailureResponse(e));
            }
            // Runs after both the success path and the failure path.
            listener.onFinish();
        }
    }

    /**
     * A one-page PDF 1.4 (1 px = 1 pt) whose page shows the JPEG image full size.
     */
    private static byte[] pdfWithImage(byte[] jpeg, int width, int height) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Index 0 stays 0 for the free entry; indexes 1 to 5 get the byte offset of objects 1 to 5
        // for the xref table.
        int[] offsets = new int[6];
        // The cm operator stretches the image's unit square to the page size, for example "q 300 0
        // 0 200 0 0 cm /Im0 Do Q" for a 300×200 view.
        String content = "q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q";
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        // Object 4's header ends at "stream\n" because the loop writes the raw JPEG bytes straight
        // after it; its /Length is the JPEG's byte count.
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>\nstream\n",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        for (int i = 0; i < objects.length; i++) {
            // Records the offset before the "n 0 obj" header is written, because the xref table
            // must point at the header itself.
            offsets[i + 1] = pdf.size();
            // Everything except the JPEG is ASCII, so content.length() is its exact byte count in
            // /Length.
            pdf.write(((i + 1) + " 0 obj\n" + objects[i]).getBytes(StandardCharsets.US_ASCII));
            if (i == 3) {
                pdf.write(jpeg);
                pdf.write("\nendstream".getBytes(StandardCharsets.US_ASCII));
            }
            pdf.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
        }
        int xref = pdf.size();
        // Six entries: object 0 is the head of the free list with generation 65535, then objects 1
        // to 5.
        StringBuilder tail = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 1; i < 6; i++) {
            // Each entry must be exactly 20 bytes: a 10-digit offset, a 5-digit generation and "n"
            // with a space and a newline; Locale.US keeps the digits ASCII.
            tail.append(String.format(Locale.US, "%010d 00000 n \n", offsets[i]));
        }
        // startxref gives the byte offset where the "xref" keyword begins, taken before the table
        // was written.
        tail.append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(tail.toString().getBytes(StandardCharsets.US_ASCII));
        return pdf.toByteArray();
    }
}
