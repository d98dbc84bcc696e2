import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs every file of a folder into the game's pack. Writes the index
 * resource0.pak (short base, short count, then per entry its UTF name, long offset and int
 * size) and entry i as the file "i", each byte stored plus 8, as readPackResource reads them.
 * Usage: java src/build/Pack.java src/main/pack target/classes/pack
 */
public class Pack {
    public static void main(String[] args) throws Exception {
        File[] files = new File(args[0]).listFiles();
        Arrays.sort(files);
        File out = new File(args[1]);
        out.mkdirs();
        DataOutputStream index = new DataOutputStream(new FileOutputStream(new File(out, "resource0.pak")));
        index.writeShort(0);
        index.writeShort(files.length);
        long offset = 0;
        for (int i = 0; i < files.length; i++) {
            byte[] bytes = Files.readAllBytes(files[i].toPath());
            index.writeUTF(files[i].getName());
            index.writeLong(offset);
            index.writeInt(bytes.length);
            offset += bytes.length;
            for (int j = 0; j < bytes.length; j++) {
                bytes[j] += 8;
            }
            Files.write(new File(out, String.valueOf(i)).toPath(), bytes);
        }
        index.close();
    }
}
