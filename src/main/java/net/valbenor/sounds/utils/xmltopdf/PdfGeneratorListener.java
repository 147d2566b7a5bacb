package net.valbenor.sounds.utils.xmltopdf;

import pdf.FailureResponse;
import pdf.SuccessResponse;

/**
 * Callbacks of one PdfGenerator run, in order: onStart, onLog (the written file's path) and
 * onSuccess, or onFailure, then onFinish.
 */
public abstract class PdfGeneratorListener {
    public void onStart() {
    }

    public void onFinish() {
    }

    public void onFailure(FailureResponse failureResponse) {
    }

    public void onSuccess(SuccessResponse successResponse) {
    }

    public void onLog(String log) {
    }
}
