import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static view that draws the current menu page: a list of items, a text page or a boxed text.
 * Layout is taken from GameMIDlet.screenWidth and screenHeight at paint time, so it follows the
 * orientation.
 *
 * The nine stats ints from the resource "m" (setStats):
 * [0] background colour 0xRRGGBB, [1] text colour, [2] highlight bar colour,
 * [3] highlight text colour, [4] title colour, [5] colour of a shown-but-not-selectable item,
 * [6] font size as an lcdui Font size (SIZE_SMALL 8, SIZE_MEDIUM 0, SIZE_LARGE 16),
 * [7] extra line spacing in pixels, [8] frame colour (border of boxed text and of the list area).
 *
 * style bit 0 centres the item labels and text lines horizontally.
 */
public final class MenuView
{
	// used while no stats were handed over
	private static final int DEFAULTS[] = {
		0x000000, 0xFFFFFF, 0x3060C0, 0xFFFFFF, 0xFFD040, 0x808080, Font.SIZE_MEDIUM, 2, 0xFFFFFF
	};
	private static final int MARGIN = 4;
	// the soft key font of GameScreen2; its strip is this height plus 6 pixels
	private static final Font KEY_FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Any stats array must hold at least nine values, as measure and paint read up to [8].
	 */
	private static int stats[] = DEFAULTS;
	private static int count;
	private static int used;
	private static String labels[];
	private static Image icons[];
	private static int states[];
	private static Image image;
	private static String title;
	private static String text;
	private static int style;
	private static int pageX, pageY, pageW, pageH;
	private static int alpha;
	private static int colours[];
	// first shown item of a list, or first shown line of a text
	private static int first;

	// computed by measure()
	private static Font font;
	private static Vector lines = new Vector();
	private static String wrappedText;
	/**
	 * -1 matches no width, so the first measure always wraps.
	 */
	private static int wrappedWidth = -1;
	private static int px, pw, lineH, rowH, top, itemsTop, bottom, visible;

	public static void setStats(int values[])
	{
		stats = values != null ? values : DEFAULTS;
		// the font may have changed, so the text is wrapped again
		wrappedWidth = -1;
	}

	public static void setPage(int itemCount, Image icon, String heading, int pageStyle, int x, int y, int w, int h, String body)
	{
		setPage(icon, heading, pageStyle, x, y, w, h, body);
		count = itemCount;
		// count is set after setPage, since its reset zeroes count; setItem past itemCount throws.
		labels = new String[itemCount];
		icons = new Image[itemCount];
		states = new int[itemCount];
	}

	public static void setPage(Image picture, String heading, int pageStyle, int x, int y, int w, int h, String body)
	{
		reset();
		image = picture;
		title = heading;
		style = pageStyle;
		pageX = x;
		pageY = y;
		pageW = w;
		pageH = h;
		text = body;
	}

	/** colours holds text, background and frame colours; -1 keeps the stats colour. */
	public static void setLayout(int x, int y, int w, int h, int opacity, int pageStyle, int boxColours[])
	{
		// A boxed page has no title, image or text; setText supplies the text later.
		setPage(null, null, pageStyle, x, y, w, h, null);
		alpha = opacity;
		colours = boxColours;
	}

	/** A nonzero state shows the item in stats[5] colour. */
	public static void setItem(int index, Image icon, String label, int state)
	{
		labels[index] = label;
		icons[index] = icon;
		states[index] = state;
		// Slots below used that were never set draw as rows without icon or label.
		if (index >= used)
			used = index + 1;
	}

	/** Lines break at the two characters backslash and n, and wrap at words to the page width. */
	public static void setText(String body)
	{
		text = body;
		first = 0;
	}

	/** Lists keep Storage.cursor in view; text pages scroll by delta lines. */
	public static void moveCursor(int delta)
	{
		// Lists ignore delta; they follow Storage.cursor in measure.
		if (count == 0)
			first += delta;
		measure();
	}

	public static boolean isAtEdge()
	{
		measure();
		return first + visible >= lines.size();
	}

	public static void reset()
	{
		count = 0;
		used = 0;
		labels = null;
		icons = null;
		states = null;
		image = null;
		title = null;
		text = null;
		colours = null;
		first = 0;
	}

	// Override index 0 text, 1 background, 2 frame applies to boxed pages only.
	private static int colour(int stat, int override)
	{
		int c[] = colours;
		// boxColours needs three entries.
		if (c != null && c[override] != -1)
			return c[override];
		return stats[stat];
	}

