/*
 * Copies an AWT image's pixels into a row-major int array, combines two such rasters pixel by
 * pixel with bitblt, and turns the result back into an ARGB image; bitblt and toImage rely on the
 * width, height and pixel the constructor fills.
 */
package com.melsanor.common;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;

public class Raster implements ImageObserver{
	public int width,height;
	public int pixel[];	
	boolean dimensionsReady;
	
	public Raster(Image img){
		width=img.getWidth(this);
		height=img.getHeight(this);
		try{
			// wait until the image reports both dimensions
			if(width<0 || height<0)
				for(;(width=img.getWidth(this))<0 | (height=img.getHeight(this))<0;Thread.sleep(100));
			pixel=new int[width*height];
			(new PixelGrabber(img,0,0,width,height,pixel,0,width)).grabPixels();
		}
		catch(InterruptedException e){
			// On interruption the raster is empty: size() is 0 and pixel is null.
			width=height=0;
			pixel=null;
		}
	}
	
	public boolean imageUpdate(Image img,int flags,int x,int y,int w,int h){
		if((flags&ImageObserver.WIDTH)!=0)width=w;
		if((flags&ImageObserver.HEIGHT)!=0)height=h;
		// Returns true, asking for more updates, until both dimensions are known.
		return !((dimensionsReady=(width>=0 && height>=0))==true);
	}
	public int size(){
		return width*height;
	}
	public void bitblt(Raster img,int rop,int c){
		int sz=this.size();
		switch(rop){
		// Yields c only where both pixels match and are not opaque white, e.g. equal 0xff000000
		// gives c, equal 0xffffffff gives 0.
		case ROP_AND:
			for(int i=0;i<sz;i++) if(pixel[i]!=img.getPixel(i)) pixel[i]=0;
			else if (pixel[i]==0xffffffff)pixel[i]=0;
			else pixel[i]=c;
			break;
		case ROP_INVERSE:
			for(int i=0;i<sz;i++) pixel[i]=~pixel[i];
			break;
		// Yields c where the pixels differ and img's pixel is nonzero; every other position
		// becomes 0.
		case ROP_NAND:
			for(int i=0;i<sz;i++) if(pixel[i]!=img.getPixel(i)) if (img.getPixel(i)==0)pixel[i]=0;
			else pixel[i]=c;
			else pixel[i]=0;
			break;
		}
	}
	
	public Image toImage(Component com){
		BufferedImage srcimg = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		WritableRaster rst = srcimg.getRaster();
		rst.setDataElements(0,0,width,height,pixel);	
		return srcimg;
	}	
	
	public static final int ROP_AND=1;
	public static final int ROP_INVERSE=2;
	public static final int ROP_NAND=3;

	public int getPixel(int i) {
		return pixel[i];
	}
}
