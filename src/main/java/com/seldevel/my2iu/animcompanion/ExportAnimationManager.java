package com.seldevel.my2iu.animcompanion;

import com.google.gwt.core.shared.GwtIncompatible;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.util.ColorQuantizer;
import com.seldevel.my2iu.animcompanion.util.GifEncoder;

import elemental.html.CanvasElement;
import elemental.html.CanvasRenderingContext2D;
import elemental.html.ImageData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.solneren.my2iu.gradients.elemental.WindowFrame;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

/**
 * Handles outputting a given animation strip into a sequence of animation 
 * frame images
 *
 */
public class ExportAnimationManager
{
  /**
   * Writes one output per sequence, named from the canonical path of the chosen file plus "-" and
   * the sequence name. Each sequence gets its own saver, which is ended before the next sequence
   * starts.
   */
  public static void saveAnimation(File file, AnimationModel model, ExportAnimationOptions options) throws IOException
  {
    JavaImageOperations ops = new JavaImageOperations();
    double resize = options.resizeRatio;
    // Frame numbers are zero-padded to this width, so frame 7 becomes "007". Padding only adds
    // digits, so frame 1000 is still written as "1000".
    int suffixDigits = 3;

    for (AnimationSequence animSeq : model.getAnimations())
    {
      // TODO Is it slow to call getCanonicalPath every time here?
      String animFilePrefix = file.getCanonicalPath() + "-" + animSeq.getName(); 
      
      // Check the size of the file, though we might resize it later,
      // so don't create frames here
      int newwidth = animSeq.getWidth();
      int newheight = animSeq.getHeight();
      // A ratio of exactly 1 keeps the original size. Other ratios may still round back to it,
      // e.g. 10 * 0.99 = 9.9 gives 10, and the per-frame size check then skips resizing.
      if (resize != 1)
      {
        // Rounds up so that a partly covered pixel is kept, e.g. a width of 101 at 0.5 gives 50.5,
        // so 51.
        newwidth = (int)Math.ceil(animSeq.getWidth() * resize);
        newheight = (int)Math.ceil(animSeq.getHeight() * resize);
      }
      
      // Create the exporter
      AnimationSequenceExportSaver saver;
      switch (options.format)
      {
      case PNG:
        saver = new PngAnimationSequenceExportSaver(animFilePrefix, suffixDigits);
        break;
      case ANIMATED_GIF:
        saver = new GifAnimationSequenceExportSaver(ops, animFilePrefix, options.useTransparency);
        break;
      case SPRITESTRIP:
        saver = new SpritesheetAnimationSequenceExportSaver(animFilePrefix);
        break;
      case JPEG:
        saver = new JpegAnimationSequenceExportSaver(animFilePrefix, suffixDigits);
        break;
      default:
        throw new IllegalArgumentException("Unknown export format");
      }
      // The trimmer wraps the format saver. It holds every frame until endAnimation so that one
      // crop box can be applied to all of them.
      if (options.trimTransparentBorder)
        saver = new BorderTrimAnimationSequenceExportSaver(ops, saver);
      
      // Export each frame
      for (int n = 0; n < animSeq.numFrames(); n++)
      {
        // Figure out the frame contents
        ImageBuffer buf = createFrameImage(ops, animSeq, n, options.backgroundColor);
        
        // Resize the image if we must
        if (newwidth != animSeq.getWidth() || newheight != animSeq.getHeight())
          buf = resizeImage(ops, resize, newwidth, newheight, buf);

        // Clean up the image a bit if we must
        if (options.alphaCutoff >= 0)
          thresholdAlpha(buf, options.alphaCutoff);
        
        // Pass it off to the exporter
        saver.addFrame(buf, animSeq.getFrame(n).getDuration() * 1000);
      }
      
      // Savers that buffer frames (trim, spritestrip) only write here, and the GIF file is only
      // finished here, so this call must run for every sequence.
      saver.endAnimation();
    }
  }
  
  /**
   * The scale positions the pixels and newwidth/newheight size the target. With rounded-up sizes
   * the last row or column may be only partly covered.
   */
  static ImageBuffer resizeImage(ImageOperations ops, double resize,
      int newwidth, int newheight, ImageBuffer buf)
  {
    return buf.resizeImage(resize, newwidth, newheight);
  }
  

