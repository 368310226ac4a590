/**
 * Holds one animation frame read from a byte stream: a list of sprite rectangles and a list of
 * draw operations, each an int array whose slot 0 is its type. read fills both lists, draw replays
 * the operations through the shared renderer at an offset, and getRect looks rectangles up by
 * id. Type 1 paints a registered image, type 7 narrows the clip, type 4 draws a line and type 2
 * fills a rectangle. A viewport buffer sized by the owning AnimationSet is made on first request
 * and can be dropped so it is rebuilt.
 */
public final class Frame {
	private Rect[] sprites;
	private int[][] drawOps;
	private ImageBuffer viewport;
	private AnimationSet context;
	/**
	 * Shared empty arrays let empty frames allocate nothing; the getters hand them out as they
	 * are.
	 */
	private static final Rect[] EMPTY_SPRITES = new Rect[0];
	private static final int[][] EMPTY_OPS = new int[0][];
	/**
	 * Out-parameter for Animator.registerImage, shared by every Frame; read copies both slots out
	 * right after each call.
	 */
	private static int[] scratch = new int[2];

	/**
	 * With skipArrays false both arrays stay null, so read must run before draw, getRect or the
	 * getters are used.
	 */
	public Frame(boolean skipArrays, AnimationSet owner) {
		if (skipArrays) {
			Frame self = this;
			self.sprites = EMPTY_SPRITES;
			self.drawOps = EMPTY_OPS;
		}
		this.context = owner;
	}

	public final void read(BitReader reader, boolean useShort, boolean extra) throws java.io.IOException {
		// The two leading values are read only to move past them. In the compact layout (useShort)
		// positions use readShort and sizes one unsigned byte; otherwise every field is a
		// readShortLE.
		if (useShort) {
			reader.readUnsignedByte();
			reader.readUnsignedByte();
		} else {
			reader.readShortLE();
			reader.readShortLE();
		}
		int spriteCount;
		// The count is one unsigned byte, so a frame holds at most 255 rectangles.
		if ((spriteCount = reader.readUnsignedByte()) == 0) {
			this.sprites = EMPTY_SPRITES;
		} else {
			this.sprites = new Rect[spriteCount];
		}
		for (int i = 0; i < spriteCount; i++) {
			int frameIndex = reader.readUnsignedByte();
			short x, y;
			int w, h;
			if (useShort) {
				x = reader.readShort();
				y = reader.readShort();
				w = reader.readUnsignedByte();
				h = reader.readUnsignedByte();
			} else {
				x = reader.readShortLE();
				y = reader.readShortLE();
				w = reader.readShortLE();
				h = reader.readShortLE();
			}
			this.sprites[i] = new Rect(x, y, w, h, frameIndex);
		}
		short opCount;
		if ((opCount = reader.readShortLE()) == 0) {
			Frame self = this;
			self.drawOps = EMPTY_OPS;
		} else {
			this.drawOps = new int[opCount][];
		}
		for (int i = 0; i < opCount; i++) {
			int[] op = null;
			int opType;
			if ((opType = reader.readUnsignedByte()) == 1) {
				op = new int[5];
				if (useShort) {
					op[1] = reader.readShort();
					op[2] = reader.readShort();
				} else {
					op[1] = reader.readShortLE();
					op[2] = reader.readShortLE();
				}
				// One byte packs two sizes: the high nibble plus one and the low nibble, e.g. 0x23
				// gives dimW 3 and dimH 3, while 0x50 gives dimW 6 and dimH 0.
				int dims = reader.readUnsignedByte();
				int dimW = (dims >> 4) + 1;
				int dimH = dims & 15;
				int packed = reader.readInt();
				int key = reader.readUnsignedByte();
				// registerImage answers through scratch; draw later uses op[3] as the id for
				// Animator.getImage and op[4] as flag bits.
				Animator.registerImage(packed, key, dimH, dimW, false, scratch);
				op[3] = scratch[0];
				op[4] = scratch[1];
			} else if (opType == 7) {
				op = new int[5];
				if (useShort) {
					op[1] = reader.readShort();
					op[2] = reader.readShort();
					op[3] = reader.readUnsignedByte();
					op[4] = reader.readUnsignedByte();
				} else {
					op[1] = reader.readShortLE();
					op[2] = reader.readShortLE();
					op[3] = reader.readShortLE();
					op[4] = reader.readShortLE();
				}
			} else {
				// Colour ops keep the colour in op[1] and four values in op[2..5]. In the compact
				// layout only lines (type 4) read four shorts; other types read a position as
				// shorts and a size as bytes.
				op = new int[6];
				int color = reader.readInt();
				if (useShort) {
					op[2] = reader.readShort();
					op[3] = reader.readShort();
					if (opType == 4) {
						op[4] = reader.readShort();
						op[5] = reader.readShort();
					} else {
						op[4] = reader.readUnsignedByte();
						op[5] = reader.readUnsignedByte();
					}
				} else {
					for (int j = 0; j < 4; j++) {
						op[j + 2] = reader.readShortLE();
					}
				}
				op[1] = color;
			}
			op[0] = opType;
			this.drawOps[i] = op;
		}
	}

