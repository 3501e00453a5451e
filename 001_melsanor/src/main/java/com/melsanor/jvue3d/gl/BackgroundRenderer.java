package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.common.AbstractVueModel;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * This class is used by the SceneRenderer to render the background color
 * and images.
 *
 *
 */
class BackgroundRenderer
{
    /**
     * Used for GLU calls such as gluOrtho2D
     */
    private GLU glu;

    /**
     * This is stored in the view options. Possible types are "PLAIN"
     * to render a plain background color, a string starting with a digit
     * to render a linear gradiant at the specified angle in degrees, or
     * any other string such as "RIGHT" to render a radial gradiant.
     */
    private String bkType;
      
    /**
     * This is a list of BkImage objects that were read in from the
     * view options. You call loadBkImages() to initialize this list.
     */
    private ArrayList bkImages;
    
    /**
     * Initialize some default values.
     */
    BackgroundRenderer()
    {
        // Starts with no images and a plain background until loadBkImages() reads the view
        // options.
        glu = new GLU();
        bkType = "PLAIN";
        bkImages = new ArrayList();
    }
    
    /**
     * This method reads in the background image stored in the current view.
     *
     * @param vueModel the current view model
     */
    void loadBkImages(VueModel vueModel)
    {
        try 
        {
            // Images from a previously loaded view are dropped first, so reloading never
            // accumulates duplicates.
            bkImages.clear();

            Profile profile = ((AbstractVueModel)vueModel).getProfile();
            // A missing option falls back to "PLAIN", which renders only the clear color.
            bkType = profile.getString("Options", "BkType", "PLAIN");
            String bkImageList = profile.getString("Options", "BkImages", "");
            // An empty list string yields no tokens, leaving bkImages empty so renderImages()
            // returns early.
            parseImageList(bkImageList, bkImages);
            
            Iterator bkImagesIter = bkImages.iterator();
            while(bkImagesIter.hasNext())
            {
                // Each image is loaded under its own try, so one bad path or unreadable file
                // leaves the others usable; that entry keeps a null texture and renderImage()
                // skips it.
                try 
                {
                    BkImage image = (BkImage)bkImagesIter.next();
                    InputStream stream = 
                        ((AbstractVueModel)vueModel).openResource(
                            image.getImagePath());
                    if (stream != null)
                    {
                        image.setTexture(ImageLoader.loadTexture(stream));
                    }
                    else
                    {
                        Messages.debugMsg("BkImage resource not found!");
                    }
                }
                catch(Exception e)
                {
                    Messages.debugMsg("BkImage not found!" + e);
                } 
            }
        }
        catch(Exception e)
        {
            Messages.debugMsg("Failed to load BkImages!" + e);
        }
    }
    
    /**
     * Clear the viewport and render the background gradient and images.
     * If no second color is given, both gradient colors are derived from
     * the base color.
     *
     * @param gl the OpenGL context
     * @param baseColor the base color used to render gradiants
     * @param altColor the second color used to render gradiants
     * @param viewport the current viewport
     */
    void render(GL gl, 
                Color baseColor, 
                Color altColor, 
                Rectangle viewport)
    {      
        // A null base color still clears the buffers, to a dark blue, and suppresses the gradient
        // below.
        Color bkColor = baseColor;
        
        if(bkColor != null)
        {
            // Convert to internal color format of float
            float r = (float)bkColor.getRed()   / (float)255;
            float g = (float)bkColor.getGreen() / (float)255;
            float b = (float)bkColor.getBlue()  / (float)255;
            
            gl.glClearColor(r, g, b, 0.0f);
        } 
        else 
        {
            gl.glClearColor(
                0.0f,
                0.0f,
                0.5f,
                0.0f);
        }

        // Depth and stencil are cleared here too, so the background pass also resets them for the
        // scene drawn afterwards.
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
            
        // viewport is dereferenced here, so the later null test on it never rescues a null
        // viewport.
        int width = viewport.width;
        int height = viewport.height;
        gl.glViewport(viewport.x, viewport.y, width, height);
                
        if(isGradient(bkType) && baseColor != null && viewport != null)
        {
            Color c1 = baseColor;
            Color c2 = altColor;

            // With no second color the gradient runs from a lighter to a darker shade of the base.
            // For base (100,150,200), c1 becomes (146,181,216) and c2 becomes (30,45,60).
            if(c2 == null)
            {
                // Derive a darker and a lighter shade from c1
                c2 = darken(c1, 0.3);
                c1 = lighten(c1, 0.3);             
            }
            
            renderBackground(gl, c1, c2, bkType, viewport);
        }
            
       // Images are drawn whether or not a gradient was drawn, so they sit over either the plain
       // clear color or the gradient.
       renderImages(gl, width, height);
    }
   