  /**
   * Takes the image's alpha channel and thresholds it, either saving the 
   * pixel fully or making it fully transparent
   */
  static void thresholdAlpha(ImageBuffer buf, int alphaCutoff)
  {
    // TODO: Should try to find an average of the surrounding pixels
    // when turning something transparent so that multisampled edges
    // look better
    int[] srcimage = new int[buf.getWidth() * buf.getHeight()];
    ((JavaImageBuffer)buf).getData().getRGB(0, 0, buf.getWidth(), buf.getHeight(), srcimage, 0, buf.getWidth());
    // Pixels are ARGB ints with alpha in bits 24-31. At or below the cutoff, alpha is set to 0 and
    // RGB is kept. Above it, alpha is set to 255. A cutoff of 0 keeps only already-transparent
    // pixels transparent.
    for (int n = 0; n < srcimage.length; n++)
    {
      if (((srcimage[n] >> 24) & 0xFF) <= alphaCutoff)
        srcimage[n] &= 0xFFFFFF;
      else
        srcimage[n] |= 0xFF000000;
    }
    ((JavaImageBuffer)buf).getData().setRGB(0, 0, buf.getWidth(), buf.getHeight(), srcimage, 0, buf.getWidth());
  }
  
  /**
   * Constructs a single animation's frame
   */
  static ImageBuffer createFrameImage(ImageOperations ops, AnimationSequence anim, int n, Color background)
  {
    // Every frame starts from the background colour, which is fully transparent when transparency
    // is on.
    ImageBuffer buf = ops.createBuffer(
        anim.getWidth(), anim.getHeight(),
        background);
    // Layers are drawn in list order, so later layers cover earlier ones. Hidden layers contribute
    // nothing.
    for (AnimationLayer layer : anim.getFrame(n).getLayers())
    {
      if (!layer.isVisible()) continue;
      buf.drawImage(ops.createBufferFromRawData(layer.getImage().data, layer.getImage().width, layer.getImage().height),
          layer.getImage().x, layer.getImage().y,
          layer.getAffineTransform());
    }
    return buf;
  }
  
  /**
   * For exporting the animation's frames as a sequence of images to disk
   */
  interface AnimationSequenceExportSaver
  {
    /**
     * Adds the next frame's image (and duration in milliseconds) to the 
     * animation strip
     */
    void addFrame(ImageBuffer image, double duration) throws IOException;
    
    /**
     * Terminates the animation, closing any open files or streams
     */
    void endAnimation() throws IOException;
  }
  
  /**
   * Top level interface for operations involving creating and manipulating 
   * images. Used so we can share code between the GWT and desktop versions.
   * This fits the bill except creating BufferedImages from data for some
   * reason requires directly manipulating the raster buffer contained within
   * the bufferedimage and that's awkward. So we've included an extra function
   * to make it easier to pass raw data to the ImageOperations class
   */
  public interface ImageOperations
  {
    /**
     * Creates a new image buffer of the given size and background color
     */
    ImageBuffer createBuffer(int width, int height, Color backgroundColor);
    /**
     * data is row-major, one ARGB int per pixel, with at least width * height entries.
     */
    ImageBuffer createBufferFromRawData(int[] data, int width, int height);
  }
  
  /**
   * A single image that can be drawn upon
   *
   */
  public interface ImageBuffer
  {
    /**
     * x and y are applied first, then transform, so the offset is in the layer's untransformed
     * space.
     */
    void drawImage(ImageBuffer src, int x, int y, CanvasMatrix transform);
    /**
     * Callers read alpha from the top byte of each int, e.g. a pixel counts as empty in trimming
     * only when (px >> 24) & 0xFF is 0.
     */
    int[] extractImageData();
    int getWidth();
    int getHeight();
    
    /// Creates a cropped version of the image only including pixels between
    /// the borders specified
    ImageBuffer crop(int left, int top, int right, int bottom);

    /**
     * Creates a scaled copy of the original image, returning a new image 
     * buffer
     */
    ImageBuffer resizeImage(double scale, int newWidth, int newHeight);
  }
  
  /**
   * Takes a stream of frames for an animation and crops out their border. 
   * Also makes sure that all frames have a consistent size and the same
   * position for composed frames
   */
  static class BorderTrimAnimationSequenceExportSaver implements AnimationSequenceExportSaver
  {
    ImageOperations ops;
    AnimationSequenceExportSaver saver;
    List<ImageBuffer> frames = new ArrayList<ImageBuffer>();
    List<Double> durations = new ArrayList<Double>();
    
    BorderTrimAnimationSequenceExportSaver(ImageOperations ops, AnimationSequenceExportSaver saver) throws IOException
    {
      this.ops = ops;
      this.saver = saver;
    }

