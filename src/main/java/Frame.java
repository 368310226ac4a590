/**
 * Holds one animation frame read from a byte stream: a list of sprite rectangles and a list of
 * draw operations, each an int array whose slot 0 is its type. read fills both lists, draw replays
 * the operations through the shared renderer at an offset, and getRect looks rectangles up by
 * id. Type 1 paints a registered image, type 7 narrows the clip, type 4 draws a line and type 2
 * fills a rectangle. A cached image sized by the owning AnimationSet is made on first request
 * and can be dropped so it is rebuilt.
 */
public final class Frame {
	private Rect[] rects;
	private int[][] drawOps;
	private ImageBuffer cachedImage;
	private AnimationSet context;
	/**
	 * Shared empty arrays let empty frames allocate nothing; the getters hand them out as they
	 * are.
	 */
	private static final Rect[] EMPTY_RECTS = new Rect[0];
	private static final int[][] EMPTY_OPS = new int[0][];
	/**
	 * Out-parameter for Animator.registerImage, shared by every Frame; read copies both slots out
	 * right after each call.
	 */
	private static int[] scratch = new int[2];

	/**
	 * With empty false both arrays stay null, so read must run before draw, getRect or the
	 * getters are used.
	 */
	public Frame(boolean empty, AnimationSet owner) {
		if (empty) {
			this.rects = EMPTY_RECTS;
			this.drawOps = EMPTY_OPS;
		}
		this.context = owner;
	}

	public final void read(BitReader reader, boolean compact, boolean extra) throws java.io.IOException {
		// The two leading values are read only to move past them. In the compact layout,
		// positions use readShort and sizes one unsigned byte; otherwise every field is a
		// readShortLE.
		if (compact) {
			reader.readUnsignedByte();
			reader.readUnsignedByte();
		} else {
			reader.readShortLE();
			reader.readShortLE();
		}
		int rectCount;
		// The count is one unsigned byte, so a frame holds at most 255 rectangles.
		if ((rectCount = reader.readUnsignedByte()) == 0) {
			this.rects = EMPTY_RECTS;
		} else {
			this.rects = new Rect[rectCount];
		}
		for (int i = 0; i < rectCount; i++) {
			int id = reader.readUnsignedByte();
			short x, y;
			int w, h;
			if (compact) {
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
			this.rects[i] = new Rect(x, y, w, h, id);
		}
		short opCount;
		if ((opCount = reader.readShortLE()) == 0) {
			this.drawOps = EMPTY_OPS;
		} else {
			this.drawOps = new int[opCount][];
		}
		for (int i = 0; i < opCount; i++) {
			int[] op = null;
			int opType;
			if ((opType = reader.readUnsignedByte()) == 1) {
				op = new int[5];
				if (compact) {
					op[1] = reader.readShort();
					op[2] = reader.readShort();
				} else {
					op[1] = reader.readShortLE();
					op[2] = reader.readShortLE();
				}
				// One byte packs the scale, the high nibble plus one, and the flip flags, the low
				// nibble: e.g. 0x23 gives scale 3 and flip 3, while 0x50 gives scale 6 and flip 0.
				int scaleAndFlip = reader.readUnsignedByte();
				int scale = (scaleAndFlip >> 4) + 1;
				int flip = scaleAndFlip & 15;
				int resId = reader.readInt();
				int format = reader.readUnsignedByte();
				// registerImage answers through scratch; draw later uses op[3] as the id for
				// Animator.getImage and op[4] as flag bits.
				Animator.registerImage(resId, format, flip, scale, false, scratch);
				op[3] = scratch[0];
				op[4] = scratch[1];
			} else if (opType == 7) {
				op = new int[5];
				if (compact) {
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
				if (compact) {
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
		return this.rects;
	}

	public final Rect getRect(int id) {
		// Searches from the end, so with duplicate ids the last rectangle wins; null when none
		// match.
		int i = this.rects.length;
		while (--i >= 0) {
			if (this.rects[i].id == id) {
				return this.rects[i];
			}
		}
		return null;
	}

	public final int[][] getDrawOps() {
		return this.drawOps;
	}

	public final ImageBuffer getCachedImage() {
		// Sized from the owner's frame dimensions at the time of the first call; release
		// drops it so the next call uses the current size.
		if (this.cachedImage == null) {
			int w = this.context.getFrameWidth();
			int h = this.context.getFrameHeight();
			this.cachedImage = new ImageBuffer(w, h);
		}
		return this.cachedImage;
	}

	public final void release() {
		if (this.cachedImage != null) {
			this.cachedImage = null;
		}
	}
}