    /**
     * Render either a linear or radial gradient at the current viewport region.
     *
     * @param gl the OpenGL context
     * @param color1 the base color used to render gradiants
     * @param color2 the second color used to render gradiants
     * @param type a direction string such as "BOTTOM" or a double as a String
     * @param viewport the viewport
     */
    void renderBackground(GL gl, 
                             Color color1,
                             Color color2, 
                             String type,
                             Rectangle viewport)
    {
        // Set the Orthographic projection mode so we can work with actual
        // screen coordinates (pixels) in our calculations
        double width = (double)viewport.width;
        double height = (double)viewport.height;

        // Set the Modelview Matrix to the identity Matrix
        gl.glMatrixMode(GL.GL_MODELVIEW);
        // Both matrices are pushed and the attributes saved so the 2D setup here leaves the
        // scene's 3D state intact; the finally block pops them in matching order.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        
        // Set the Projection Matrix to Orthographic mode            
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();        
        // One unit equals one pixel with the origin at the lower left, which is what the corner
        // and radius math below assumes.
        glu.gluOrtho2D(0.0, width, 0.0, height);
        gl.glPushAttrib(3414);
        
        // We don't want lighting or depth testing enabled since we
        // are only dealing with a 2D polygon in a 2D plane
        gl.glDisable(GL.GL_LIGHTING);
        gl.glShadeModel(GL.GL_SMOOTH);
        gl.glDisable(GL.GL_DEPTH_TEST);
            
        try
        {
            // The type is treated as an angle only when its first character is a digit; anything
            // else, including an unknown word, is drawn as a radial gradient. An empty type throws
            // here, after the pushes, and the finally block still restores state.
            boolean isRadial = Character.digit(type.charAt(0), 10) < 0;

            if(isRadial)
            {
                renderRadialGradient(
                    gl, color1, color2, type, viewport);
            }
            else
            {
                renderLinearGradient(
                    gl, color1, color2, type, viewport);
            }
        }
        finally
        {
            // Restore transform state
            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(GL.GL_MODELVIEW);
            gl.glPopMatrix();
            
            gl.glPopAttrib();
        }
    }
        
