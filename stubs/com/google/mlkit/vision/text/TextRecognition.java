// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition: hands out a recognizer that
// runs Debian's tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim, tesseract-ocr-eng).
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TesseractTextRecognizer(options.getTesseractLanguages());
    }
}
