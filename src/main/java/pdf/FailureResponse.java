package pdf;

/**
 * Result of a failed PdfGenerator run: what went wrong.
 */
public class FailureResponse {
    public final Throwable throwable;

    public FailureResponse(Throwable throwable) {
        this.throwable = throwable;
    }
}