	/** Lays the page out against the current screen size, rewraps the text and clamps first. */
	private static void measure()
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, stats[6]);
		lineH = font.getHeight() + stats[7];
		int sw = GameMIDlet.screenWidth;
		int sh = GameMIDlet.screenHeight;
		px = pageX;
		// A negative width or height takes the whole screen.
		pw = pageW < 0 ? sw : pageW;
		int ph = pageH < 0 ? sh : pageH;
		// Stops above the soft key strip: with a 12-pixel key font on a 320-pixel screen, bottom
		// is at most 298.
		bottom = Math.min(pageY + ph, sh - KEY_FONT.getHeight() - 6) - MARGIN;
		int y = pageY + MARGIN;
		if (title != null && title.length() > 0)
			y += lineH + MARGIN;
		if (image != null)
			y += image.getHeight() + MARGIN;
		top = y;
		int width = pw - 2 * MARGIN;
		// Texts are compared as references, so a new String with equal contents still rewraps.
		if (text != wrappedText || width != wrappedWidth)
		{
			lines = wrap(text, font, width);
			wrappedText = text;
			wrappedWidth = width;
		}
		if (count > 0)
		{
			// a list shows its body text whole, above the items
			itemsTop = top + lines.size() * lineH + (lines.size() > 0 ? MARGIN : 0);
			rowH = font.getHeight();
			for (int i = 0; i < used; i++)
				if (icons[i] != null && icons[i].getHeight() > rowH)
					rowH = icons[i].getHeight();
			rowH += stats[7] + 4;
			visible = Math.max(1, (bottom - itemsTop) / rowH);
			int cursor = Storage.cursor;
			// Clamp first to the items, then scroll until the cursor is in view; the cursor wins.
			first = Math.min(first, Math.max(0, used - visible));
			if (cursor < first)
				first = cursor;
			if (cursor >= first + visible)
				first = cursor - visible + 1;
		} else
		{
			visible = Math.max(1, (bottom - top) / lineH);
			// Text shorter than a page makes this negative, which the check below sets to 0.
			first = Math.min(first, lines.size() - visible);
		}
		if (first < 0)
			first = 0;
	}

	private static Vector wrap(String s, Font f, int width)
	{
		Vector v = new Vector();
		if (s == null)
			return v;
		int start = 0;
		while (true)
		{
			int end = s.indexOf("\\n", start);
			String para = s.substring(start, end < 0 ? s.length() : end);
			int n = para.length();
			int a = 0;
			// each line takes at least one character, so a too narrow page still ends
			do
			{
				int b = n;
				// A line is shortened to its last space; a word wider than the page is cut one
				// character at a time.
				while (b > a + 1 && f.substringWidth(para, a, b - a) > width)
				{
					int space = para.lastIndexOf(' ', b - 1);
					b = space > a ? space : b - 1;
				}
				v.addElement(para.substring(a, b));
				a = b;
				// Spaces at a break go to neither line.
				while (a < n && para.charAt(a) == ' ')
					a++;
			} while (a < n);
			if (end < 0)
				return v;
			// Skips both characters of the break; an empty paragraph still adds one blank line.
			start = end + 2;
		}
	}

	public static void paint(Graphics g)
	{
		measure();
		int sw = GameMIDlet.screenWidth;
		int sh = GameMIDlet.screenHeight;
		g.setClip(0, 0, sw, sh);
		g.setColor(stats[0]);
		g.fillRect(0, 0, sw, sh);
		g.setFont(font);
		int ph = pageH < 0 ? sh : pageH;
		if (colours != null)
		{
			// alpha 255 fills the box; below that the screen background shows through
			if (alpha == 255)
			{
				g.setColor(colour(0, 1));
				g.fillRect(px, pageY, pw, ph);
			}
			g.setColor(colour(8, 2));
			// One less than the size, so the frame covers exactly pw by ph pixels.
			g.drawRect(px, pageY, pw - 1, ph - 1);
		}
		int cx = px + pw / 2;
		int y = pageY + MARGIN;
		if (title != null && title.length() > 0)
		{
			g.setColor(stats[4]);
			g.drawString(title, cx, y, Graphics.TOP | Graphics.HCENTER);
			y += lineH + MARGIN;
		}
		if (image != null)
			g.drawImage(image, cx, y, Graphics.TOP | Graphics.HCENTER);
		boolean centre = (style & 1) != 0;
		int tx = centre ? cx : px + MARGIN;
		int anchor = Graphics.TOP | (centre ? Graphics.HCENTER : Graphics.LEFT);
		Vector v = lines;
		g.setColor(colour(1, 0));
		// a text page draws the visible lines from first, a list all of its body lines
		int last = count > 0 ? v.size() : Math.min(v.size(), first + visible);
		y = top;
		for (int i = count > 0 ? 0 : first; i < last; i++, y += lineH)
			g.drawString((String) v.elementAt(i), tx, y, anchor);
		if (count == 0)
			return;
		int lx = px + MARGIN;
		int lw = pw - 2 * MARGIN;
		// Nothing is drawn when first is at or past used.
		int shown = Math.min(visible, used - first);
		if (shown <= 0)
			return;
		g.setColor(stats[8]);
		g.drawRect(lx - 1, itemsTop - 1, lw + 1, shown * rowH + 1);
		for (int i = first; i < first + shown; i++)
		{
			y = itemsTop + (i - first) * rowH;
			boolean lit = i == Storage.cursor;
			if (lit)
			{
				g.setColor(stats[2]);
				g.fillRect(lx, y, lw, rowH);
			}
			int x = lx + 2;
			if (icons[i] != null)
			{
				g.drawImage(icons[i], x, y + rowH / 2, Graphics.VCENTER | Graphics.LEFT);
				x += icons[i].getWidth() + 4;
			}
			// The state colour wins over the highlight text colour.
			g.setColor(states[i] != 0 ? stats[5] : lit ? stats[3] : stats[1]);
			if (labels[i] != null)
				g.drawString(labels[i], centre ? lx + lw / 2 : x, y + (rowH - font.getHeight()) / 2, anchor);
		}
	}
}
