// Stand-in for the Niimbot canvas library's label builder (native, not served): it writes the
// label JSON that the stand-in NBCanvasImageApi renders: {"width","height","rotate","fonts",
// "elements":[{"type", "x", "y", "width", "height", ...}]}, sizes in mm.
package com.niimbot.canvas.image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class NBCanvasImageApiSzwy {
    private static JSONObject board = new JSONObject();

    public static synchronized void InitDrawingBoard(float width, float height, int rotate, String[] fonts) {
        board = new JSONObject();
        put(board, "width", width);
        put(board, "height", height);
        put(board, "rotate", rotate);
        put(board, "fonts", new JSONArray(java.util.Arrays.asList(fonts)));
        put(board, "elements", new JSONArray());
    }

    private static JSONObject element(String type, float x, float y, float width, float height) {
        JSONObject e = new JSONObject();
        put(e, "type", type);
        put(e, "x", x);
        put(e, "y", y);
        put(e, "width", width);
        put(e, "height", height);
        board.optJSONArray("elements").put(e);
        return e;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void DrawLableText(float x, float y, float width, float height, String value, String fontFamily,
                                                  float fontSize, int horizontalAlign, int verticalAlign, int inverse, int rotate,
                                                  float lineSpacing, float letterSpacing, boolean[] style, int autoSize) {
        JSONObject e = element("text", x, y, width, height);
        put(e, "value", value);
        put(e, "fontFamily", fontFamily);
        put(e, "fontSize", fontSize);
    }

    /**
     * codeType and the bar sizes are dropped, so every barcode renders as the same framed box.
     */
    public static synchronized void DrawLableBarCode(float x, float y, float width, float height, int codeType, String value,
                                                     float barWidth, int barHeight, float ratio, int rotate) {
        put(element("barcode", x, y, width, height), "value", value);
    }

    public static synchronized void DrawLableQrCode(float x, float y, float width, float height, String value, int version, int level) {
        put(element("qrcode", x, y, width, height), "value", value);
    }

    public static synchronized void DrawLableQrCodeWithImage(float x, float y, float width, float height, String value, int version,
                                                             int level, int maskId, String logoPath, int shapeType, float scale) {
        put(element("qrcode", x, y, width, height), "value", value);
    }

    public static synchronized void DrawLableGraph(float x, float y, float width, float height, int graphType, int lineType,
                                                   float lineWidth, float cornerRadius, int fill, float[] reserved) {
        JSONObject e = element("graph", x, y, width, height);
        put(e, "graphType", graphType);
        put(e, "lineWidth", lineWidth);
        put(e, "fill", fill);
    }

    public static synchronized void DrawLableImage(String imageData, float x, float y, float width, float height, int resId,
                                                   int imageProcessing, float threshold) {
        put(element("image", x, y, width, height), "imageData", imageData);
    }

    /**
     * lineType and dash are dropped, so every line renders solid.
     */
    public static synchronized void DrawLableLine(float x, float y, float width, float height, int lineType, int lineWidth, float[] dash) {
        put(element("line", x, y, width, height), "lineWidth", lineWidth);
    }

    public static synchronized byte[] GenerateLableJson() {
        return board.toString().getBytes(StandardCharsets.UTF_8);
    }
}
