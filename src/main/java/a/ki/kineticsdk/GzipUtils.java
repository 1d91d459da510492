package a.ki.kineticsdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class GzipUtils {

    public static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(str.length());
        DeflaterOutputStream gzip = new DeflaterOutputStream(bos);
        gzip.write(str.getBytes("UTF-8"));
        gzip.finish();
        gzip.close();

        return bos.toByteArray();
    }

    public static String decompress(byte[] compressed) throws IOException {
        final int BUFFER_SIZE = 32;
        ByteArrayInputStream is = new ByteArrayInputStream(compressed);
        Inflater inflater = new Inflater();
        InflaterInputStream gis = new InflaterInputStream(is, inflater, BUFFER_SIZE);
        ByteArrayOutputStream string = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int bytesRead;
        try {
            while ((bytesRead = gis.read(data)) != -1) {
                string.write(data, 0, bytesRead);
            }
        } finally {
            gis.close();
            inflater.end();
        }

        return string.toString("UTF-8");
    }
}
