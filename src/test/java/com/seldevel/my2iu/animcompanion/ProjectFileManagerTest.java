/*
 * Checks ProjectFileManager's conversion between an AnimationModel and project JSON, its reading
 * of an older format that kept one flat image pool, and resyncModelWithFile, which matches
 * reloaded images to the ones layers already use. Models are built by hand with small helpers;
 * images are one pixel high per pixel value, so their pixel values double as identities in the
 * resync test. Image paths are checked against the project file's folder, since linked files are
 * stored relative to it.
 */
package com.seldevel.my2iu.animcompanion;

import static org.junit.jupiter.api.Assertions.*;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationImageSource;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;

import elemental.json.Json;
import elemental.json.JsonObject;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solneren.my2iu.gradients.elemental.JavaOpaqueFile;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

public class ProjectFileManagerTest
{
  @TempDir
  Path dir;

  /**
   * Width is the number of pixels given and height is 1; data holds the varargs array itself.
   */
  static AnimationImage image(String layerString, int layerIndex, int... pixels)
  {
    AnimationImage img = new AnimationImage();
    img.layerString = layerString;
    img.layerIndex = layerIndex;
    img.width = pixels.length;
    img.height = 1;
    img.data = pixels;
    return img;
  }

  static AnimationLayer layer(AnimationImage img, CanvasMatrix transform)
  {
    AnimationLayer layer = new AnimationLayer();
    layer.setImage(img);
    layer.setAffineTransform(transform);
    return layer;
  }

