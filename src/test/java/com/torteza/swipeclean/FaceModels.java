package com.torteza.swipeclean;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Two tiny ONNX models with the real face models' inputs and outputs, written as protobuf by hand.
 * The detector scores each stride-32 cell by how much darker the ring of cells around its 3×3
 * block is than the block, so a bright square of three cells on a dark photo is one face, with its
 * box and landmarks on that block; its stride-8 and stride-16 heads are computed the same way but
 * never pass. The recogniser's embedding is the face's mean colour, less mid-grey.
 * The app reads them from its assets, where the tests add them in a package of their own.
 */
final class FaceModels {

    private static final float LN3 = (float) Math.log(3);
    private static final float[] TEMPLATE = {
            38.2946f, 51.6963f, 73.5318f, 51.5014f, 56.0252f, 71.7366f, 41.5493f, 92.3655f, 70.7299f, 92.2041f};

    /** Adds an asset package holding both models to the context's assets. */
    static void serve(Context context) throws Exception {
        File apk = new File(context.getCacheDir(), "face-models.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/models/face_detection_yunet_2023mar.onnx"));
            zip.write(detector());
            zip.putNextEntry(new ZipEntry("assets/models/face_recognition_sface_2021dec_int8.onnx"));
            zip.write(recogniser());
        }
        context.getAssets().addAssetPath(apk.getPath());
    }

    private static byte[] detector() {
        Proto g = new Proto().string(2, "detector").message(11, value("input", 1, 3, 640, 640));
        for (int s : new int[]{8, 16, 32}) {
            int n = (640 / s) * (640 / s);
            String p = "pool_" + s;
            g.message(1, node("AveragePool", new String[]{"input"}, p, ints("kernel_shape", s, s), ints("strides", s, s)));
            g.message(5, tensor("wd_" + s, fill(3, -1f / 765), 1, 3, 1, 1));
            g.message(5, tensor("bd_" + s, new float[]{1}, 1));
            g.message(1, node("Conv", new String[]{p, "wd_" + s, "bd_" + s}, "dark_" + s));
            float[] ring = new float[25];
            for (int i = 0; i < 25; i++) ring[i] = (i / 5 % 4 != 0 && i % 5 % 4 != 0) ? -4f : 4f;
            g.message(5, tensor("wr_" + s, ring, 1, 1, 5, 5));
            g.message(5, tensor("br_" + s, new float[]{s == 32 ? -36f : -1000f}, 1));
            g.message(1, node("Conv", new String[]{"dark_" + s, "wr_" + s, "br_" + s}, "resp_" + s, ints("pads", 2, 2, 2, 2)));
            g.message(1, node("Sigmoid", new String[]{"resp_" + s}, "score_" + s));
            g.message(5, longs("shape_" + s, 1, n, 1));
            for (String head : new String[]{"cls_", "obj_"}) {
                g.message(1, node("Reshape", new String[]{"score_" + s, "shape_" + s}, head + s));
                g.message(12, value(head + s));
            }
            float[] kps = new float[10];
            for (int k = 0; k < 10; k++) kps[k] = TEMPLATE[k] * 3 / 112 - 1;
            head(g, s, n, "bbox_", new float[]{0.5f, 0.5f, LN3, LN3});
            head(g, s, n, "kps_", kps);
        }
        return model(g);
    }

    /** A head that is the pixels times zero plus a bias per cell, laid out as 1 × cells × values. */
    private static void head(Proto g, int s, int n, String name, float[] bias) {
        int k = bias.length;
        g.message(5, tensor(name + "w" + s, new float[k * 3], k, 3, 1, 1));
        g.message(5, tensor(name + "b" + s, bias, k));
        g.message(1, node("Conv", new String[]{"pool_" + s, name + "w" + s, name + "b" + s}, name + "map" + s));
        g.message(5, longs(name + "shape" + s, 1, k, n));
        g.message(1, node("Reshape", new String[]{name + "map" + s, name + "shape" + s}, name + "flat" + s));
        g.message(1, node("Transpose", new String[]{name + "flat" + s}, name + s, ints("perm", 0, 2, 1)));
        g.message(12, value(name + s));
    }

    private static byte[] recogniser() {
        Proto g = new Proto().string(2, "recogniser").message(11, value("data", 1, 3, 112, 112));
        g.message(1, node("GlobalAveragePool", new String[]{"data"}, "mean"));
        g.message(5, longs("shape", 1, 3));
        g.message(1, node("Reshape", new String[]{"mean", "shape"}, "rgb"));
        g.message(5, tensor("centre", fill(3, -128f), 3));
        g.message(1, node("Add", new String[]{"rgb", "centre"}, "fc1"));
        g.message(12, value("fc1"));
        return model(g);
    }

    private static byte[] model(Proto graph) {
        return new Proto().varint(1, 7).message(8, new Proto().varint(2, 13)).message(7, graph).bytes();
    }

    private static Proto node(String op, String[] inputs, String output, Proto... attributes) {
        Proto n = new Proto();
        for (String in : inputs) n.string(1, in);
        n.string(2, output).string(4, op);
        for (Proto a : attributes) n.message(5, a);
        return n;
    }

    private static Proto ints(String name, long... values) {
        Proto a = new Proto().string(1, name).varint(20, 7);
        for (long v : values) a.varint(8, v);
        return a;
    }

    private static Proto tensor(String name, float[] values, long... dims) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) b.putFloat(v);
        return shaped(name, 1, b.array(), dims);
    }

    private static Proto longs(String name, long... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (long v : values) b.putLong(v);
        return shaped(name, 7, b.array(), values.length);
    }

    private static Proto shaped(String name, int type, byte[] raw, long... dims) {
        Proto t = new Proto();
        for (long d : dims) t.varint(1, d);
        return t.varint(2, type).string(8, name).field(9, raw);
    }

    private static float[] fill(int n, float v) {
        float[] a = new float[n];
        java.util.Arrays.fill(a, v);
        return a;
    }

    /** A float tensor's name and type, with its shape when dims are given. */
    private static Proto value(String name, long... dims) {
        Proto shape = new Proto();
        for (long d : dims) shape.message(1, new Proto().varint(1, d));
        Proto tensor = new Proto().varint(1, 1);
        if (dims.length > 0) tensor.message(2, shape);
        return new Proto().string(1, name).message(2, new Proto().message(1, tensor));
    }

    /** Protocol-buffer encoding: varints and length-delimited fields. */
    private static final class Proto {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Proto varint(int field, long v) {
            raw(field << 3);
            raw(v);
            return this;
        }

        Proto field(int field, byte[] b) {
            raw(field << 3 | 2);
            raw(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        Proto string(int field, String s) {
            return field(field, s.getBytes(StandardCharsets.UTF_8));
        }

        Proto message(int field, Proto m) {
            return field(field, m.bytes());
        }

        byte[] bytes() {
            return out.toByteArray();
        }

        private void raw(long v) {
            while ((v & ~0x7FL) != 0) {
                out.write((int) (v & 0x7F) | 0x80);
                v >>>= 7;
            }
            out.write((int) v);
        }
    }
}