	public final void draw(int offsetX, int offsetY) {
		boolean clipped = false;
		int savedClipX = 0, savedClipY = 0, savedClipW = 0, savedClipH = 0;
		TransformRenderer renderer = GameScreen.getRenderer();
		int savedOffX = renderer.getTranslationX();
		int savedOffY = renderer.getTranslationY();
		// The translation applies to image, line and fill ops; the caller's value is saved and
		// restored at the end.
		renderer.setTranslation(offsetX, offsetY);
		int len = this.drawOps.length;
		for (int i = 0; i < len; i++) {
			int[] op = this.drawOps[i];
			int opType = op[0];
			if (opType == 1) {
				int tx = op[1];
				int ty = op[2];
				int imgId = op[3];
				ImageBuffer img = Animator.getImage(imgId);
				int flags = op[4];
				int tf = 0;
				// tf ends up equal to flags & 3; higher bits are ignored.
				if ((flags & 1) != 0) {
					tf = 1;
				}
				if ((flags & 2) != 0) {
					tf |= 2;
				}
				renderer.drawSprite(img, tx, ty, tf, 20);
			} else if (opType == 7) {
				// The first clip op saves the caller's clip; later ones restore it first, so each
				// clip op intersects the original clip, not the previous op's region. Its
				// coordinates get the offset added by hand.
				if (!clipped) {
					clipped = true;
					savedClipX = renderer.getClipX();
					savedClipY = renderer.getClipY();
					savedClipW = renderer.getClipWidth();
					savedClipH = renderer.getClipHeight();
				} else {
					renderer.setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
				}
				renderer.clipToRect(op[1] + offsetX, op[2] + offsetY, op[3], op[4]);
			} else {
				renderer.setColor(op[1]);
				if (opType == 4) {
					renderer.drawLine(op[2], op[3], op[4], op[5]);
				} else if (opType == 2) {
					renderer.fillRect(op[2], op[3], op[4], op[5]);
				}
			}
		}
		if (clipped) {
			renderer.setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
		}
		renderer.setTranslation(savedOffX, savedOffY);
	}

	/**
	 * Returns the internal array itself, so changes by the caller affect this frame.
	 */
	public final Rect[] getRects() {
		return this.sprites;
	}

	public final Rect getRect(int rid) {
		// Searches from the end, so with duplicate ids the last rectangle wins; null when none
		// match.
		int i = this.sprites.length;
		while (--i >= 0) {
			if (this.sprites[i].id == rid) {
				return this.sprites[i];
			}
		}
		return null;
	}

	public final int[][] getShapes() {
		return this.drawOps;
	}

	public final ImageBuffer getCachedImage() {
		// Sized from the owner's frame dimensions at the time of the first call; release
		// drops it so the next call uses the current size.
		if (this.viewport == null) {
			Frame self = this;
			int w = self.context.getFrameWidth();
			int h = self.context.getFrameHeight();
			this.viewport = new ImageBuffer(w, h);
		}
		return this.viewport;
	}

	public final void release() {
		if (this.viewport != null) {
			this.viewport = null;
		}
	}
}
