/*
 * Checks what ExportAnimationManager.saveAnimation writes for each format by exporting a small
 * moving-square model to a temporary folder and reading the files back with ImageIO, and also
 * tests the alpha threshold helper on its own. movingSquare builds the model; exportGif and export
 * set the options, call makeConsistent, save under the base path dir/out and open the file picked
 * by the sequence name walk plus a suffix. GIF checks read the frame metadata tree, the other
 * checks the decoded pixels.
 */
package com.seldevel.my2iu.animcompanion;

import static org.junit.jupiter.api.Assertions.*;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationImageSource;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

public class ExportAnimationManagerTest
{
  @TempDir
  Path dir;

  /** A model with one 20x10 animation: a red square moving right over a transparent background. */
  static AnimationModel movingSquare(double... durations)
  {
    AnimationModel model = new AnimationModel();
    AnimationImageSource src = new AnimationImageSource("square.png", false);
    AnimationImage img = new AnimationImage();
    img.width = 4;
    img.height = 4;
    img.data = new int[16];
    // Every pixel of the 4x4 image is opaque red, so in frame n the square covers x n*5 to n*5+3
    // and y 3 to 6.
    Arrays.fill(img.data, 0xffff0000);
    src.addImage(img);
    model.imageSources.add(src);
    AnimationSequence anim = new AnimationSequence();
    anim.setName("walk");
    anim.setWidth(20);
    anim.setHeight(10);
    // One frame per duration, so the number of arguments fixes the frame count; frame n's square
    // sits n * 5 pixels further right.
    AnimationFrame[] frames = new AnimationFrame[durations.length];
    for (int n = 0; n < durations.length; n++)
    {
      AnimationLayer layer = new AnimationLayer();
      layer.setImage(img);
      layer.setAffineTransform(CanvasMatrix.translateMatrix(n * 5, 3));
      frames[n] = new AnimationFrame();
      frames[n].setNewLayerSet(Arrays.asList(layer));
      frames[n].setDuration(durations[n]);
    }
    anim.setNewFrameSet(Arrays.asList(frames));
    model.animations.add(anim);
    return model;
  }

  static IIOMetadataNode control(ImageReader reader, int frame) throws Exception
  {
    // The image metadata in the standard GIF tree format; its GraphicControlExtension node carries
    // the frame's delay, transparency flag and disposal method.
    IIOMetadataNode root = (IIOMetadataNode)reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
    return (IIOMetadataNode)root.getElementsByTagName("GraphicControlExtension").item(0);
  }

  /** Exports the moving square as an animated GIF and opens a reader on it. */
  ImageReader exportGif(boolean transparent, double... durations) throws Exception
  {
    ExportAnimationOptions options = new ExportAnimationOptions();
    options.format = ExportAnimationOptions.ExportFormat.ANIMATED_GIF;
    options.useTransparency = transparent;
    options.makeConsistent();
    File base = dir.resolve("out").toFile();
    ExportAnimationManager.saveAnimation(base, movingSquare(durations), options);
    // The file name is the base path, a dash, the sequence name and the extension; the reader and
    // its stream stay open, and each caller closes the stream when done.
    ImageInputStream in = ImageIO.createImageInputStream(new File(base.getCanonicalPath() + "-walk.gif"));
    ImageReader reader = ImageIO.getImageReaders(in).next();
    reader.setInput(in);
    return reader;
  }

  @Test
  public void animatedGifKeepsFramesDelaysAndTransparency() throws Exception
  {
    ImageReader reader = exportGif(true, 0.1, 0.25, 0.5);
    assertEquals(3, reader.getNumImages(true));
    assertEquals(20, reader.getWidth(0));
    assertEquals(10, reader.getHeight(0));
    // Durations in seconds become GIF delays in hundredths: 0.1, 0.25 and 0.5 give 10, 25 and 50.
    String[] delays = { "10", "25", "50" };
    for (int n = 0; n < 3; n++)
    {
      IIOMetadataNode control = control(reader, n);
      assertEquals(delays[n], control.getAttribute("delayTime"));
      assertEquals("TRUE", control.getAttribute("transparentColorFlag"));
      assertEquals("restoreToBackgroundColor", control.getAttribute("disposalMethod"));
    }
    // The corner is transparent, the square is red
    assertEquals(0, reader.read(0).getRGB(0, 0) >>> 24);
    // In frame 1 the square spans x 5 to 8 and y 3 to 6, so 6,4 lies inside it.
    assertEquals(0xffff0000, reader.read(1).getRGB(6, 4));
    ((ImageInputStream)reader.getInput()).close();
  }