    /**
     * Render a radial gradient that is centered at the specificied direction
     * within the current viewport.
     *
     * @param gl the OpenGL context
     * @param color1 the base color used to render gradiants
     * @param color2 the second color used to render gradiants
     * @param direction one of the following: "LEFT", "RIGHT", "TOP", 
     *                  "BOTTOM", "TOP_RIGHT", "TOP_LEFT", "BOTTOM_RIGHT",
     *                  "BOTTOM_LEFT", "CENTER"
     * @param viewport the viewport
     */
    void renderRadialGradient(GL gl, 
                                 Color color1, 
                                 Color color2,
                                 String direction,
                                 Rectangle viewport)
    {                    
        double width = (double)viewport.width;
        double height = (double)viewport.height;

        double x = width / 2;  // By default we assume CENTER:
        double y = height / 2; // Center of the viewport
        // The CENTER default radius is half the diagonal, the distance from the center to any
        // corner. Any direction string that matches no case below keeps this.
        double r = Math.sqrt(width * width + height * height) * 0.5;

        if("LEFT".equalsIgnoreCase(direction))
        {
            x = 0;
            // From the middle of a side edge the farthest corners are a full width across and half
            // a height up or down. For 800x600 that is sqrt(800²+300²) ≈ 854.
            r = Math.sqrt(width * width + y * y);
        }
        else if("RIGHT".equalsIgnoreCase(direction))
        {
            x = width;
            r = Math.sqrt(width * width + y * y);
        }
        else if("TOP".equalsIgnoreCase(direction))
        {
            y = height;
            r = Math.sqrt(x * x + height * height);
        }
        else if("BOTTOM".equalsIgnoreCase(direction))
        {
            y = 0;
            r = Math.sqrt(x * x + height * height);
        }
        else if("TOP_RIGHT".equalsIgnoreCase(direction))
        {
            x = width;
            y = height;
            // From a corner, the farthest point is the opposite corner, a full diagonal away.
            r = Math.sqrt(width * width + height * height);
        }
        else if("TOP_LEFT".equalsIgnoreCase(direction))
        {
            x = 0;
            y = height;
            r = Math.sqrt(width * width + height * height);
        }
        else if("BOTTOM_RIGHT".equalsIgnoreCase(direction))
        {
            x = width;
            y = 0;
            r = Math.sqrt(width * width + height * height);
        }
        else if("BOTTOM_LEFT".equalsIgnoreCase(direction))
        {
            x = 0;
            y = 0;
            r = Math.sqrt(width * width + height * height);
        }
            
        gl.glTranslated(x, y, 0);
        // The unit circle is scaled 1% past the farthest corner so its edge segments never leave a
        // sliver of the viewport uncovered.
        gl.glScaled(r * 1.01, r * 1.01, 1.0);
            
        // A fan with color1 at the hub and color2 on the rim lets smooth shading interpolate the
        // radial blend.
        gl.glBegin(GL.GL_TRIANGLE_FAN);
        try
        {
            // Set the center point as "color1"
            setColor(gl, color1);
            gl.glVertex2d(0.0, 0.0);
                
            setColor(gl, color2);

            int segments = 32;
            // Running i to segments inclusive repeats the first rim point at 2π, closing the fan.
            // th spans 0..π and is doubled to cover the full circle.
            for(int i = 0; i <= segments; i++)
            {
                double th = i * Math.PI / segments;
                double x1 = 2 * th;
                double x2 = Math.cos(x1);
                double y2 = Math.sin(x1);
                gl.glVertex2d(x2, y2);
            }
        }
        finally
        {
            gl.glEnd();
        }
    }
    
    /**
     * Render a linear gradient to the current viewport.
     *
     * @param gl the OpenGL context
     * @param color1 the base color used to render gradiants
     * @param color2 the second color used to render gradiants
     * @param direction the gradient angle in degrees, as a String
     * @param viewport the viewport
     */
    void renderLinearGradient(GL gl, 
                                  Color color1, 
                                  Color color2,
                                  String direction,
                                  Rectangle viewport)
    {                   
        double width = (double)viewport.width;
        double height = (double)viewport.height;
            
        gl.glBegin(GL.GL_QUADS);
        try
        {
            double angle;
            double vx, vy;                    
            angle = Double.valueOf(direction).doubleValue();
            // 180 degrees is added to the angle, so the projection direction points the opposite
            // way from the given angle.
            angle += 180.0;
            angle *= Math.PI / 180.0;
            vx = Math.cos(angle);
            vy = Math.sin(angle);
            PAN_CtlPoint v = new PAN_CtlPoint(vx, vy);
                    
            int cornerMin = -1;
            int cornerMax = -1;
            double min = 0;
            double max = 0;
            double[] values = new double[4];
            PAN_CtlPoint[] corners = new PAN_CtlPoint[4];
            corners[0] = new PAN_CtlPoint(0,0);
            corners[1] = new PAN_CtlPoint(width,0);
            corners[2] = new PAN_CtlPoint(width,height);
            corners[3] = new PAN_CtlPoint(0,height);
        
            // Find max and min for the four corners
            for(int i = 0; i < corners.length; i++)
            {
                // Projecting each corner onto the direction vector ranks how far along the
                // gradient it lies; the lowest gets color1 and the highest color2.
                double tmp = v.dot(corners[i]);
                values[i] = tmp;
                if(cornerMin < 0 || tmp < min)
                {
                    cornerMin = i;
                    min = tmp;
                }
                if(cornerMax < 0 || tmp > max)
                {
                    cornerMax = i;
                    max = tmp;
                }
            }
        
            double alpha;
            double range = max - min;
            for(int i = 0; i < corners.length; i++)
            {
                if(i == cornerMin)
                {
                    alpha = 0.0;
                }
                else if(i == cornerMax)
                {
                    alpha = 1.0;
                }
                else
                {
                    // Zero range means all corners projected equally, so they share color1 rather
                    // than dividing by zero.
                    alpha = (range == 0) ? 0.0 : (values[i] - min) / range;
                }
                setBlendedColor(gl, color1, color2, (float)alpha);
                // Corners are emitted counter-clockwise in order to form a single quad that covers
                // the whole viewport.
                gl.glVertex2d(corners[i].x, corners[i].y);
            }
        }
        finally
        {
           gl.glEnd();
        }       
            
    }
 
