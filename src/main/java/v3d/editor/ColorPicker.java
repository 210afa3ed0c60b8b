/*
 * Shows three horizontal gradient bands for red, green and blue, each with a black marker at the
 * current component's value, plus a square swatch of the current color on the right. Mouse
 * presses, drags and releases inside the bands set one component from the x position. The
 * offscreen gradient image is then redrawn, the owning UIControls is notified and the panel is
 * repainted. The color is kept as a packed 0xRRGGBB int, and the image is created lazily on the
 * first redraw.
 */
package v3d.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;

class ColorPicker extends Panel
{
	/**
	 * Offscreen copy of the three bands, rebuilt by makeGradient after every color change so paint
	 * only has to copy it.
	 */
	Image imageGradient;

	int width;
	int height;

	int currentColor;

	Graphics gGradient;

	UIControls target;

	/**
	 * The color starts as black, and no image exists until the first setCurrentColor or paint.
	 */
	ColorPicker(UIControls target, int width, int height)
	{
		this.target = target;
		setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));

		this.width = width;
		this.height = height;

		currentColor = 0x000000;

		imageGradient = null;
		gGradient = null;
	}

	public int getCurrentColor()
	{
		return currentColor;
	}

	public void setCurrentColor(int color)
	{
		currentColor = color;

		makeGradient();
		repaint();
	}

	public Dimension preferredSize()
	{
		// One border pixel on each side, the gradient width, and a square swatch as wide as the
		// panel's inner height.
		return new Dimension(width + height + 2, height + 2);
	}

	public Dimension minimumSize()
	{
		return new Dimension(width + height + 2, height + 2);
	}

	public boolean handleEvent(Event evt)
	{
		switch(evt.id)
		{
			case Event.WINDOW_DESTROY :
				System.exit(0);
				return true;

			case Event.MOUSE_DRAG :
			case Event.MOUSE_DOWN :
			case Event.MOUSE_UP :
				// Only rows inside the border take part; y equal to height+1 becomes height after
				// the offset and is clamped to the last row.
				if( (evt.y >= 1) && (evt.y <= (height + 1)) )
				{
					int x = evt.x - 1;
					if(x < 0) x = 0;
					else if(x >= width) x = width - 1;

					int y = evt.y - 1;
					if(y < 0) y = 0;
					else if(y >= height) y = height - 1;

					// The gradient is redrawn before the target is notified, so the markers
					// already match the color the target reads back.
					currentColor = calculateColor(currentColor, x, y);
					makeGradient();

					target.notifyColorChange(this);

					repaint();
				}
				return true;
			default :
				return false;
		}
	}

	private int calculateColor(int currentColor, int x, int y)
	{
		int shade = calculateShade(x);
		// Splits the height into thirds; with height 60, y=25 gives 75/60=1, the green band.
		int colorComponent = 3 * y / height;

		switch(colorComponent)
		{
			case 0 :
				return (currentColor & 0x00ffff) | (shade << 16);
			case 1 :
				return (currentColor & 0xff00ff) | (shade << 8);
			case 2 :
				return (currentColor & 0xffff00) | shade;
		}
		return 0;
	}

	private int calculateShade(int x)
	{
		// Maps 0..width-1 onto 0..255; with width 101, x=50 gives 12750/100=127.
		return (255 * x / (width - 1));
	}

	private void makeGradient()
	{
		if(imageGradient == null)
		{
			imageGradient = createImage(width, height);
			gGradient = imageGradient.getGraphics();
		}

		// Each band is height/3 rows tall, and the bands are stacked red, green, blue from the
		// top.
		int h = height / 3;
		int shade;

		for(int x = 0; x < width; x++)
		{
			shade = calculateShade(x);

			gGradient.setColor(new Color((currentColor & 0x00ffff) | (shade << 16)));
			gGradient.drawLine(x, 0, x, h - 1);
			gGradient.setColor(new Color((currentColor & 0xff00ff) | (shade << 8)));
			gGradient.drawLine(x, h, x, 2 * h - 1);
			gGradient.setColor(new Color((currentColor & 0xffff00) | shade));
			gGradient.drawLine(x, 2 * h, x, 3 * h - 1);
		}

		int currentColorPosition;

		// Inverts calculateShade so the marker sits where that value would be picked; a component
		// of 255 lands on x=width-1.
		currentColorPosition = (width - 1) * ((currentColor & 0xff0000) >> 16);
		currentColorPosition /= 255;
		gGradient.setColor(new Color(0x000000));
		gGradient.drawLine(currentColorPosition, 0, currentColorPosition, h - 1);

		currentColorPosition = (width - 1) * ((currentColor & 0x00ff00) >> 8);
		currentColorPosition /= 255;
		gGradient.setColor(new Color(0x000000));
		gGradient.drawLine(currentColorPosition, h, currentColorPosition, 2 * h - 1);

		currentColorPosition = (width - 1) * (currentColor & 0x0000ff);
		currentColorPosition /= 255;
		gGradient.setColor(new Color(0x000000));
		gGradient.drawLine(currentColorPosition, 2 * h, currentColorPosition, 3 * h - 1);

	}

	public void paint(Graphics g)
	{
		Rectangle r = bounds();

		g.setColor(Color.lightGray);
		g.draw3DRect(0, 0, r.width - 1, r.height - 1, false);

		// The image is built here if no color has been set yet.
		if(imageGradient == null) makeGradient();
		g.drawImage(imageGradient, 1, 1, null);

		g.setColor(new Color(currentColor));
		g.fillRect(width + 1, 1, height, height);
	}
}