    @Override
    public void addFrame(ImageBuffer image, double duration) throws IOException
    {
      frames.add(image);
      durations.add(duration);
    }
    
    /**
     * y is a row index, and pixels are row-major with stride width.
     */
    private boolean isHorizontalLineEmpty(int y, int[] srcrgb, int width, int height)
    {
      for (int n = 0; n < width; n++)
      {
        if (((srcrgb[n + (y * width)] >> 24) & 0xFF) != 0) return false;
      }
      return true;
    }

    /**
     * x is a column index, walked down every row with stride width.
     */
    private boolean isVerticalLineEmpty(int x, int[] srcrgb, int width, int height)
    {
      for (int n = 0; n < height; n++)
      {
        if (((srcrgb[x + (n * width)] >> 24) & 0xFF) != 0) return false;
      }
      return true;
    }

    @Override
    public void endAnimation() throws IOException
    {
      // Find out how much we have to crop of the images
      int left = Integer.MAX_VALUE;
      int top = Integer.MAX_VALUE;
      int right = Integer.MAX_VALUE;
      int bottom = Integer.MAX_VALUE;
      // With no frames, nothing is forwarded, but the wrapped saver is still ended.
      if (frames.isEmpty())
      {
        saver.endAnimation();
        return;
      }
      // All frames come from one sequence and share the first frame's size.
      final int width = frames.get(0).getWidth();
      final int height = frames.get(0).getHeight();
      // For each frame, the count of empty columns or rows is found from each edge. Taking the
      // minimum over frames gives a box that covers the content of every frame, so all frames keep
      // the same size and alignment.
      for (ImageBuffer curImage : frames)
      {
        int[] srcrgb = curImage.extractImageData();
        
        for (int n = 0; n < width; n++)
        {
          if (!isVerticalLineEmpty(n, srcrgb, width, height))
          {
            left = Math.min(left, n);
            break;
          }
        }
        for (int n = 0; n < width; n++)
        {
          if (!isVerticalLineEmpty(width - 1 - n, srcrgb, width, height))
          {
            right = Math.min(right, n);
            break;
          }
        }
        for (int n = 0; n < height; n++)
        {
          if (!isHorizontalLineEmpty(n, srcrgb, width, height))
          {
            top = Math.min(top, n);
            break;
          }
        }
        for (int n = 0; n < height; n++)
        {
          if (!isHorizontalLineEmpty(height - 1 - n, srcrgb, width, height))
          {
            bottom = Math.min(bottom, n);
            break;
          }
        }
      }
      // left stays at MAX_VALUE only when every frame is fully transparent. Any visible pixel sets
      // all four sides, so one check covers them, and nothing is cropped in that case.
      if (left == Integer.MAX_VALUE)
        top = bottom = left = right = 0;
      
      for (int n = 0; n < frames.size(); n++)
      {
        ImageBuffer srcImage = frames.get(n);
        double duration = durations.get(n);
        // right and bottom are amounts removed from those edges, not coordinates. Because a
        // visible pixel bounds both sides, at least one column and row remain.
        ImageBuffer dstImage = srcImage.crop(left, top, right, bottom);
        saver.addFrame(dstImage, duration);
      }
      
      saver.endAnimation();
    }
  }
  
  /**
   * Exports an animation as a PNG spritestrip
   *
   */
  @GwtIncompatible()
  static class SpritesheetAnimationSequenceExportSaver implements AnimationSequenceExportSaver
  {
    String animFilePrefix;
    List<ImageBuffer> frames = new ArrayList<ImageBuffer>();
    int frame = 0;
    
    SpritesheetAnimationSequenceExportSaver(String animFilePrefix) throws IOException
    {
      this.animFilePrefix = animFilePrefix;
    }

    @Override
    public void addFrame(ImageBuffer image, double duration) throws IOException
    {
      frames.add(image);
      frame++;
    }

    @Override
    public void endAnimation() throws IOException
    {
      if (frames.isEmpty()) return;
      final int width = frames.get(0).getWidth();
      final int height = frames.get(0).getHeight();

      // Create the destination image
      BufferedImage dstimage = new BufferedImage(width * frame, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = dstimage.createGraphics();
      
      for (int n = 0; n < frames.size(); n++)
      {
        g.drawRenderedImage(((JavaImageBuffer)frames.get(n)).getData(), 
            AffineTransform.getTranslateInstance(n * width, 0));
      }
      
      g.dispose();
      
      // Write out the image
      ImageIO.write(dstimage, "png", new File(animFilePrefix + ".png"));
    }
  }
  
