// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizerOptionsInterface: which script a
// recognizer reads, here as the tesseract language list that reads it.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    String getTesseractLanguages();
}