    /**
     * Render all the background images added to the view.
     *
     * @param gl the OpenGL context
     * @param width the viewport width
     * @param height the viewport height
     */
    void renderImages(GL gl, 
                         int width,
                         int height)
    {
        // With no images the matrix and attribute pushes below are skipped entirely.
        if(bkImages.size() == 0) // Nothing to do
        {
            return;
        }

        // Set up prespective for background images
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
                
        // Set the Projection Matrix to Orthographic mode            
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();        
        glu.gluOrtho2D(0.0, width, 0.0, height);       
        gl.glPushAttrib(3414);
            
        // Turn off some attributes so we can conform to Vue
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
            
        try
        {
            Iterator images = bkImages.iterator();
            while(images.hasNext())
            {
                BkImage image = (BkImage)images.next();
                renderImage(gl, image, width, height);
            }
        }
        finally
        {
            // Restore transform
            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(GL.GL_MODELVIEW);
            gl.glPopMatrix();
            
            gl.glPopAttrib();
        }
    }
    
    /**
     * Render a single background image.
     *
     * @param gl the OpenGL context
     * @param image the BkImage object to be rendered
     * @param width the viewport width
     * @param height the viewport height
     */
    void renderImage(GL gl, 
                         BkImage image,
                         int width,
                         int height)
    {
        TextureData texture = image.getTexture(); 
        if(texture == null)
        {
            return;
        }

        int x = 0;
        int y = 0;
        int w = texture.getDisplayWidth();
        int h = texture.getDisplayHeight();
        
        if(image.isScaled())
        {
            // Aspects are height over width. A 0-width texture or viewport divides by zero here
            // and produces infinite or NaN sizes.
            double aspect1 = (double)h / (double)w;
            double aspect2 = (double)height / (double)width;

            switch(image.getScaleMode())
            {
                case BkImage.MODE_UNIFORM:
                    // UNIFORM fits the whole image inside the viewport, bounded by whichever side
                    // is tighter. For a 100x50 image in 800x600, w=800 and h=400.
                    if(aspect1 < aspect2)
                    {
                        w = width;
                        h = (int)(w * aspect1);
                    }
                    else if(aspect1 > aspect2)
                    {
                        h = height;
                        w = (int)((double)h / aspect1);
                    }
                    else
                    {
                        w = width;
                        h = height;
                    }

                    break;
                case BkImage.MODE_UNIFORM_TO_FILL:
                    // UNIFORM_TO_FILL covers the viewport and lets one side overflow. For a 100x50
                    // image in 800x600, h=600 and w=1200.
                    if(aspect1 > aspect2)
                    {
                        w = width;
                        h = (int)(w * aspect1);
                    }
                    else if(aspect1 < aspect2)
                    {
                        h = height;
                        w = (int)((double)h / aspect1);
                    }
                    else
                    {
                        w = width;
                        h = height;
                    }
                    break;
                case BkImage.MODE_FILL:
                // FILL and any unknown mode stretch to the viewport and ignore the aspect ratio.
                default:       
                    w = width;
                    h = height;
            }
        }
        
        // Positions default to the lower-left corner (0,0), which is why BOTTOM_LEFT, a null
        // alignment and unrecognized values all fall through with no change. Overflowing images
        // get negative offsets and are clipped.
        String alignment = image.getAlignment();
        if("CENTER".equalsIgnoreCase(alignment))
        {
            x = (width / 2) - (w / 2);
            y = (height / 2) - (h / 2);
        }
        else if("LEFT".equalsIgnoreCase(alignment))
        {
            y = (height / 2) - (h / 2);
        }
        else if("RIGHT".equalsIgnoreCase(alignment))
        {
            x = width - w;
            y = (height / 2) - (h / 2);
        }
        else if("TOP".equalsIgnoreCase(alignment))
        {
            x = (width / 2) - (w / 2);
            y = height - h;
        }
        else if("BOTTOM".equalsIgnoreCase(alignment))
        {
            x = (width / 2) - (w / 2);
        }
        else if("TOP_RIGHT".equalsIgnoreCase(alignment))
        {
            x = width - w;
            y = height - h;
        }
        else if("TOP_LEFT".equalsIgnoreCase(alignment))
        {
            y = height - h;
        }
        else if("BOTTOM_RIGHT".equalsIgnoreCase(alignment))
        {
            x = width - w;
        }
           
        gl.glPushAttrib(GL.GL_DEPTH_BUFFER_BIT | 
                        GL.GL_ENABLE_BIT | 
                        GL.GL_TEXTURE_BIT);   
        
        // Enable alpha channel
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

        // Turn off some attributes so we can conform to Vue
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDepthMask(false);
            
        try
        {
            // Opaque white leaves the texture colors unchanged, so the texture's own alpha
            // controls the blending.
            setColorAlpha(gl, Color.white, 1.0);
                
            gl.glEnable(GL.GL_TEXTURE_2D);
                
            // Upload the texture on first use
            if(texture.getTextureId() == 0)
            {
                texture.upload(gl, true);
            }
            
            // Disable texture coordinate generation
            gl.glDisable(GL.GL_TEXTURE_GEN_S);
            gl.glDisable(GL.GL_TEXTURE_GEN_T);

            gl.glBindTexture(GL.GL_TEXTURE_2D, texture.getTextureId());
            gl.glBegin(GL.GL_QUADS);
                
            try
            {
                // Set textured QUAD
                gl.glTexCoord2f(0.0f, 0.0f);               
                gl.glVertex2d(x, y);
                gl.glTexCoord2f(1.0f, 0.0f);
                gl.glVertex2d(x + w, y);
                gl.glTexCoord2f(1.0f, 1.0f);
                gl.glVertex2d(x + w, y + h);
                gl.glTexCoord2f(0.0f, 1.0f);
                gl.glVertex2d(x, y + h);
            }
            finally
            {
                gl.glEnd();           
            }
        }
        finally
        {
            // Restore settings
            gl.glPopAttrib();
            // The binding and texturing are reset explicitly after the pop, so state after this
            // call does not depend on what glPopAttrib restores.
            gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
            gl.glDisable(GL.GL_TEXTURE_2D);
            
            // Disable alpha channel
            gl.glDisable(GL.GL_BLEND);
        }
    } 

