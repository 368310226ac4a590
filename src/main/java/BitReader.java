import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads one resource entry set up by GameScreen.openResourceStream. Values are byte-aligned and
 * big-endian, except readShortLE; bytes come back unsigned.
 */
public final class BitReader {
	public DataInputStream stream;
	public int length;
	public boolean active;

	public final int size() {
		return this.length;
	}

	public final int readByte() throws IOException {
		return this.stream.readUnsignedByte();
	}

	public final int readUnsignedByte() throws IOException {
		return this.stream.readUnsignedByte();
	}

	public final boolean readFlag() throws IOException {
		return this.stream.readUnsignedByte() != 0;
	}

	public final short readShort() throws IOException {
		return this.stream.readShort();
	}

	public final short readShortLE() throws IOException {
		int low = this.stream.readUnsignedByte();
		return (short) (low | (this.stream.readUnsignedByte() << 8));
	}

	public final int readInt() throws IOException {
		return this.stream.readInt();
	}
}
