// Stand-in for the Niimbot canvas library (a native label renderer, not served): a plain renderer
// of the label JSON that NBCanvasImageApiSzwy writes, drawn with android.graphics; barcodes and QR
// codes are drawn as framed boxes.
package com.niimbot.canvas.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;

public class NBCanvasImageApi {
    private static String fontPath = "";

    public static void initFontPath(String path) {
        fontPath = path == null ? "" : path;
    }

    /**
     * 0 when the content can be encoded: not empty, printable ASCII; -1 empty, -2 otherwise.
     */
    public static int checkBarcodeContent(String content, int type) {
        // The type argument is never read, so every barcode type gets the same printable-ASCII
        // test here, where a type-aware check would also reject content that a given symbology
        // cannot encode, such as letters in a digits-only code.
        if (content == null || content.isEmpty()) {
            return -1;
        }
        for (char c : content.toCharArray()) {
            if (c < 0x20 || c > 0x7E) {
                return -2;
            }
        }
        return 0;
    }

    public static float mmToInch(float mm) {
        return mm / 25.4f;
    }

    public static float inchToMm(float inch) {
        return inch * 25.4f;
    }

    public static int mmToPixel(float mm, float dpi) {
        return Math.round(mm * dpi / 25.4f);
    }

    public static float pixelToMm(int pixel, float dpi) {
        return pixel * 25.4f / dpi;
    }

    /**
     * Screen pixels per printed millimetre for a label printWidth mm wide shown width pixels wide.
     */
    public static float getDisplayRatio(float printWidth, int width) {
        return width / printWidth;
    }

    /**
     * Renders the label (sizes in mm) at scaleX x scaleY pixels per mm, turned by orientation
     * degrees; margins (top, right, bottom, left, mm) stay white; offset moves the content
     * (vertical, horizontal, mm); span is the ink colour (A, R, G, B), black when not given.
     */
    public static NBCanvasImage nPrintDrawMargin(int orientation, String json, float scaleX, float scaleY, boolean preview,
                                                 float[] margin, float[] offset, int[] span) {
        // Here preview is never read, so preview and print renders match, and the label's own
        // rotate and fonts entries go unused, so only orientation turns the image.
        NBCanvasImage image = new NBCanvasImage();
        try {
            JSONObject label = new JSONObject(json);
            int width = Math.round((float) label.getDouble("width") * scaleX);
            int height = Math.round((float) label.getDouble("height") * scaleY);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.save();
            canvas.clipRect(margin[3] * scaleX, margin[0] * scaleY, width - margin[1] * scaleX, height - margin[2] * scaleY);
            canvas.translate(offset[1] * scaleX, offset[0] * scaleY);
            canvas.scale(scaleX, scaleY);
            Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            ink.setColor(span.length == 4 ? Color.argb(span[0], span[1], span[2], span[3]) : Color.BLACK);
            JSONArray elements = label.optJSONArray("elements");
            for (int i = 0; elements != null && i < elements.length(); i++) {
                draw(canvas, elements.getJSONObject(i), ink);
            }
            canvas.restore();
            if (orientation % 360 != 0) {
                android.graphics.Matrix turn = new android.graphics.Matrix();
                turn.postRotate(orientation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, turn, true);
            }
            image.width = bitmap.getWidth();
            image.height = bitmap.getHeight();
            ByteBuffer pixels = ByteBuffer.allocate(image.width * image.height * 4);
            int[] row = new int[image.width];
            for (int y = 0; y < image.height; y++) {
                bitmap.getPixels(row, 0, image.width, 0, y, image.width, 1);
                for (int argb : row) {
                    pixels.putInt(argb);
                }
            }
            image.data = pixels.array();
        } catch (Exception e) {
            image.errorCode = -1;
            image.errorInfo = String.valueOf(e.getMessage());
        }
        return image;
    }

    /**
     * The font that language.json in the font folder names as default.
     */
    private static String defaultFont() {
        try {
            byte[] json = java.nio.file.Files.readAllBytes(new File(fontPath, "language.json").toPath());
            return new JSONObject(new String(json, java.nio.charset.StandardCharsets.UTF_8)).optString("default");
        } catch (Exception e) {
            return "";
        }
    }

    private static void draw(Canvas canvas, JSONObject e, Paint ink) throws Exception {
        float x = (float) e.getDouble("x"), y = (float) e.getDouble("y");
        float w = (float) e.getDouble("width"), h = (float) e.getDouble("height");
        Paint paint = new Paint(ink);
        switch (e.getString("type")) {
            case "text":
                // Text is drawn on one line from the box's top-left, using only value, fontFamily
                // and fontSize; it is not wrapped, aligned or fitted to the box.
                paint.setTextSize((float) e.getDouble("fontSize"));
                String family = e.optString("fontFamily", "");
                File font = new File(fontPath, (family.isEmpty() ? defaultFont() : family) + ".ttf");
                if (font.isFile()) {
                    paint.setTypeface(Typeface.createFromFile(font));
                }
                canvas.drawText(e.getString("value"), x, y + paint.getTextSize(), paint);
                break;
            case "image":
                byte[] png = Base64.decode(e.getString("imageData"), Base64.DEFAULT);
                Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
                canvas.drawBitmap(picture, null, new android.graphics.RectF(x, y, x + w, y + h), null);
                break;
            case "line":
                paint.setStrokeWidth((float) e.optDouble("lineWidth", 0.3));
                canvas.drawLine(x, y, x + w, y + h, paint);
                break;
            case "graph":
                paint.setStyle(e.optInt("fill") == 1 ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth((float) e.optDouble("lineWidth", 0.3));
                if (e.optInt("graphType") == 1) {
                    canvas.drawOval(x, y, x + w, y + h, paint);
                } else {
                    canvas.drawRect(x, y, x + w, y + h, paint);
                }
                break;
            default:
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0.3f);
                canvas.drawRect(x, y, x + w, y + h, paint);
                canvas.drawLine(x, y, x + w, y + h, paint);
                break;
        }
    }
}
