package v3d.editor;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

 /**
 * This class generates a TGA r,g,b image from the data of a java.awt.image.
 * The pixels might be scaled down.
 */ 

class TGAEncoder implements ImageObserver {
    int width, height;
    int scaledWidth, scaledHeight;
    int downScale;
    Image img;
    int[] imageData;
    byte[] buffer;
    boolean createImageDone;

    /**
     * Creates an encoder producing raw 24bit TGA data for the image.
     *
     * @param img the image to encode
     * @param dscale the scale divisor to reduce the size of the image (image dimensions must be divisible by this value)
     */

    TGAEncoder(Image img, int dscale) {
        width = img.getWidth(null);
	height = img.getHeight(null);

	// A size not known yet (-1) is replaced by dscale, giving a 1x1 scaled image.
	if (width <= 0) width = dscale;
	if (height <= 0) height = dscale;

	// Integer division drops leftover edge pixels; for example 641 wide with dscale 2 gives 320.
	scaledWidth = width / dscale;
	scaledHeight = height / dscale;
        downScale = dscale;

	imageData = new int[width*height];
	// An 18-byte header plus 3 bytes per scaled pixel, e.g. 320x240 gives 18 + 230400 bytes.
	buffer = new byte[18 + scaledWidth*scaledHeight*3];

	this.img = img;
    }



    /**
     * Converts the image to a data buffer.
     */

    public void imageToData() {
        PixelGrabber grabber = new PixelGrabber(img, 0, 0, width, height,
	                                        imageData, 0, width);

        try {
            grabber.grabPixels();
        } catch(InterruptedException e) {
	    // If interrupted the image becomes all black rather than half grabbed.
	    for (int h = 0; h < height; h++) {
	        for (int w = 0; w < width; w++) {
		    imageData[h*width + w] = 0;
		}
	    }
	}
    }

    public byte[] getTGA() {
	int index = 0;

	// Retrieve the pixels.
        imageToData();

	// Generate the TGA header.
        buffer[index++] = (byte)0;

	buffer[index++] = (byte)0;

	// Image type 2 is uncompressed true-colour.
	buffer[index++] = (byte)2;

	// Specification of the color map.
        buffer[index++] = (byte)0;
        buffer[index++] = (byte)0;
        buffer[index++] = (byte)0;
        buffer[index++] = (byte)0;
        buffer[index++] = (byte)0;
    
	// X and Y offsets.
        buffer[index++] = (byte)0;
        buffer[index++] = (byte)0;
        buffer[index++] = (byte)0;
        buffer[index++] = (byte)0;

	// Width and height, bits per pixel and descriptor.
        buffer[index++] = (byte)(scaledWidth&0xff);
        buffer[index++] = (byte)((scaledWidth>>8)&0xff);
        buffer[index++] = (byte)(scaledHeight&0xff);
        buffer[index++] = (byte)((scaledHeight>>8)&0xff);
        buffer[index++] = (byte)24;
        // Descriptor 0 puts the origin at bottom left, which is why rows are written from the last
        // one upward.
        buffer[index++] = (byte)0;
 
        // For a block average, e.g. dscale 2 adds four pixels and divides by 4.
        int scale = downScale*downScale;
	for (int h = scaledHeight - 1; h >= 0; h--) {
	    for (int w = 0; w < scaledWidth; w++) {
	        int pixel, r = 0, g = 0, b = 0;

		// Calculate the average color for the downscaling.
		for (int ih = 0; ih < downScale; ih++) {
		    int offset = ((h*downScale) + ih)*width;

		    for (int iw = 0; iw < downScale; iw++) {
		        pixel = imageData[offset + ((w*downScale) + iw)];

			r += (pixel>>16)&0xff;
			g += (pixel>>8)&0xff;
			b += (pixel)&0xff;
		    }
		}

		   
	        // TGA stores pixels blue, green, red.
	        buffer[index++] = (byte)(b/scale);
	        buffer[index++] = (byte)(g/scale);
	        buffer[index++] = (byte)(r/scale);
	    }
	}

	return buffer;
    }

    public boolean imageUpdate(Image img, int flags, int x, int y,
			       int width, int height) {
	// Records that loading finished; getTGA never checks this flag.
	if ((flags & ImageObserver.ALLBITS) != 0) {
            createImageDone = true;
	}

	return true;
    }
}