  @Test
  public void saveAndLoadRoundTrip() throws Exception
  {
    File imageFile = new File(dir.toFile(), "art/walk.png");
    AnimationModel model = new AnimationModel();
    // true makes a linked source, written under the key file; the false one below is written under
    // oldfile.
    AnimationImageSource linked = new AnimationImageSource(imageFile.getAbsolutePath(), true);
    AnimationImage arm = image("Body/Arm", 2, 0xffff0000, 0x00000000);
    arm.x = 3;
    linked.addImage(arm);
    AnimationImageSource unlinked = new AnimationImageSource("old.png", false);
    AnimationImage head = image("", 0, 0x800000ff);
    unlinked.addImage(head);
    model.imageSources.addAll(Arrays.asList(linked, unlinked));
    AnimationSequence anim = new AnimationSequence();
    anim.setName("Walk");
    anim.setWidth(64);
    anim.setHeight(32);
    AnimationFrame frame = new AnimationFrame();
    // The constructor's arguments land in m11, m21, m12, m22, m13, m23 in that order, as the last
    // assertion checks.
    AnimationLayer hidden = layer(head, new CanvasMatrix(1, 2, 3, 4, 5, 6));
    hidden.setVisible(false);
    frame.setNewLayerSet(Arrays.asList(layer(arm, CanvasMatrix.translateMatrix(7, 8)), hidden));
    frame.setDuration(0.25);
    anim.setNewFrameSet(Arrays.asList(frame));
    model.animations.add(anim);

    File projectFile = new File(dir.toFile(), "projects/walk.animcompanion");
    // With the image in art and the project in projects, the stored path is ../art/walk.png;
    // building the expected value with File keeps the platform's separator.
    String json = ProjectFileManager.modelToJson(model, projectFile);
    JsonObject doc = Json.parse(json);
    assertEquals(new File("../art/walk.png").getPath(), doc.getArray("imageSourcePool").getObject(0).getString("file"));
    assertEquals("old.png", doc.getArray("imageSourcePool").getObject(1).getString("oldfile"));

    // The project file is passed so relative image paths resolve against its folder.
    AnimationModel loaded = ProjectFileManager.jsonToModel(json, new JavaOpaqueFile(projectFile));
    AnimationImageSource loadedLinked = loaded.getImageSources().get(0);
    assertTrue(loadedLinked.isFromFile());
    // The loaded path can still hold the .. step, so it is normalized before comparing.
    assertEquals(imageFile.toPath(), Path.of(loadedLinked.getFileName()).normalize());
    assertFalse(loaded.getImageSources().get(1).isFromFile());
    assertEquals("old.png", loaded.getImageSources().get(1).getFileName());
    AnimationImage loadedArm = loadedLinked.getImages().get(0);
    assertEquals("Body/Arm", loadedArm.layerString);
    assertEquals(2, loadedArm.layerIndex);
    assertEquals(3, loadedArm.x);
    assertArrayEquals(arm.data, loadedArm.data);
    assertArrayEquals(head.data, loaded.getImageSources().get(1).getImages().get(0).data);

    AnimationSequence loadedAnim = loaded.getAnimation(0);
    assertEquals("Walk", loadedAnim.getName());
    assertEquals(64, loadedAnim.getWidth());
    assertEquals(32, loadedAnim.getHeight());
    AnimationFrame loadedFrame = loadedAnim.getFrame(0);
    assertEquals(0.25, loadedFrame.getDuration());
    // The layer points to the same image object the source holds, not a copy.
    assertSame(loadedArm, loadedFrame.getLayer(0).getImage());
    assertEquals(7, loadedFrame.getLayer(0).getAffineTransform().getM13());
    AnimationLayer loadedHidden = loadedFrame.getLayer(1);
    assertFalse(loadedHidden.isVisible());
    CanvasMatrix m = loadedHidden.getAffineTransform();
    assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6 }, new double[] { m.getM11(), m.getM21(), m.getM12(), m.getM22(), m.getM13(), m.getM23() });
  }

  @Test
  public void loadsLegacyImagePoolWithTranslatedLayers() throws Exception
  {
    // imageToJson supplies a png string for a one-pixel image, reused for every pool entry below.
    String png = ProjectFileManager.imageToJson(image("", 0, 0xff00ff00), new File("x")).getString("png");
    // Entries 0 and 2 both name walk.png and merge into one linked source of two images; entry 1,
    // with oldfile, becomes a separate unlinked source. Layers point at pool entries by index and
    // give their offset as x and y.
    String json = "{\"imagePool\": ["
        + "{\"file\": \"walk.png\", \"layerIndex\": 0, \"x\": 0, \"y\": 0, \"width\": 1, \"height\": 1, \"png\": \"" + png + "\"},"
        + "{\"oldfile\": \"old.png\", \"layerString\": \"Head\", \"layerIndex\": 1, \"x\": 2, \"y\": 0, \"width\": 1, \"height\": 1, \"png\": \"" + png + "\"},"
        + "{\"file\": \"walk.png\", \"layerIndex\": 1, \"x\": 0, \"y\": 0, \"width\": 1, \"height\": 1, \"png\": \"" + png + "\"}],"
        + "\"animations\": [{\"name\": \"Old\", \"width\": 10, \"height\": 10, \"frames\": [{\"layers\": ["
        + "{\"image\": 2, \"x\": 3, \"y\": 4}, {\"image\": 1, \"x\": 0, \"y\": 0, \"isVisible\": false}]}]}]}";
    File projectFile = new File(dir.toFile(), "legacy.animcompanion");
    AnimationModel model = ProjectFileManager.jsonToModel(json, new JavaOpaqueFile(projectFile));

    assertEquals(2, model.numImageSources());
    AnimationImageSource walk = model.getImageSources().get(0);
    assertTrue(walk.isFromFile());
    // The relative walk.png is resolved against the project file's folder.
    assertEquals(new File(dir.toFile(), "walk.png").getAbsolutePath(), walk.getFileName());
    assertEquals(2, walk.getImages().size());
    assertEquals("Head", model.getImageSources().get(1).getImages().get(0).layerString);
    AnimationFrame frame = model.getAnimation(0).getFrame(0);
    // Pool entry 2 was walk.png's second image, so layer 0 gets walk's image 1, and its x = 3, y =
    // 4 become an unscaled translation.
    assertSame(walk.getImages().get(1), frame.getLayer(0).getImage());
    assertEquals(3, frame.getLayer(0).getAffineTransform().getM13());
    assertEquals(4, frame.getLayer(0).getAffineTransform().getM23());
    assertEquals(1, frame.getLayer(0).getAffineTransform().getM11());
    assertFalse(frame.getLayer(1).isVisible());
    // The old frame gives no duration, and it gets 0.1.
    assertEquals(0.1, frame.getDuration());
  }

  @Test
  public void resyncMatchesByNameThenPixelsThenIndex()
  {
    // Old images as layer name, layer index and one pixel: Arm/0/1, Leg/1/2, unnamed/2/3,
    // unnamed/5/4.
    AnimationImage named = image("Arm", 0, 1);
    AnimationImage renamed = image("Leg", 1, 2);
    AnimationImage unnamed = image("", 2, 3);
    AnimationImage gone = image("", 5, 4);
    AnimationImageSource src = new AnimationImageSource("a.psd", true);
    for (AnimationImage img : Arrays.asList(named, renamed, unnamed, gone)) src.addImage(img);
    AnimationModel model = new AnimationModel();
    model.imageSources.add(src);
    AnimationFrame frame = new AnimationFrame();
    frame.setNewLayerSet(new ArrayList<>(Arrays.asList(layer(named, new CanvasMatrix()), layer(unnamed, new CanvasMatrix()),
        layer(renamed, new CanvasMatrix()))));
    AnimationSequence anim = new AnimationSequence();
    anim.setNewFrameSet(Arrays.asList(frame));
    model.animations.add(anim);

    // The named layer changed its pixels, the renamed one kept them, the unnamed one kept its index
    AnimationImage newNamed = image("Arm", 7, 9);
    AnimationImage newRenamed = image("Leg2", 8, 2);
    AnimationImage newUnnamed = image("", 2, 6);
    AnimationImage added = image("", 9, 7);
    // The new images are passed in a different order from the old ones, so the result's order
    // comes from the matching rather than from this list.
    List<AnimationImage> changed = ProjectFileManager.resyncModelWithFile(model, null, src,
        Arrays.asList(added, newUnnamed, newRenamed, newNamed));

    assertSame(newNamed, frame.getLayer(0).getImage());
    assertSame(newUnnamed, frame.getLayer(1).getImage());
    assertSame(newRenamed, frame.getLayer(2).getImage());
    // Each replacement takes its old image's place, the unmatched old image stays in its place,
    // and the unmatched new one is appended.
    assertEquals(Arrays.asList(newNamed, newRenamed, newUnnamed, gone, added), src.getImages());
    // gone is kept in the source but marked unsynced.
    assertTrue(gone.isUnsynced);
    // The returned list holds all four new images, including added, and not gone.
    assertEquals(4, changed.size());
    assertTrue(changed.containsAll(Arrays.asList(newNamed, newRenamed, newUnnamed, added)));
  }
}
