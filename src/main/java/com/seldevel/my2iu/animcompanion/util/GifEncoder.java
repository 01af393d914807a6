package com.seldevel.my2iu.animcompanion.util;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Writes a looping animated GIF one palettized frame at a time. The delay, disposal and
 * transparency set before addFrame apply to that frame only, so every frame keeps its own.
 */
public class GifEncoder
{
  static final String METADATA_FORMAT = "javax_imageio_gif_image_1.0";
  static final String[] DISPOSAL_METHODS = { "none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious" };

  OutputStream file;
  ImageOutputStream out;
  ImageWriter writer;
  boolean transparent = false;
  int transparentIndex = 0;
  /** In milliseconds */
  int delay = 0;
  int dispose = 0;
  boolean isFirstFrame = true;

  /**
   * Opens the file for writing. Returns false when the file can't be opened.
   */
  public boolean start(String path)
  {
    Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
    if (!writers.hasNext()) return false;
    try
    {
      file = new FileOutputStream(path);
    }
    catch (IOException e)
    {
      return false;
    }
    out = new MemoryCacheImageOutputStream(file);
    writer = writers.next();
    writer.setOutput(out);
    try
    {
      writer.prepareWriteSequence(null);
    }
    catch (IOException e)
    {
      return false;
    }
    return true;
  }

  public void setTransparent(boolean transparent, int index)
  {
    this.transparent = transparent;
    this.transparentIndex = index;
  }

  public void setDelay(int ms)
  {
    this.delay = ms;
  }

  /**
   * GIF disposal code: 0 none, 1 leave in place, 2 restore to background, 3 restore to previous.
   */
  public void setDispose(int code)
  {
    this.dispose = code;
  }

  /**
   * Adds a frame of width x height palette indices into colors.
   */
  public void addFrame(byte[] pixels, IndexColorModel colors, int width, int height) throws IOException
  {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colors);
    img.getRaster().setDataElements(0, 0, width, height, pixels);

    IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
    IIOMetadataNode root = (IIOMetadataNode)metadata.getAsTree(METADATA_FORMAT);
    IIOMetadataNode control = child(root, "GraphicControlExtension");
    control.setAttribute("disposalMethod", DISPOSAL_METHODS[dispose]);
    control.setAttribute("userInputFlag", "FALSE");
    control.setAttribute("transparentColorFlag", transparent ? "TRUE" : "FALSE");
    control.setAttribute("transparentColorIndex", Integer.toString(transparent ? transparentIndex : 0));
    // GIF delays are in hundredths of a second
    control.setAttribute("delayTime", Integer.toString(Math.round(delay / 10.0f)));
    if (isFirstFrame)
    {
      // Loop forever
      IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
      loop.setAttribute("applicationID", "NETSCAPE");
      loop.setAttribute("authenticationCode", "2.0");
      loop.setUserObject(new byte[] { 1, 0, 0 });
      child(root, "ApplicationExtensions").appendChild(loop);
      isFirstFrame = false;
    }
    metadata.setFromTree(METADATA_FORMAT, root);
    writer.writeToSequence(new IIOImage(img, null, metadata), null);
  }

  private static IIOMetadataNode child(IIOMetadataNode root, String name)
  {
    for (int n = 0; n < root.getLength(); n++)
    {
      if (root.item(n).getNodeName().equals(name))
        return (IIOMetadataNode)root.item(n);
    }
    IIOMetadataNode node = new IIOMetadataNode(name);
    root.appendChild(node);
    return node;
  }

  /**
   * Ends the animation and closes the file.
   */
  public void finish() throws IOException
  {
    try
    {
      writer.endWriteSequence();
      out.close();
    }
    finally
    {
      writer.dispose();
      file.close();
    }
  }
}