    /**
     * Returns a new color that is lighter by the percentage specified.
     *
     * @param color the base color
     * @param percent the percentage expressed as a decimal value
     * @return the lightened color
     */
    private Color lighten(Color color, double percent)
    {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        
        // Moves each channel the given fraction toward 255, so the result never exceeds 255. With
        // 0.3, a channel of 100 becomes 146.
        r = (int)(r + (255 - r) * percent);
        g = (int)(g + (255 - g) * percent);
        b = (int)(b + (255 - b) * percent);

        return new Color(r, g, b);
    }

    /**
     * Returns a new color whose components are scaled by the factor specified.
     *
     * @param color the base color
     * @param percent the factor expressed as a decimal value
     * @return the darkened color
     */
    private Color darken(Color color, double percent)
    {
        // This multiplies by the factor rather than subtracting it, so 0.3 keeps 30% of each
        // channel: 200 becomes 60.
        int r = (int)(color.getRed() * percent);
        int g = (int)(color.getGreen() * percent);
        int b = (int)(color.getBlue() * percent);

        return new Color( Math.max(r, 0),
                          Math.max(g, 0),
                          Math.max(b, 0) );
    }    
    
    /**
     * Takes a java.awt.Color object and use to set the curent OpenGL color.
     *
     * @param gl the OpenGL context
     * @param color the color to set
     */
    private void setColor(GL gl, Color color)
    {
        // Convert to internal color format of float
        float r = (float)color.getRed()   / (float)255;
        float g = (float)color.getGreen() / (float)255;
        float b = (float)color.getBlue()  / (float)255;
 
        gl.glColor3f(r, g, b);
    }

