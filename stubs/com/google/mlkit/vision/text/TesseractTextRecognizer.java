// Stand-in for ML Kit's on-device text recognizer: writes the image as a PNG and reads its text
// with Debian's tesseract command on a worker thread. The rotation turns the image upright first.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

final class TesseractTextRecognizer implements TextRecognizer {
    private final String languages;
    private volatile boolean closed;

    TesseractTextRecognizer(String languages) {
        this.languages = languages;
    }

    @Override
    public Task<Text> process(InputImage image) {
        if (closed) {
            throw new IllegalStateException("recognizer is closed");
        }
        Task<Text> task = new Task<>();
        BufferedImage upright = toImage(image.getBitmapInternal(), image.getRotationDegrees());
        Thread worker = new Thread(() -> {
            try {
                task.complete(new Text(recognize(upright)), null);
            } catch (Exception error) {
                task.complete(null, error);
            }
        }, "tesseract-text-recognizer");
        worker.setDaemon(true);
        worker.start();
        return task;
    }

    @Override
    public void close() {
        closed = true;
    }

    private static BufferedImage toImage(Bitmap bitmap, int rotationDegrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int turns = ((rotationDegrees / 90) % 4 + 4) % 4;
        boolean swap = turns % 2 == 1;
        BufferedImage out = new BufferedImage(swap ? height : width, swap ? width : height,
                BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = pixels[y * width + x];
                switch (turns) {
                    case 1: out.setRGB(height - 1 - y, x, argb); break;
                    case 2: out.setRGB(width - 1 - x, height - 1 - y, argb); break;
                    case 3: out.setRGB(y, width - 1 - x, argb); break;
                    default: out.setRGB(x, y, argb); break;
                }
            }
        }
        // Tesseract reads dark text on a light ground; transparent pixels become white.
        BufferedImage flat = new BufferedImage(out.getWidth(), out.getHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = flat.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, flat.getWidth(), flat.getHeight());
        g.drawImage(out, 0, 0, null);
        g.dispose();
        return flat;
    }

    private String recognize(BufferedImage image) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr-", ".png");
        try {
            ImageIO.write(image, "png", png);
            Process process = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "-l", languages)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("tesseract timed out");
            }
            if (process.exitValue() != 0) {
                throw new IOException("tesseract failed with exit code " + process.exitValue());
            }
            return out.toString(StandardCharsets.UTF_8).trim();
        } finally {
            png.delete();
        }
    }
}