  /**
   * Exports the frames of an animation as an animated GIF
   *
   */
  static class GifAnimationSequenceExportSaver implements AnimationSequenceExportSaver
  {
    ImageOperations ops;
    GifEncoder encoder;
    boolean withAlpha;
    
    GifAnimationSequenceExportSaver(ImageOperations ops, String animFilePrefix, boolean withAlpha) throws IOException
    {
      this.ops = ops;
      String extension = ".gif";
      encoder = new GifEncoder();
      // The file is opened here, at construction, so a failure surfaces before any frame is
      // rendered.
      if (!encoder.start(animFilePrefix + extension)) throw new IOException("Could not open file");
      this.withAlpha = withAlpha;
    }

    @Override
    public void addFrame(ImageBuffer image, double duration) throws IOException
    {
      int[] cmapSrcImage = image.extractImageData();
      
      // Quantize colors so we can palettize the image
      ColorQuantizer quantizer = new ColorQuantizer(256, false, 0, withAlpha);
      for (int px : cmapSrcImage)
        quantizer.scan(px);
      quantizer.quantize();
      byte[] dstpixel = quantizer.quantizeImage(cmapSrcImage, image.getWidth());
      
      if (withAlpha)
        encoder.setTransparent(true, quantizer.getTransparentIndex());
      else
        encoder.setTransparent(false, 0);
      encoder.setDelay((int)duration);
      // GIF disposal 2 restores the frame area to the background before the next frame. Without
      // it, transparent pixels would show the previous frame.
      encoder.setDispose(2);
      
      encoder.addFrame(dstpixel, quantizer.getColorModel(), image.getWidth(), image.getHeight());
    }

    @Override
    public void endAnimation() throws IOException
    {
      encoder.finish();
    }
  }
  
  /**
   * Exports frames with numbers for suffixes
   *
   */
  @GwtIncompatible()
  static class PngAnimationSequenceExportSaver implements AnimationSequenceExportSaver
  {
    String animFilePrefix;
    int numDigits;
    int frame = 0;
    
    PngAnimationSequenceExportSaver(String animFilePrefix, int numDigits)
    {
      this.animFilePrefix = animFilePrefix;
      this.numDigits = numDigits;
    }
    
    @Override
    public void addFrame(ImageBuffer image, double duration) throws IOException
    {
      String extension = ".png";

      // Come up with the output filename
      String number = Integer.toString(frame);
      while (number.length() < numDigits) number = "0" + number;
      
      // Write out the image
      File outputfile = new File(animFilePrefix + number + extension);
      // Each frame is written immediately, so endAnimation has nothing left to do.
      ImageIO.write(((JavaImageBuffer)image).getData(), "png", outputfile);
      frame++;
    }

    @Override
    public void endAnimation() throws IOException
    {
    }
  }

  /**
   * Exports frames with numbers for suffixes; each frame is in JPEG format
   *
   */
  @GwtIncompatible()
  static class JpegAnimationSequenceExportSaver implements AnimationSequenceExportSaver
  {
    String animFilePrefix;
    int numDigits;
    int frame = 0;
    
    JpegAnimationSequenceExportSaver(String animFilePrefix, int numDigits)
    {
      this.animFilePrefix = animFilePrefix;
      this.numDigits = numDigits;
    }
    
    @Override
    public void addFrame(ImageBuffer image, double duration) throws IOException
    {
      String extension = ".jpg";

      // Come up with the output filename
      String number = Integer.toString(frame);
      while (number.length() < numDigits) number = "0" + number;
      
      // Write out the image
      File outputfile = new File(animFilePrefix + number + extension);
      // The RGB image type has no alpha. Masking the top byte drops it, and transparent pixels
      // show whatever colour they hold.
      BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      int[] rawData = image.extractImageData();
      for (int n = 0; n < rawData.length; n++)
        rawData[n] &= 0xFFFFFF;
      rgbImage.setRGB(0, 0, image.getWidth(), image.getHeight(), rawData, 0, image.getWidth());
      ImageIO.write(rgbImage, "jpeg", outputfile);
      frame++;
    }

    @Override
    public void endAnimation() throws IOException
    {
    }
  }

  /**
   * Wraps a Java image to provide a common interface shared with GWT
   *
   */
  @GwtIncompatible()
  public static class JavaImageBuffer implements ImageBuffer
  {
    BufferedImage data;
    int width;
    int height;
    
