package pdf;

import java.io.File;

/**
 * Result of a finished PdfGenerator run: the written PDF file.
 */
public class SuccessResponse {
    public final File file;

    public SuccessResponse(File file) {
        this.file = file;
    }
}
