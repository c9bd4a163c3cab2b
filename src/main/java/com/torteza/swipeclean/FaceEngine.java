/*
 * Finds faces in a bitmap and turns each one into a unit-length feature vector, using two ONNX
 * models loaded from the app's assets. analyze calls detect first, which letterboxes the photo
 * into a 640×640 input, decodes the detector's per-stride outputs into boxes and five landmarks,
 * then applies a score threshold, a size filter and overlap suppression. For each surviving face,
 * embed warps the photo so its landmarks line up with a fixed 112×112 template, runs the
 * recogniser, and normalises the result. The two sessions and their input names are created once
 * in the constructor and reused for every call.
 */
package com.torteza.swipeclean;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * On-device face pipeline: YuNet detection + SFace recognition, both run
 * through ONNX Runtime.  Detection decodes the raw prediction heads
 * (cls/obj/bbox/kps at strides 8/16/32) itself.
 */
class FaceEngine {

    static final String TAG = "SwipeCleanFaces";
    /**
     * Side length of the square detector input. Both the padding in detect and the grid sizes per
     * stride depend on it.
     */
    private static final int DET = 640;                // YuNet square input
    // 5-point similarity-transform destination template (112×112).
    private static final float[] TEMPLATE = {
            38.2946f, 51.6963f,  73.5318f, 51.5014f,  56.0252f, 71.7366f,
            41.5493f, 92.3655f,  70.7299f, 92.2041f };

    /**
     * All coordinates are in the original photo's pixels. embedding stays null until analyze fills
     * it.
     */
    static class Face {
        float x, y, w, h, score;
        float[] lm = new float[10];    // five keypoints as x0,y0,x1,y1,... in original-image px
        float[] embedding;             // SFace embedding, L2-normalised
    }

    private final OrtEnvironment env;
    private final OrtSession det, rec;
    private final String detIn, recIn;

    /**
     * Model bytes are read fully into memory before each session is built. Each model is assumed
     * to have one input, so the first input name is kept for every run.
     */
    FaceEngine(Context ctx) throws Exception {
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        opts.setIntraOpNumThreads(2);
        det = env.createSession(asset(ctx, "models/face_detection_yunet_2023mar.onnx"), opts);
        rec = env.createSession(asset(ctx, "models/face_recognition_sface_2021dec_int8.onnx"), opts);
        detIn = det.getInputNames().iterator().next();
        recIn = rec.getInputNames().iterator().next();
        Log.i(TAG, "detector in=" + det.getInputInfo() + " out=" + det.getOutputNames());
        Log.i(TAG, "recogniser in=" + rec.getInputInfo() + " out=" + rec.getOutputNames());
    }

