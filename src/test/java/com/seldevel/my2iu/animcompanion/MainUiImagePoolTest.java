/*
 * Exercises the image pool of the main window: adding image files, unlinking, relinking and
 * deleting whole sources, the options of single images (unlink, delete, replace), and rereading
 * linked files when the window gets focus. Images are real 3 by 3 files written into the temporary
 * folder and loaded with ImageLoader; open builds a model around them, opens the window and waits
 * until the pool shows one button per image, so later clicks find their buttons. Steps select pool
 * buttons by index, relying on their order matching getAllImages.
 */
package com.seldevel.my2iu.animcompanion;

import static com.seldevel.my2iu.animcompanion.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationImageSource;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.web.WebEngine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainUiImagePoolTest
{
  /**
   * JUnit makes a fresh folder for each test, so files written by png don't carry over between
   * tests.
   */
  @TempDir
  Path dir;
  MainUi main;
  WebEngine engine;

  /** Opens the main window on a model holding the files as linked sources and one animation whose frames use the images. */
  void open(File... files) throws Exception
  {
    AnimationModel model = new AnimationModel();
    List<AnimationFrame> frames = new ArrayList<>();
    for (File f : files)
    {
      AnimationImageSource src = new ImageLoader().loadImages(f);
      model.imageSources.add(src);
      AnimationFrame frame = new AnimationFrame();
      AnimationLayer layer = new AnimationLayer();
      layer.setImage(src.getImages().get(0));
      frame.setNewLayerSet(Arrays.asList(layer));
      frames.add(frame);
    }
    AnimationSequence anim = new AnimationSequence();
    anim.setName("Walk");
    anim.setWidth(10);
    anim.setHeight(10);
    anim.setNewFrameSet(frames);
    // With no files the empty animation is left out, so the model starts with no animations.
    if (files.length > 0) model.animations.add(anim);
    main = openMain(model);
    engine = frameOf(main).engine;
    // The pool's buttons are polled with waitFor rather than counted at once, until there is one
    // button per image in the model.
    int images = model.getAllImages().size();
    waitFor("pool", () -> count(engine, ".chooseImageButton") == images);
  }

  File png(String name, int argb) throws Exception
  {
    // A 3 by 3 image of one colour; writing the same name again replaces the file, which
    // focusRereadsLinkedFiles uses to change a linked file.
    return writeImage(dir.resolve(name).toFile(), "png", 3, 3, argb);
  }

  AnimationImage layerImage(int frame)
  {
    // open gives each file one frame with one layer, so the frame index equals the file's index.
    return main.model.getAnimation(0).getFrame(frame).getLayer(0).getImage();
  }

  String text(String selector, int index)
  {
    // The selector is pasted into a single-quoted JavaScript string, so it must not itself contain
    // a single quote.
    return (String)js(engine, "document.querySelectorAll('" + selector + "')[" + index + "].textContent");
  }

  @AfterEach
  void close()
  {
    // main stays null if a test fails before open returns, and then there is no stage to close.
    if (main != null) onFx(() -> { frameOf(main).stage.close(); return null; });
  }

  @Test
  public void addImageLoadsEveryChosenFileAsLinkedSource() throws Exception
  {
    open();
    // These are the files the add-image action loads next: a PNG, a JPEG, a GIF and a layered PSD.
    frameOf(main).filesToOpen = Arrays.asList(png("a.png", 0xff00ff00),
        writeImage(dir.resolve("b.jpg").toFile(), "jpg", 3, 3, 0xff808080),
        writeImage(dir.resolve("c.gif").toFile(), "gif", 3, 3, 0xff0000ff),
        writeLayeredPsd(dir.resolve("d.psd").toFile()));
    click(engine, "#addImage");
    // Four files give five buttons because the PSD yields two images, Body/Arm and Head, while the
    // others yield one each.
    waitFor("pool", () -> count(engine, ".chooseImageButton") == 5);
    assertEquals(4, main.model.numImageSources());
    for (AnimationImageSource src : main.model.getImageSources())
      assertTrue(src.isFromFile());
    // One group per source, so the PSD's two images share a group.
    assertEquals(4, count(engine, ".imagePoolGroup"));
    assertEquals("d.psd", text(".imagePoolGroupFileName", 3));
    assertEquals("Body/Arm", text(".chooseImageButtonText", 3));
    assertEquals("Head", text(".chooseImageButtonText", 4));
    // A group with its transparency locked still names the layers inside it
    AnimationImageSource locked = new ImageLoader().loadImages(writeLayeredPsd(dir.resolve("e.psd").toFile(), 0x19));
    // The layer name joins the group name and the layer name with a slash.
    assertEquals("Body/Arm", locked.getImages().get(0).layerString);
  }

  @Test
  public void batchNamingAnImageTwiceStillFinishes() throws Exception
  {
    open(png("a.png", 0xffff0000));
    AnimationImage a = layerImage(0);
    // A one-element array so the listener lambda can set the flag.
    boolean[] done = { false };
    onFx(() -> {
      main.imagesUi.addImageCreationListener(() -> done[0] = true);
      // The same image is listed twice; the test passes only if the listener still gets called
      // once the batch is done.
      main.imagesUi.createImages(main.model, Arrays.asList(a, a));
      return null;
    });
    waitFor("the batch's listeners", () -> done[0]);
  }

  @Test
  public void sourceUnlinkRelinkAndDelete() throws Exception
  {
    open(png("a.png", 0xffff0000), png("b.png", 0xff00ff00));
    AnimationImageSource a = main.model.getImageSources().get(0);
    assertEquals("\u26ad", text(".imagePoolGroupLinked", 0));
    // Unlinking the first source clears its file link, marks its images unsynced and changes the
    // markers on the page.
    click(engine, "a.imagePoolGroupUnlink", 0);
    assertFalse(a.isFromFile());
    assertTrue(a.getImages().get(0).isUnsynced);
    assertEquals("-", text(".imagePoolGroupLinked", 0));
    assertEquals("\u26ac\u26ac", text("div.chooseImageButtonLinkIndicator", 0));

    File blue = png("blue.png", 0xff0000ff);
    // Relinking the unlinked source to another file takes that file's canonical path and rereads
    // its pixels into the layer's image.
    frameOf(main).filesToOpen = Arrays.asList(blue);
    click(engine, "a.imagePoolGroupRelink", 0);
    assertTrue(a.isFromFile());
    assertEquals(blue.getCanonicalPath(), a.getFileName());
    assertEquals(0xff0000ff, layerImage(0).data[0]);
    // The pool's copy of the relinked image appears later than the model change, so this waits for
    // it.
    waitFor("relinked image", () -> main.imagesUi.hasImage(layerImage(0)));

    // Deletes the second source; frame 1's only layer used its image, so that layer goes as well.
    click(engine, "a.imagePoolGroupDelete", 1);
    assertEquals(1, main.model.numImageSources());
    assertEquals(0, main.model.getAnimation(0).getFrame(1).numLayers());
    assertEquals(1, count(engine, ".imagePoolGroup"));
  }

  @Test
  public void imageOptionsUnlinkDeleteAndReplace() throws Exception
  {
    open(png("a.png", 0xffff0000), png("b.png", 0xff00ff00), png("c.png", 0xff0000ff));
    // The link indicator opens the image's options panel and Cancel hides it, which the inline
    // display style shows.
    click(engine, "a.chooseImageButtonLinkIndicator", 0);
    assertEquals("block", js(engine, "document.querySelectorAll('.chooseImageButtonOptions')[0].style.display"));
    click(engine, "a.chooseImageButtonCancel", 0);
    assertEquals("none", js(engine, "document.querySelectorAll('.chooseImageButtonOptions')[0].style.display"));

    // Unlinking moves the image into an unlinked source named after its file
    AnimationImage a = layerImage(0);
    click(engine, "a.chooseImageButtonUnlink", 0);
    assertFalse(a.source.isFromFile());
    assertEquals("a.png", a.source.getFileName());
    assertTrue(a.isUnsynced);

    // Deleting an unlinked image takes its layers with it
    int index = main.model.getAllImages().indexOf(a);
    click(engine, "a.chooseImageButtonDelete", index);
    assertEquals(0, main.model.getAnimation(0).getFrame(0).numLayers());

    // Replace the image of frame 1 with that of frame 2, removing the old one from its source
    AnimationImage b = layerImage(1);
    AnimationImage c = layerImage(2);
    // Indices are looked up again because the delete changed the contents of getAllImages.
    click(engine, "a.chooseImageButtonReplace", main.model.getAllImages().indexOf(b));
    waitFor("replace screen", () -> exists(engine, "#removeAfterReplace"));
    // Setting checked from script fires no change event, so the replace action has to read the
    // box's state when an image is chosen.
    js(engine, "document.querySelector('#removeAfterReplace').checked = true");
    // Choosing c finishes the replace: frame 1's layer gets c, b leaves its source, and the list
    // screen returns.
    click(engine, "div.chooseImageButton", main.model.getAllImages().indexOf(c));
    assertTrue(exists(engine, "#animationList"));
    assertSame(c, layerImage(1));
    assertFalse(b.source.getImages().contains(b));

    // Back from the replace screen changes nothing
    click(engine, "a.chooseImageButtonReplace", 0);
    click(engine, "td.headingBack a");
    assertTrue(exists(engine, "#animationList"));
    assertSame(c, layerImage(1));
  }

  @Test
  public void focusRereadsLinkedFiles() throws Exception
  {
    File a = png("a.png", 0xffff0000);
    File b = png("b.png", 0xff00ff00);
    open(a, b);
    AnimationImage oldA = layerImage(0);
    // Rewrites a.png in blue and removes b.png while the window is open.
    png("a.png", 0xff0000ff);
    assertTrue(b.delete());
    // The focus event rereads the linked files before the next line runs, since the assertions
    // after it don't wait.
    js(engine, "window.dispatchEvent(new Event('focus'))");
    AnimationImage newA = layerImage(0);
    // The changed file gives a new image object that replaces the old one in both the layer and
    // its source.
    assertNotSame(oldA, newA);
    assertEquals(0xff0000ff, newA.data[0]);
    assertSame(newA, main.model.getImageSources().get(0).getImages().get(0));
    // b.png is gone, so its image stays but is marked unsynced.
    assertTrue(layerImage(1).isUnsynced);
    // The pool shows the new pixels only after the image has been made, so this waits until the
    // first button's src matches it.
    waitFor("new pixels in the pool", () -> main.imagesUi.hasImage(newA)
        && js(engine, "document.querySelectorAll('.chooseImageButton img')[0].src").equals(main.imagesUi.getImage(newA).getSrc()));
    assertEquals("\u26ac\u26ac", text("div.chooseImageButtonLinkIndicator", 1));
  }
}