  @Test
  public void opaqueGifHasNoTransparentIndex() throws Exception
  {
    ImageReader reader = exportGif(false, 0.1);
    assertEquals("FALSE", control(reader, 0).getAttribute("transparentColorFlag"));
    // Without transparency the uncovered corner comes out opaque black with these options.
    assertEquals(0xff000000, reader.read(0).getRGB(0, 0));
    ((ImageInputStream)reader.getInput()).close();
  }

  BufferedImage export(ExportAnimationOptions options, String suffix, double... durations) throws Exception
  {
    options.makeConsistent();
    File base = dir.resolve("out").toFile();
    ExportAnimationManager.saveAnimation(base, movingSquare(durations), options);
    // suffix carries the frame number and extension, such as 000.png for the first frame.
    return ImageIO.read(new File(base.getCanonicalPath() + "-walk" + suffix));
  }

  @Test
  public void resizeRoundsUp() throws Exception
  {
    ExportAnimationOptions options = new ExportAnimationOptions();
    options.resizeRatio = 0.55;
    BufferedImage frame = export(options, "000.png", 0.1);
    // 20 * 0.55 gives 11 and 10 * 0.55 gives 5.5, which becomes 6.
    assertEquals(11, frame.getWidth());
    assertEquals(6, frame.getHeight());
  }

  @Test
  public void alphaThresholdMakesPixelsClearOrSolid()
  {
    ExportAnimationManager.ImageBuffer buf = new ExportAnimationManager.JavaImageOperations()
        .createBufferFromRawData(new int[] { 0x64ff0000, 0x80ff0000, 0xc800ff00 }, 3, 1);
    // With a cutoff of 128, alpha 0x64 (100) and 0x80 (128) both drop to 0 and 0xc8 (200) rises to
    // 0xff; the colour bits stay unchanged.
    ExportAnimationManager.thresholdAlpha(buf, 128);
    assertArrayEquals(new int[] { 0x00ff0000, 0x00ff0000, 0xff00ff00 }, buf.extractImageData());
  }

  @Test
  public void borderTrimKeepsEveryFrameTheSameSize() throws Exception
  {
    ExportAnimationOptions options = new ExportAnimationOptions();
    options.trimTransparentBorder = true;
    BufferedImage first = export(options, "000.png", 0.1, 0.1);
    BufferedImage second = ImageIO.read(new File(dir.resolve("out").toFile().getCanonicalPath() + "-walk001.png"));
    // The square moves from x 0 to x 5, so both frames cover x 0..8 and y 3..6
    assertEquals(9, first.getWidth());
    assertEquals(4, first.getHeight());
    assertEquals(9, second.getWidth());
    assertEquals(4, second.getHeight());
    // After trimming, x 0 is the old x 0 and y 0 the old y 3, so the first frame's square starts
    // in the corner and ends at x 3, leaving x 8 clear, while in the second frame it covers x 5 to
    // 8.
    assertEquals(0xffff0000, first.getRGB(0, 0));
    assertEquals(0, first.getRGB(8, 0) >>> 24);
    assertEquals(0xffff0000, second.getRGB(8, 3));
  }

  @Test
  public void backgroundColourFillsWithoutTransparency() throws Exception
  {
    ExportAnimationOptions options = new ExportAnimationOptions();
    options.useTransparency = false;
    options.trimTransparentBorder = true;
    options.backgroundColor = new Color(0, 0, 255);
    BufferedImage frame = export(options, "000.png", 0.1);
    // With a background colour and no transparency the frame keeps its full 20-pixel width
    // although trimTransparentBorder is set, and blue fills wherever no layer draws.
    assertEquals(20, frame.getWidth());
    assertEquals(0xff0000ff, frame.getRGB(19, 0));
    assertEquals(0xffff0000, frame.getRGB(1, 4));
  }

  @Test
  public void jpegFramesHaveNoAlpha() throws Exception
  {
    ExportAnimationOptions options = new ExportAnimationOptions();
    options.format = ExportAnimationOptions.ExportFormat.JPEG;
    options.backgroundColor = Color.WHITE;
    BufferedImage frame = export(options, "000.jpg", 0.1, 0.1);
    // JPEG has no alpha channel, so the transparent corner takes the white background.
    assertFalse(frame.getColorModel().hasAlpha());
    assertTrue(new File(dir.resolve("out").toFile().getCanonicalPath() + "-walk001.jpg").exists());
    Color corner = new Color(frame.getRGB(19, 0));
    // JPEG compression is lossy, so the colours are checked within ranges rather than exactly.
    assertTrue(corner.getRed() > 240 && corner.getBlue() > 240, corner.toString());
    Color square = new Color(frame.getRGB(1, 4));
    assertTrue(square.getRed() > 200 && square.getBlue() < 60, square.toString());
  }
}
