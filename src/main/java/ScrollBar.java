/*
 * A static bar built from segment images that are each as wide as the first part. update rounds
 * the length down to whole segments and sets visibleCount to the filled share of position within
 * the range. setItems must come before a length or a non-empty range, since update divides by the
 * segment width.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
	// vars
	private static short minValue, maxValue, position;
	private static short length, itemSpacing, itemCount, visibleCount;
	private static Layer items[];
	
	// methods
	public static void setItems(Layer i[])
	{
		items = i;
		if (i != null)
			itemSpacing = items[0].width;
		update();
	}
	
	public static void setLength(short len)
	{
		length = len;
		update();
	}
	
	public static short getLength()
	{
		return length;
	}
	
	public static void setRange(short min, short max)
	{
		minValue = min;
		maxValue = max;
		setPosition(position);
	}
	
	public static void setPosition(short pos)
	{
		if (pos < minValue)
			pos = minValue;
		if (pos > maxValue)
			pos = maxValue;
		position = pos;
		update();
	}
	
	private static void update()
	{
		if (maxValue - minValue == 0)
			return;
		// E.g. length 100 and spacing 8 give 12 segments and a length of 96; position 5 in 0..10
		// fills 6 of them.
		itemCount = (short)(length / itemSpacing);
		length = (short)(itemCount * itemSpacing);
		visibleCount = (short)(((position - minValue) * itemCount) / (maxValue - minValue));
	}
	
	public static void paint(Graphics g, short x, short y)
	{
		if (items == null)
			return;
		int type;
		for (short i=0; i<itemCount; i++)
		{
			// pick the part image for this segment of the bar
			type = 4;
			if (i == 0)
				type = 0;
			else if (i < visibleCount - 1)
				type = 1;
			else if (i == visibleCount - 1)
				type = 2;
			else if (i < itemCount - 1)
				type = 3;
			items[type].paint(g, x, y, 0);
			x += itemSpacing;
		}
	}
	
}