    JavaImageBuffer(BufferedImage data)
    {
      this.data = data;
      // Size is cached at construction and never changes, because crop and resize return new
      // buffers.
      width = data.getWidth();
      height = data.getHeight();
    }
    
    public BufferedImage getData()
    {
      return data;
    }

    public int[] extractImageData()
    {
      int[] imageData = new int[data.getWidth() * data.getHeight()];
      data.getRGB(0, 0, data.getWidth(), data.getHeight(), imageData, 0, data.getWidth());
      return imageData;
    }
    
    public int getWidth()
    {
      return width;
    }
    
    public int getHeight()
    {
      return height;
    }
    
    public ImageBuffer crop(int left, int top, int right, int bottom)
    {
      // The image is drawn shifted by (-left, -top) onto a smaller canvas, e.g. width 100 with
      // left 10 and right 5 gives 85.
      BufferedImage cropped = new BufferedImage(width - left - right, height - top - bottom, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = cropped.createGraphics();
      g.drawRenderedImage(data, AffineTransform.getTranslateInstance(-left, -top));
      g.dispose();
      return new JavaImageBuffer(cropped);
    }

    public ImageBuffer resizeImage(double scale, int newWidth, int newHeight)
    {
      BufferedImage resized = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = resized.createGraphics();
      // Scaling is about the origin, so the top-left corner stays fixed.
      g.drawRenderedImage(data, AffineTransform.getScaleInstance(scale, scale));
      g.dispose();
      return new JavaImageBuffer(resized);
    }
    
    public void drawImage(ImageBuffer src, int x, int y, CanvasMatrix transform)
    {
      Graphics2D g = data.createGraphics();
      BufferedImage layerData = ((JavaImageBuffer)src).getData();
      AffineTransform t = new AffineTransform();
      t.setToIdentity();
      t.translate(x, y);
      // AffineTransform takes (m00, m10, m01, m11, m02, m12). The matrix is passed column by
      // column with its translation last, the same order canvas transform uses.
      AffineTransform caM = new AffineTransform(
          transform.getM11(), transform.getM21(),
          transform.getM12(), transform.getM22(),
          transform.getM13(), transform.getM23());
      // concatenate makes the translation act on points before the layer matrix.
      caM.concatenate(t);
      g.drawRenderedImage(layerData, caM);
      g.dispose();
      
    }

  }
  
  /**
   * A function class to wrap some operations for image processing
   *
   */
  @GwtIncompatible()
  public static class JavaImageOperations implements ImageOperations
  {
    JavaImageOperations()
    {
    }
    
    public ImageBuffer createBuffer(int width, int height, Color backgroundColor)
    {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setBackground(backgroundColor);
      // The new image starts all zero and is filled with the background, which may have alpha 0.
      g.clearRect(0, 0, width, height);
      g.dispose();
      return new JavaImageBuffer(image);
    }
    
    public ImageBuffer createBufferFromRawData(int[] data, int width, int height)
    {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, data, 0, width);
      return new JavaImageBuffer(image);
    }

  }
  
  public static class JsImageOperations implements ImageOperations
  {
    WindowFrame util;
    
    JsImageOperations(WindowFrame util)
    {
      this.util = util;
    }
    
    public ImageBuffer createBuffer(int width, int height, Color backgroundColor)
    {
      CanvasElement canvas = util.getDocument().createCanvasElement();
      canvas.setWidth(width);
      canvas.setHeight(height);
      CanvasRenderingContext2D ctx = (CanvasRenderingContext2D)canvas.getContext("2d");
      // CSS rgba alpha is 0 to 1, so the 0-255 alpha is divided, e.g. 128 gives about 0.502.
      ctx.setFillStyle("rgba(" +
          backgroundColor.getRed() + "," + backgroundColor.getGreen() + "," + backgroundColor.getBlue()
          + "," + (backgroundColor.getAlpha() / 255.0) + ")");
      ctx.fillRect(0, 0, width, height);
      ctx.fill();
      return new JsImageBuffer(util, ctx.getImageData(0, 0, width, height));
    }
    
    public ImageBuffer createBufferFromRawData(int[] data, int width, int height)
    {
      ImageData imageDataObj = util.imageDataFromRawData(data, width, height);
      return new JsImageBuffer(util, imageDataObj);
    }

  }
  