    /**
     * Takes a java.awt.Color object and use to set the curent OpenGL color
     *
     * @param gl the OpenGL context
     * @param color the color to set
     * @param alpha the alpha component of the color
     */
    private void setColorAlpha(GL gl, 
                                  Color color, 
                                  double alpha)
    {
        // Convert to internal color format of float
        float r = (float)color.getRed()   / (float)255;
        float g = (float)color.getGreen() / (float)255;
        float b = (float)color.getBlue()  / (float)255;

        gl.glColor4f(r, g, b, (float)alpha);
    }
    
    /**
     * Blends the colors passed and uses them to set the current OpenGL color.
     *
     * @param gl the OpenGL context
     * @param c1 the first color
     * @param c2 the second color
     * @param alpha the weight of the second color specified as a float
     */
    private void setBlendedColor(GL gl, Color c1, Color c2, float alpha)
    {
        // alpha 0 gives pure c1 and alpha 1 gives pure c2. Mixing 0 and 255 at alpha 0.5 gives
        // 127.5/255, or 0.5.
        float alphaInv = 1.0f - alpha;
        
        float r1 = (float)c1.getRed();
        float g1 = (float)c1.getGreen();
        float b1 = (float)c1.getBlue();
        float r2 = (float)c2.getRed();
        float g2 = (float)c2.getGreen();
        float b2 = (float)c2.getBlue();

        // Convert to internal color format of float
        float r = ((alphaInv * r1) + (alpha * r2)) / (float)255;
        float g = ((alphaInv * g1) + (alpha * g2)) / (float)255;
        float b = ((alphaInv * b1) + (alpha * b2)) / (float)255;

        gl.glColor3f(r,g,b);
    }
     
    /**
     * Determines if the type string represents a gradiant type.
     *
     * @param type the type string
     * @return true if the parameter is a gradiant type
     */
    private boolean isGradient(String type)
    {
        // Any non-null value other than "PLAIN" counts as a gradient, whatever its case.
        return ((type != null) && !"PLAIN".equalsIgnoreCase(type));
    }
    
    /**
     * Parses a list of background images. The image list is stored in
     * the view options in this format:
     *
     *     <image1>;<image2>
     *
     * In other words a list of image tokens with each one separated by 
     * a semicolon.
     *
     * @param imageList the external form of a list of image tokens
     * @param list the internal list of BkImage instances
     */
    private void parseImageList(String imageList, List list)
    {
        // Empty segments, as in "a;;b", are skipped by StringTokenizer, so they never produce
        // empty entries.
        StringTokenizer st = new StringTokenizer(imageList, ";");
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            list.add(parseImage(token));
        }
    }

    /**
     * Parses a background image. The image is stored in the view options
     * in this format:
     *
     *     <image1>,<alignment>,<stretch>
     *
     * In other words a list separated by commas, and the trailing items
     * are optional.
     *
     * @param input the external form of the background image
     * @return the internal form of the background image
     */
    private BkImage parseImage(String input)
    {
        String image = null;
        String alignment = null;
        int stretch = BkImage.MODE_PLAIN;
        
        // Tokens after the path are not trimmed, so " CENTER" matches no alignment and "a, true"
        // is not recognized as the stretch flag.
        StringTokenizer st = new StringTokenizer(input.trim(), ",");
        if(st.hasMoreTokens())
        {
            image = st.nextToken();
        }
        if(st.hasMoreTokens())
        {
            alignment = st.nextToken();
        }
        if(st.hasMoreTokens())
        {
            String token = st.nextToken();
            // "true" is kept as a synonym for UNIFORM_TO_FILL. Any unrecognized token leaves the
            // image unscaled.
            if(token.equalsIgnoreCase("true"))
            {
                stretch = BkImage.MODE_UNIFORM_TO_FILL;
            }
            else if(token.equalsIgnoreCase("UNIFORM"))
            {
                stretch = BkImage.MODE_UNIFORM;
            }
            else if(token.equalsIgnoreCase("UNIFORM_TO_FILL"))
            {
                stretch = BkImage.MODE_UNIFORM_TO_FILL;
            }
            else if(token.equalsIgnoreCase("FILL"))
            {
                stretch = BkImage.MODE_FILL;
            }
        }

        // image stays null if the token holds only commas or whitespace.
        return new BkImage(this, image, alignment, stretch);
    }

}
