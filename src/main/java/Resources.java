import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's files: from the s.pk2 pack when the jar holds one, else as jar resources. The
 * pack is a run of entries, each a name written as by DataOutputStream.writeUTF, the length of the
 * data as an int and the data.
 */
final class Resources {
    public static boolean exists(String name) {
        return readBytes(name) != null;
    }

    /**
     * The pack's entry of that name, else the jar resource; null when neither holds it.
     */
    public static byte[] readBytes(String name) {
        // The pack is read and scanned from its start on every call, and its entries hide jar
        // resources of the same name.
        byte[] pack = readResource("/s.pk2");
        if (pack != null) {
            DataInputStream entries = new DataInputStream(new ByteArrayInputStream(pack));
            try {
                // Ends only on a match or an IOException, which the end of the pack or a cut-short
                // entry throws. The jar is tried after that.
                while(true) {
                    String entry = entries.readUTF();
                    byte[] data = new byte[entries.readInt()];
                    entries.readFully(data);
                    if (entry.equals(name)) {
                        return data;
                    }
                }
            } catch (IOException e) {
                // the end of the pack
            }
        }

        return readResource("/" + name);
    }

    private static byte[] readResource(String path) {
        try {
            InputStream is = Resources.class.getResourceAsStream(path);
            if (is == null) {
                return null;
            }

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // read returns -1 at the end, which stops the loop.
            for(int count = is.read(buffer); count > 0; count = is.read(buffer)) {
                data.write(buffer, 0, count);
            }

            is.close();
            return data.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
