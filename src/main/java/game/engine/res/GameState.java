package game.engine.res;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a resource pack: byte count, then per entry an int length and that many bytes. A missing
 * resource or entry throws at run time.
 */
public class GameState {

    private byte[][] entries;

    public void openResource(String name) {
        InputStream stream = getClass().getResourceAsStream(name);
        if (stream == null) {
            throw new RuntimeException("no resource " + name);
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            // The count is a signed byte, so a pack with more than 127 entries reads negative and
            // the array allocation throws.
            entries = new byte[in.readByte()][];
            for (int i = 0; i < entries.length; i++) {
                // A negative length throws in the same way. A short read throws EOFException,
                // which is wrapped below.
                entries[i] = new byte[in.readInt()];
                in.readFully(entries[i]);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    public void closeResource() {
        // After this, readEntry and loadImage throw NullPointerException, so sheets and images are
        // built before closing.
        entries = null;
    }

    DataInputStream readEntry(int entry) {
        // Each call makes a fresh stream over the same bytes, so an entry can be read more than
        // once.
        return new DataInputStream(new ByteArrayInputStream(entries[entry]));
    }

    public Image loadImage(int entry) {
        return Image.createImage(entries[entry], 0, entries[entry].length);
    }

    /** A grid entry: short rows, short cols, then the cells row by row. */
    public byte[][] readByteTable(int entry) {
        DataInputStream in = readEntry(entry);
        try {
            // Java evaluates array dimensions left to right, so rows are read before cols.
            byte[][] table = new byte[in.readShort()][in.readShort()];
            for (int row = 0; row < table.length; row++) {
                in.readFully(table[row]);
            }
            return table;
        } catch (IOException e) {
            throw new RuntimeException("entry " + entry + ": " + e);
        }
    }
}
