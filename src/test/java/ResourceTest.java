import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The resource container (MainCanvas) and drawing decoding (PathRenderer, PathDecoder), in the running game. */
public class ResourceTest {

	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
		GameDriver.waitState(7); // the game waits on the sound question: no loads of its own meanwhile
	}

	@Test
	public void entriesAreFileAndIndexStringsAndPlaceholders() throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/r2"));
		byte[] file = new byte[in.readInt()]; // u32 total, u32 count, count x u32 offset, entries
		// Reading from byte 4 keeps the already read total in the array, so the offsets, counted
		// from the start of the file, index it directly.
		in.readFully(file, 4, file.length - 4);
		ByteBuffer b = ByteBuffer.wrap(file);
		int count = b.getInt(4);
		int[] offsets = new int[count + 1];
		for (int i = 0; i < count; i++) {
			offsets[i] = b.getInt(8 + 4 * i);
		}
		// The file length acts as end offset of the last entry, so every entry i spans offsets[i]
		// to offsets[i + 1].
		offsets[count] = file.length;
		for (int i = 0; i < count; i++) {
			// File number in the upper 16 bits, entry in the lower: 2 << 16 | 3 is 131075, entry 3
			// of r2.
			final int id = 2 << 16 | i;
			assertArrayEquals("r2 entry " + i, Arrays.copyOfRange(file, offsets[i], offsets[i + 1]), GameDriver.onDisplay(() -> MainCanvas.readResource(id)));
		}
		assertNull(MainCanvas.readResource(-1));
		assertNull(MainCanvas.readString(-1));
		assertEquals("", MainCanvas.readString(-2));
		assertEquals("Get full game", GameDriver.onDisplay(() -> MainCanvas.readString(40))); // l0_0 entry 40
		assertEquals("Square", GameDriver.onDisplay(() -> MainCanvas.readString(1 << 16 | 109))); // l0_1 entry 109
		assertEquals("Plays left: 3", MainCanvas.formatString(GameDriver.onDisplay(() -> MainCanvas.readString(554)), new String[] { "3" }));
		// Each %nU takes argument n, so the order of the placeholders need not follow the array.
		assertEquals("2 of 9", MainCanvas.formatString("%0U of %1U", new String[] { "2", "9" }));
	}

	/** A drawing rendered in stroke mode: x1 y1 x2 y2 of each line, from the centre. */
	static int[] strokes(final byte[] drawing) throws Exception {
		return GameDriver.onDisplay(() -> {
			Object[] out = LayoutUtil.newByteBuffer(4096);
			PathRenderer.render(LayoutUtil.newReader(drawing), out, true);
			// Byte 5 holds the segment count (paths and offset take two bytes each, mode one), and
			// the colour int follows it.
			LayoutUtil.setPosition(out, 5);
			int[] v = new int[4 * LayoutUtil.readShort(out)];
			LayoutUtil.readInt(out);
			for (int i = 0; i < v.length; i++) {
				// Subtracts the centre 69 set by setScale(138) in the test before; stroke points
				// depend on that earlier setting.
				v[i] = LayoutUtil.readShort(out) - 69;
			}
			return v;
		});
	}

	@Test
	public void drawingResourceDecodesToStrokesAndTracesThemInOrder() throws Exception {
		final Image image = Image.createImage(140, 140);
		int[] r = GameDriver.onDisplay(() -> {
			Object[] out = LayoutUtil.newByteBuffer(4096);
			PathRenderer.configure(false, 0);
			PathRenderer.setScale(138); // 1 unit = 1 pixel, centre at 69
			PathRenderer.render(LayoutUtil.newReader(MainCanvas.readResource(5 << 16)), out, true); // r5/0 square
			int[] v = new int[31];
			// v[0] and v[1] stay free for the point where drawRange stops, and v[23] onwards for
			// that point and the pixel reads.
			for (int i = 2; i < 23; i++) { // paths, offset, mode, segments, colour, segments x (x1 y1 x2 y2)
				v[i] = i == 4 ? LayoutUtil.readByte(out) : i == 6 ? LayoutUtil.readInt(out) : LayoutUtil.readShort(out);
			}
			GraphicsUtil.fillBackground(image.getGraphics(), 140, 140);
			PathDecoder.loadPath(out, 0, 0);
			PathDecoder.drawRange(0, 4096, v); // half the length: two sides of four
			System.arraycopy(v, 0, v, 23, 2); // where the trace stopped
			image.getRGB(v, 25, 1, 69, 24, 1, 1); // pixels on the top, right, bottom and left side
			image.getRGB(v, 26, 1, 114, 69, 1, 1);
			image.getRGB(v, 27, 1, 69, 114, 1, 1);
			image.getRGB(v, 28, 1, 24, 69, 1, 1);
			PathDecoder.drawRange(0, 8192, v); // all of it
			image.getRGB(v, 29, 1, 69, 114, 1, 1);
			image.getRGB(v, 30, 1, 24, 69, 1, 1);
			return v;
		});
		// Unpainted pixels read as opaque black; ink is the drawing's colour 0x202020 with full
		// alpha.
		int ink = 0xFF202020, none = 0xFF000000;
		assertArrayEquals(new int[] { 24, 24, 1, 4, 2, 4, 0x202020, 24, 24, 114, 24, 114, 24, 114, 114, 114, 114, 24, 114, 24, 114, 24, 24,
				114, 114, ink, ink, none, none, ink, ink }, r);
		int[] circle = strokes(GameDriver.onDisplay(() -> MainCanvas.readResource(5 << 16 | 2))); // r5/2: four cubic curves of radius 50
		// Each curve must be flattened into more than four lines, more than 16 in all.
		assertTrue(circle.length > 4 * 16);
		for (int i = 0; i < circle.length; i += 2) {
			int d = (int) Math.round(Math.hypot(circle[i], circle[i + 1]));
			// A 48 to 51 range allows for flattening error and rounding at radius 50.
			assertTrue("point " + i / 2 + " at " + d, d >= 48 && d <= 51);
			// Each line ends where the next one starts, so every point at i % 4 == 2 repeats the
			// one after it.
			assertTrue(i % 4 == 0 || i + 2 == circle.length || circle[i] == circle[i + 2] && circle[i + 1] == circle[i + 3]); // joined
		}
		assertArrayEquals(new int[] { 50, 0 }, new int[] { circle[circle.length - 2], circle[circle.length - 1] }); // closed
		byte[] path = { 0, 1, 2, 0, 0, 0, 0, 0, 6, 109, 0, 0, 104, 30, 118, 30, // m 0 0, h 30, v 30
				109, -40, 0, 99, -40, -20, -10, -20, 0, 0, 115, 40, 20, 40, 0 }; // a curve up to 0 0, its smooth mirror image down to 40 0
		int[] lines = strokes(path);
		assertArrayEquals(new int[] { 0, 0, 30, 0, 30, 0, 30, 30 }, Arrays.copyOf(lines, 8));
		int mirror = 12;
		// The search starts after the two straight lines and the first line of the first curve.
		while (lines[mirror] != 0 || lines[mirror + 1] != 0) { // the second curve starts at 0 0
			mirror += 4;
		}
		for (int i = 8; i < lines.length; i += 2) {
			assertTrue("point " + i / 2 + " y " + lines[i + 1], i < mirror ? lines[i + 1] <= 0 : lines[i + 1] >= 0);
		}
		assertArrayEquals(new int[] { 40, 0 }, Arrays.copyOfRange(lines, lines.length - 2, lines.length));
	}
}
