// Stand-in for the unidentified SVG library behind com.c.a (an svg-android style parser): e is the
// parser, reading an SVG asset (optionally swapping one colour for another) with AndroidSVG.
// Names are the ones the callers use.
package com.c.a;

import android.content.res.AssetManager;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class e {

    public static b_2 a(AssetManager assets, String path) throws IOException {
        return parse(read(assets, path));
    }

    public static b_2 a(AssetManager assets, String path, int searchColor, int replaceColor) throws IOException {
        String hex = String.format("#%06x", searchColor & 0xFFFFFF);
        return parse(Pattern.compile(Pattern.quote(hex), Pattern.CASE_INSENSITIVE).matcher(read(assets, path))
                .replaceAll(String.format("#%06x", replaceColor & 0xFFFFFF)));
    }

    private static String read(AssetManager assets, String path) throws IOException {
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static b_2 parse(String svg) throws IOException {
        try {
            return new b_2(SVG.getFromString(svg));
        } catch (SVGParseException ex) {
            throw new IOException(ex);
        }
    }
}