    /**
     * Copies the whole asset into a byte array in 64 KB chunks.
     */
    private static byte[] asset(Context ctx, String path) throws Exception {
        try (InputStream in = ctx.getAssets().open(path);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Detect faces and compute an embedding for each. */
    List<Face> analyze(Bitmap photo) throws Exception {
        // Embeddings use the full-resolution photo and the landmarks already mapped back to it,
        // not the 640 px padded image.
        List<Face> faces = detect(photo);
        for (Face f : faces) f.embedding = embed(photo, f.lm);
        return faces;
    }

    // ─── detection ──────────────────────────────────────────────────────────
    private List<Face> detect(Bitmap photo) throws Exception {
        int ow = photo.getWidth(), oh = photo.getHeight();
        // The longer side is scaled to 640. A 4000×3000 photo gets s = 0.16 and fills the top-left
        // 640×480, with the rest left black.
        float s = (float) DET / Math.max(ow, oh);            // aspect-preserving scale
        Bitmap boxed = Bitmap.createBitmap(DET, DET, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(boxed);
        cv.drawColor(0xFF000000);
        Matrix m = new Matrix();
        m.setScale(s, s);
        cv.drawBitmap(photo, m, new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] px = new int[DET * DET];
        boxed.getPixels(px, 0, DET, 0, 0, DET, DET);
        // Android pixels are ARGB ints, so the lowest byte is blue. Planes are filled in planar
        // order: blue, then green, then red.
        float[] in = new float[3 * DET * DET];               // BGR, 0-255, no mean/std
        int plane = DET * DET;
        for (int i = 0; i < plane; i++) {
            int c = px[i];
            in[i]             = c & 0xff;
            in[plane + i]     = (c >> 8) & 0xff;
            in[2 * plane + i] = (c >> 16) & 0xff;
        }

        List<Face> out = new ArrayList<>();
        // The tensor is closed in the finally block, because returning from inside the try would
        // otherwise leave it open.
        OnnxTensor t = OnnxTensor.createTensor(env, FloatBuffer.wrap(in), new long[]{1, 3, DET, DET});
        try (OrtSession.Result res = det.run(Collections.singletonMap(detIn, t))) {
            Map<String, float[]> o = new HashMap<>();
            for (Map.Entry<String, OnnxValue> e : res) o.put(e.getKey(), floats(e.getValue()));

            // A detection is kept only if the geometric mean of class and objectness scores
            // reaches this value.
            final float CONF = 0.80f;                        // skip weak detections
            int[] strides = {8, 16, 32};
            for (int st : strides) {
                float[] cls = o.get("cls_" + st), obj = o.get("obj_" + st);
                float[] bbox = o.get("bbox_" + st), kps = o.get("kps_" + st);
                if (cls == null || obj == null || bbox == null || kps == null) continue;
                // Each stride has its own grid of anchors: 80×80 at stride 8, 40×40 at 16 and
                // 20×20 at 32, indexed row-major. Output heads that are missing are skipped.
                int cols = DET / st, rows = DET / st;
                for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) {
                    int a = r * cols + c;
                    // Scores are clamped to [0,1] before multiplying. cls 0.9 and obj 0.81 give
                    // sqrt(0.729) ≈ 0.854, which passes.
                    float score = (float) Math.sqrt(clamp(cls[a]) * clamp(obj[a]));
                    if (score < CONF) continue;
                    Face f = new Face();
                    // decode bbox (centre, w/h) and landmarks on the padded DET grid
                    float cx = (c + bbox[a * 4]) * st;
                    float cy = (r + bbox[a * 4 + 1]) * st;
                    float w = (float) Math.exp(bbox[a * 4 + 2]) * st;
                    float h = (float) Math.exp(bbox[a * 4 + 3]) * st;
                    // Dividing by s undoes the letterbox scale. No offset is needed because the
                    // photo was drawn at the origin.
                    f.x = (cx - w / 2f) / s;  f.y = (cy - h / 2f) / s;
                    f.w = w / s;              f.h = h / s;
                    f.score = score;
                    for (int k = 0; k < 5; k++) {
                        // Keypoints are decoded in the same cell units as the box centre.
                        f.lm[2 * k]     = (kps[a * 10 + 2 * k]     + c) * st / s;
                        f.lm[2 * k + 1] = (kps[a * 10 + 2 * k + 1] + r) * st / s;
                    }
                    out.add(f);
                }
            }
            // NMS + reject tiny detections: drop ones with IoU above 0.3 against a
            // higher-scoring kept face, or smaller than 4% of the image's longer side.
            out.sort((a, b) -> Float.compare(b.score, a.score));
            List<Face> kept = new ArrayList<>();
            // For a 4000×3000 photo this is 160 px, so a box whose shorter side is below that is
            // dropped.
            float minSide = Math.max(ow, oh) * 0.04f;
            outer:
            for (Face f : out) {
                if (Math.min(f.w, f.h) < minSide) continue;   // too small to be a real face
                for (Face k : kept) if (iou(f, k) > 0.3f) continue outer;
                kept.add(f);
                // At most 20 faces are returned per photo.
                if (kept.size() >= 20) break;
            }
            return kept;
        } finally { t.close(); }
    }

    // ─── recognition ────────────────────────────────────────────────────────
    private float[] embed(Bitmap photo, float[] lm) throws Exception {
        // The matrix maps the five landmarks onto the template, so the canvas receives an upright,
        // scaled and centred face crop.
        Bitmap crop = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(crop);
        cv.drawBitmap(photo, similarity(lm, TEMPLATE), new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] px = new int[112 * 112];
        crop.getPixels(px, 0, 112, 0, 0, 112, 112);
        // Unlike the detector input, this input is in red, green, blue plane order.
        float[] in = new float[3 * 112 * 112];               // RGB, 0-255
        int plane = 112 * 112;
        for (int i = 0; i < plane; i++) {
            int c = px[i];
            in[i]             = (c >> 16) & 0xff;   // R
            in[plane + i]     = (c >> 8) & 0xff;    // G
            in[2 * plane + i] = c & 0xff;           // B
        }
        try (OnnxTensor t = OnnxTensor.createTensor(env, FloatBuffer.wrap(in), new long[]{1, 3, 112, 112});
             OrtSession.Result res = rec.run(Collections.singletonMap(recIn, t))) {
            // Only the first output of the recogniser is used.
            float[] e = floats(res.get(0));
            double norm = 0;
            for (float v : e) norm += v * v;
            norm = Math.sqrt(norm);
            // Scaling to unit length means a dot product between two embeddings equals their
            // cosine similarity. For example, (3,4) becomes (0.6,0.8). An all-zero vector is
            // returned as it is.
            if (norm > 0) for (int i = 0; i < e.length; i++) e[i] /= (float) norm;
            return e;
        }
    }

    /** 2D similarity transform src→dst (uniform scale + rotation + translation). */
    static Matrix similarity(float[] src, float[] dst) {
        // Least-squares fit over centred point sets. Points are interleaved x,y pairs, and both
        // arrays must have the same length.
        int n = src.length / 2;
        float sx = 0, sy = 0, dx = 0, dy = 0;
        for (int i = 0; i < n; i++) { sx += src[2 * i]; sy += src[2 * i + 1]; dx += dst[2 * i]; dy += dst[2 * i + 1]; }
        sx /= n; sy /= n; dx /= n; dy /= n;
        double a = 0, b = 0, den = 0;
        for (int i = 0; i < n; i++) {
            double sxi = src[2 * i] - sx, syi = src[2 * i + 1] - sy;
            double dxi = dst[2 * i] - dx, dyi = dst[2 * i + 1] - dy;
            // a and b collect the cosine and sine parts of scale times rotation. If dst is just
            // src shifted by (10,0), then a = den and b = 0, giving ca = 1, cb = 0 and tx = 10.
            a += sxi * dxi + syi * dyi;
            b += sxi * dyi - syi * dxi;
            den += sxi * sxi + syi * syi;
        }
        float ca = (float) (a / den), cb = (float) (b / den);
        // The translation takes the source centroid, after rotation and scaling, onto the
        // destination centroid.
        float tx = dx - (ca * sx - cb * sy);
        float ty = dy - (cb * sx + ca * sy);
        Matrix mat = new Matrix();
        // The values are in row-major 3×3 order, as Matrix.setValues expects.
        mat.setValues(new float[]{ca, -cb, tx, cb, ca, ty, 0, 0, 1});
        return mat;
    }

    // ─── helpers ────────────────────────────────────────────────────────────
    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }

    /**
     * Intersection over union of two axis-aligned boxes. The small epsilon avoids dividing by zero
     * when both boxes have zero area.
     */
    private static float iou(Face a, Face b) {
        float x1 = Math.max(a.x, b.x), y1 = Math.max(a.y, b.y);
        float x2 = Math.min(a.x + a.w, b.x + b.w), y2 = Math.min(a.y + a.h, b.y + b.h);
        float inter = Math.max(0, x2 - x1) * Math.max(0, y2 - y1);
        return inter / (a.w * a.h + b.w * b.h - inter + 1e-6f);
    }

    /**
     * Reads all remaining floats of an output tensor into a new flat array, regardless of the
     * tensor's shape.
     */
    private static float[] floats(OnnxValue v) {
        FloatBuffer b = ((OnnxTensor) v).getFloatBuffer();
        float[] a = new float[b.remaining()];
        b.get(a);
        return a;
    }
}