  /**
   * Pixels live either in data or in the canvas context, never both. Switching via getCtx or
   * getData moves them and drops the other copy, so a stale copy cannot be read.
   */
  public static class JsImageBuffer implements ImageBuffer
  {
    WindowFrame util;
    ImageData data;
    CanvasElement canvas;
    CanvasRenderingContext2D ctx;
    int width;
    int height;
    
    JsImageBuffer(WindowFrame util, ImageData data)
    {
      this.util = util;
      this.data = data;
      width = data.getWidth();
      height = data.getHeight();
    }
    
    JsImageBuffer(WindowFrame util, CanvasElement canvas)
    {
      this.util = util;
      this.canvas = canvas;
      ctx = (CanvasRenderingContext2D)canvas.getContext("2d");
      width = canvas.getWidth();
      height = canvas.getHeight();
    }
    
    public CanvasElement getCanvas()
    {
      // getCtx first pushes any pending ImageData onto the canvas, so the canvas returned holds
      // the current pixels.
      getCtx();
      return canvas;
    }
    
    public CanvasRenderingContext2D getCtx()
    {
      if (canvas == null)
      {
        // The canvas is created once and reused. putImageData then overwrites it with the current
        // data.
        canvas = util.getDocument().createCanvasElement();
        canvas.setWidth(width);
        canvas.setHeight(height);
      }
      if (ctx == null)
      {
        ctx = (CanvasRenderingContext2D)canvas.getContext("2d");
        ctx.putImageData(data, 0, 0);
        // Clear out the image data object to force later consistency
        data = null;
      }
      return ctx;
    }
    
    public ImageData getData()
    {
      if (data == null)
      {
        // The pixels are read back from the canvas, and ctx is dropped so the next getCtx pushes
        // this data again.
        data = ctx.getImageData(0, 0, width, height);
        // Clear out the cached ctx to force later consistency
        ctx = null;
      }
      return data;
    }

    public int[] extractImageData()
    {
      return util.extractImageData(getData()); 
    }
    
    public int getWidth()
    {
      return width;
    }
    
    public int getHeight()
    {
      return height;
    }
    
    public ImageBuffer crop(int left, int top, int right, int bottom)
    {
      CanvasElement canvas = util.getDocument().createCanvasElement();
      int w = getWidth();
      int h = getHeight();
      int newWidth = w - left - right;
      int newHeight = h - top - bottom;
      canvas.setWidth(newWidth);
      canvas.setHeight(newHeight);
      CanvasRenderingContext2D ctx = (CanvasRenderingContext2D) canvas.getContext("2d");
      // A negative offset shifts the removed left columns and top rows off the canvas.
      ctx.putImageData(getData(), -left, -top);
      ImageData result = ctx.getImageData(0, 0, newWidth, newHeight);
      return new JsImageBuffer(util, result);
    }

    public ImageBuffer resizeImage(double scale, int newWidth, int newHeight)
    {
      CanvasElement canvas = util.getDocument().createCanvasElement();
      canvas.setWidth(newWidth);
      canvas.setHeight(newHeight);
      CanvasRenderingContext2D ctx = (CanvasRenderingContext2D) canvas.getContext("2d");
      ctx.scale((float)scale, (float)scale);
      // ImageData cannot be drawn with a transform, so it goes through a temporary canvas that
      // drawImage can scale.
      ctx.drawImage(canvasFromImageData(util, getData()), 0, 0);
      return new JsImageBuffer(util, ctx.getImageData(0, 0, newWidth, newHeight));
    }
    
    public void drawImage(ImageBuffer src, int x, int y, CanvasMatrix transform)
    {
      // save and restore in finally keep the layer transform from affecting later draws, even if
      // drawing throws.
      getCtx().save();
      try
      {
        getCtx().transform(
            (float)transform.getM11(), (float)transform.getM21(),
            (float)transform.getM12(), (float)transform.getM22(),
            (float)transform.getM13(), (float)transform.getM23());
        getCtx().translate(x, y);
        getCtx().drawImage(((JsImageBuffer)src).getCanvas(), 0, 0);            
      }
      finally
      {
        getCtx().restore();
      }
    }

    private static CanvasElement canvasFromImageData(WindowFrame util, ImageData imageData)
    {
      CanvasElement canvas = util.getDocument().createCanvasElement();
      canvas.setWidth(imageData.getWidth());
      canvas.setHeight(imageData.getHeight());
      CanvasRenderingContext2D ctx = (CanvasRenderingContext2D) canvas.getContext("2d");
      ctx.putImageData(imageData, 0, 0);
      return canvas;
    }
  }
}
