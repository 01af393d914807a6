/*
 * Reads and writes animation projects as JSON and keeps track of the file a project is saved in.
 * modelToJson writes an "imageSourcePool", where each source holds its images as base64 PNG data
 * URIs, and then "animations", whose layers point at images by source index and by index within
 * that source. jsonToModel reverses this and also accepts an older layout with a flat "imagePool",
 * whose layers index one global image list. An instance holds only the save location: open sets it
 * on a new manager, saveAs replaces it, and save falls back to saveAs when it is null. The static
 * resync methods reload linked image files and match the loaded images to the existing ones by
 * layer string, then by identical pixels, then by layer index.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationImageSource;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.model.UndoManager;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.solneren.my2iu.gradients.elemental.Base64EncoderDecoder;
import org.solneren.my2iu.gradients.elemental.JavaOpaqueFile;
import org.solneren.my2iu.gradients.elemental.OpaqueFile;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

/**
 * Keeps track of where a project is saved, and handles loading and saving
 * projects as json files.
 */
public class ProjectFileManager
{
  /**
   * Null until the project has a file; open sets it on the manager it creates, saveAs replaces it,
   * and save writes to it.
   */
  OpaqueFile savedLocation;
  
  public String getFileName()
  {
    // A project that was never opened from or saved to a file reports "Untitled".
    if (savedLocation == null)
      return "Untitled";
    else
      return savedLocation.getName();
  }
  
  public static String getDefaultFileExtension()
  {
    return ".animcompanion";
  }

  /**
   * Pairs the parsed model with a manager that already points at the opened file, so a later save
   * writes back there without asking for a location.
   */
  public static class OpenedProject
  {
    ProjectFileManager fileManager;
    AnimationModel model;
  }
  
  /**
   * Shows an open dialog; after the user picks a file, reads it asynchronously, parses it and
   * hands the result to opener. Read and parse errors are thrown from the callbacks as
   * UncheckedIOException.
   */
  public void open(final WindowFrame frame, final Util.Consumer<OpenedProject> opener)
  {
    frame.openFileDialog(new WindowFrame.FilesChosenCallback() {
      @Override
      public void handleFiles(List<OpaqueFile> files)
      {
        // Only the first chosen file is used.
        final OpaqueFile file = files.get(0);
        // A fresh manager is built, so this manager's own save location is never changed by
        // opening; the caller decides whether to adopt the new one.
        final ProjectFileManager newManager = new ProjectFileManager();
        newManager.savedLocation = file;
        file.readAsText(frame, new Util.Consumer<String>() {
          @Override
          public void accept(String data)
          {
            try {
              // The file is passed in so that linked image paths stored relative to it can be
              // resolved.
              AnimationModel newModel = jsonToModel(data, file);
              OpenedProject newOpenedProject = new OpenedProject();
              newOpenedProject.model = newModel;
              newOpenedProject.fileManager = newManager;
              opener.accept(newOpenedProject);
            } catch (IOException e) {
              // Passed on to the window's error listener, which reports it to the user
              throw new UncheckedIOException(e);
            }
          }
        }, new Util.Consumer<IOException>() {
          @Override
          public void accept(IOException t)
          {
            // The callback cannot throw a checked exception, so read failures are wrapped the same
            // way as parse failures.
            throw new UncheckedIOException(t);
          }
        }
       );
      }
    }, new WindowFrame.FileExtension("Animation Companion Files (*.animcompanion)", "*.animcompanion")
      , new WindowFrame.FileExtension("All Files (*.*)", "*.*")
    );
    
  }
  
  public void save(AnimationModel model, WindowFrame frame)
  {
    // With no location yet, saving behaves like Save As and asks for a file.
    if (savedLocation == null)
      saveAs(model, frame);
    else
      doSave(savedLocation, model, frame);
  }
  
  private static void doSave(OpaqueFile savedLocation, AnimationModel model, WindowFrame frame)
  {
    // Works only with a JavaOpaqueFile; any other OpaqueFile makes this cast throw
    // ClassCastException.
    File file = ((JavaOpaqueFile)savedLocation).getFile();
    // The file is overwritten and written as UTF-8; try-with-resources closes the writer before
    // the stream.
    try (FileOutputStream out = new FileOutputStream(file);
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        )
    {
      // The target file is passed so linked image paths are written relative to its directory.
      writer.write(modelToJson(model, file));
    } catch (IOException e) {
      // Write failures are reported to the user here and not thrown, so the caller cannot tell
      // whether the save succeeded.
      e.printStackTrace();
      AnimCompanion.showErrorReport(e, model);
    }
  }


  public void saveAs(AnimationModel model, WindowFrame frame)
  {
    File file = frame.saveFileDialog(new WindowFrame.FileExtension("Animation Companion Files (*.animcompanion)", "*.animcompanion")
        , new WindowFrame.FileExtension("All Files (*.*)", "*.*"));
    // A cancelled dialog returns null, leaving the save location as it was and writing nothing.
    if (file == null) return;
    // The new location is kept before writing, so it remains the save location even if the write
    // then fails.
    savedLocation = new JavaOpaqueFile(file);
    doSave(savedLocation, model, frame);
  }
  
  /**
   * Official for saving the model to json. For certain types of json
   * manipulation (such as handling linked images), we'll need to know
   * the file that the model will get saved in
   */
  public static String modelToJson(AnimationModel model, File modelLocation) throws IOException
  {
    // The layers written later refer to images only by number, so the two index maps filled in
    // this loop must be complete before any animation is written.
    JsonObject modelOut = Json.createObject();
    
    // First save all of the images, carefully preserving the order so
    // that we can track the index of each image.
    Map<AnimationImageSource, Integer> imageSourceToIndexMapping = new HashMap<>();
    // Holds each image's position within its own source, not a global position, so images in two
    // different sources can both map to 0.
    Map<AnimationImage, Integer> imageToIndexMapping = new HashMap<>();
    JsonArray imageSources = Json.createArray();
    for (AnimationImageSource imageSource: model.getImageSources())
    {
      // Each source's index is the array length just before it is appended, so the first source
      // gets 0, the second 1, and so on.
      imageSourceToIndexMapping.put(imageSource, imageSources.length());
      imageSources.set(imageSources.length(), imageSourceToJson(imageSource, modelLocation, imageToIndexMapping));
    }
    modelOut.put("imageSourcePool", imageSources);
    
    // Save out the animations
    JsonArray animations = Json.createArray();
    // Every layer's image, and that image's source, must be among the model's image sources;
    // otherwise the map lookup in animationToJson yields null and intValue throws.
    for (AnimationSequence anim: model.getAnimations())
    {
      animations.set(animations.length(), animationToJson(anim, imageSourceToIndexMapping, imageToIndexMapping));
    }
    modelOut.put("animations", animations);
    return modelOut.toJson();
  }

  private static JsonObject imageSourceToJson(AnimationImageSource imageSource, File modelLocation, Map<AnimationImage, Integer> imageToIndexMapping) throws IOException
  {
    // Relative paths for linked images are computed against the directory that holds the project
    // file.
    Path modelDir = modelLocation.toPath().getParent();
    // Root directory corner case when a file in the filesystem roots
    // is passed in (like the root directory itself)
    if (modelDir == null)
      modelDir = Paths.get("");

    JsonObject imageSourceOut = Json.createObject();
    // Linked files are stored relative to the model's directory
    if (imageSource.isFromFile())
    {
      // For example, a project at /a/b/p.animcompanion linking /a/img/x.png stores "../img/x.png",
      // so moving the project together with its images keeps the link working.
      imageSourceOut.put("file", modelDir.relativize(Paths.get(imageSource.getFileName()).toAbsolutePath()).toString());
    }
    else
    {
      // Sources not linked to a file keep their name as-is under "oldfile"; loading never resolves
      // this name against the project location.
      imageSourceOut.put("oldfile", imageSource.getFileName());
    }
    
    JsonArray imagesOut = Json.createArray();
    for (AnimationImage image: imageSource.getImages())
    {
      // Images are numbered within the source in list order, and jsonToImageSource adds them back
      // in that same order, so these indices stay valid after loading.
      imageToIndexMapping.put(image, imagesOut.length());
      imagesOut.set(imagesOut.length(), imageToJson(image, modelLocation));
    }
    imageSourceOut.put("images", imagesOut);
    
    return imageSourceOut;
  }
  
  /**
   * Stores the image's position, size and layer info, plus its pixels encoded as a PNG data URI.
   */
  protected static JsonObject imageToJson(AnimationImage image, File modelLocation) throws IOException
  {
    JsonObject imgOut = Json.createObject();
    imgOut.put("layerString", image.layerString);
    imgOut.put("layerIndex", image.layerIndex);
    imgOut.put("x", image.x);
    imgOut.put("y", image.y);
    imgOut.put("width", image.width);
    imgOut.put("height", image.height);
    // TYPE_INT_ARGB keeps the alpha channel through the PNG round trip.
    BufferedImage img = new BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB);
    // data holds width*height ARGB ints row by row (scansize equals width), so a 2x3 image needs 6
    // ints.
    img.setRGB(0, 0, image.width, image.height, image.data, 0, image.width);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    imgOut.put("png", Base64EncoderDecoder.encodeDataURIBase64("image/png", out.toByteArray()));
    return imgOut;
  }
  
  protected static JsonObject animationToJson(AnimationSequence anim, Map<AnimationImageSource, Integer> imageSourceToIndexMapping, Map<AnimationImage, Integer> imageToIndexMapping)
  {
    JsonObject animOut = Json.createObject();
    animOut.put("name", anim.getName());
    animOut.put("width", anim.getWidth());
    animOut.put("height", anim.getHeight());
    JsonArray framesOut = Json.createArray();
    for (AnimationFrame frame: anim.getFrames())
    {
      JsonObject frameOut = Json.createObject();
      JsonArray layersOut = Json.createArray();
      for (AnimationLayer layer: frame.getLayers())
      {
        JsonObject layerOut = Json.createObject();
        // A layer is stored as a pair: its image's source index and the image's index within that
        // source.
        layerOut.put("imageSrc", imageSourceToIndexMapping.get(layer.getImage().source).intValue());
        layerOut.put("image", imageToIndexMapping.get(layer.getImage()).intValue());
        layerOut.put("isVisible", layer.isVisible());
        JsonArray affineOut = Json.createArray();
        // The six numbers are written in the order M11, M21, M12, M22, M13, M23, and jsonToAnim
        // passes them to CanvasMatrix in that same order. Positions 4 and 5 hold the translation,
        // matching the old-format reader, which builds CanvasMatrix(1, 0, 0, 1, x, y).
        affineOut.set(0, layer.getAffineTransform().getM11());
        affineOut.set(1, layer.getAffineTransform().getM21());
        affineOut.set(2, layer.getAffineTransform().getM12());
        affineOut.set(3, layer.getAffineTransform().getM22());
        affineOut.set(4, layer.getAffineTransform().getM13());
        affineOut.set(5, layer.getAffineTransform().getM23());
        layerOut.put("affine", affineOut);
        layersOut.set(layersOut.length(), layerOut);
      }
      frameOut.put("layers", layersOut);
      frameOut.put("duration", frame.getDuration());
      framesOut.set(framesOut.length(), frameOut);
    }
    animOut.put("frames", framesOut);
    return animOut;
  }


  public static AnimationModel jsonToModel(String data, OpaqueFile modelLocation) throws IOException
  {
    // A document with "imagePool" is read in the older layout; any other document must have
    // "imageSourcePool".
    JsonObject document = Json.parse(data);
    AnimationModel model = new AnimationModel();
    
    // Filled only by the older layout, in file order; old-format layers index into this list
    // instead of naming a source.
    List<AnimationImage> allImages = new ArrayList<>();
    
    // Read in all of the images
    if (document.hasKey("imagePool"))
    {
      // Handle old format
      JsonArray imageSources = document.getArray("imagePool");
      
      for (int n = 0; n < imageSources.length(); n++)
      {
        // Read in the image file
        JsonObject imageSource = imageSources.getObject(n);
        // Each older entry holds a single image; entries with the same filename and kind are
        // grouped into one source.
        jsonToLegacyImage(imageSource, modelLocation, model, allImages);
      }
    }
    else
    {
      JsonArray imageSources = document.getArray("imageSourcePool");
      for (int n = 0; n < imageSources.length(); n++)
      {
        JsonObject imageSource = imageSources.getObject(n);
        model.imageSources.add(jsonToImageSource(imageSource, modelLocation));
      }
    }
    
    // Now read in all of the animations
    JsonArray anims = document.getArray("animations");
    for (int n = 0; n < anims.length(); n++)
    {
      JsonObject animJson = anims.getObject(n);
      // Sources must already be fully read, because layers resolve their images through
      // model.imageSources.
      model.animations.add(jsonToAnim(animJson, model.imageSources, allImages));
    }
    
    return model;
  }

  private static void jsonToLegacyImage(JsonObject imageSource, OpaqueFile modelLocation, AnimationModel model, List<AnimationImage> allImages) throws IOException
  {
    String filename = null;
    boolean isFromFile = false;
    if (imageSource.hasKey("file"))
    {
      // The stored path is resolved against the project file's directory and is not normalized: a
      // project at /a/b/p.animcompanion with "../img/x.png" gives /a/b/../img/x.png.
      filename = ((JavaOpaqueFile)modelLocation).getFile().toPath().resolveSibling(imageSource.getString("file")).toAbsolutePath().toString();
      isFromFile = true;
    }
    else if (imageSource.hasKey("oldfile"))
    {
      filename = imageSource.getString("oldfile");
      isFromFile = false;
    }
    
    AnimationImage image = new AnimationImage();
    // layerString is optional; when it is absent, the image keeps the default that AnimationImage
    // gives it.
    image.layerIndex = (int)imageSource.getNumber("layerIndex");
    if (imageSource.hasKey("layerString"))
      image.layerString = imageSource.getString("layerString");
    image.x = (int)imageSource.getNumber("x");
    image.y = (int)imageSource.getNumber("y");
    image.width = (int)imageSource.getNumber("width");
    image.height = (int)imageSource.getNumber("height");
    // The prefix is removed by its length, so the stored string must start with exactly this PNG
    // data URI prefix.
    byte[] imageData = Base64EncoderDecoder.decodeBase64(imageSource.getString("png").substring("data:image/png;base64,".length()));

    BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageData));
    // The buffer is sized from the stored width and height, and getRGB copies exactly that region
    // out of the decoded PNG.
    image.data = new int[image.width * image.height];
    img.getRGB(0, 0, image.width, image.height, image.data, 0, image.width);
    
    AnimationImageSource imageSrc = null;
    for (AnimationImageSource src: model.getImageSources())
    {
      // The first existing source with the same filename and the same linked/unlinked kind is
      // reused, so several older entries from one file end up in one source.
      if (src.isFromFile() == isFromFile && src.getFileName().equals(filename))
      {
        imageSrc = src;
        break;
      }
    }
    if (imageSrc == null)
    {
      imageSrc = new AnimationImageSource(filename, isFromFile);
      model.imageSources.add(imageSrc);
    }
    imageSrc.addImage(image);
    // Appended in file order, so an old-format layer's "image" number is its position among all
    // older entries.
    allImages.add(image);
  }


  private static AnimationImageSource jsonToImageSource(JsonObject imageSource, OpaqueFile modelLocation) throws IOException
  {
    String filename;
    boolean isFromFile;
    // Without "file", the entry must have "oldfile"; otherwise getString fails on the missing key.
    if (imageSource.hasKey("file"))
    {
      filename = ((JavaOpaqueFile)modelLocation).getFile().toPath().resolveSibling(imageSource.getString("file")).toAbsolutePath().toString();
      isFromFile = true;
    }
    else
    {
      filename = imageSource.getString("oldfile");
      isFromFile = false;
    }
    
    AnimationImageSource src = new AnimationImageSource(filename, isFromFile);

    JsonArray imagesInfo = imageSource.getArray("images");
    // Images are added in array order, so their positions match the per-source indices that
    // imageSourceToJson wrote.
    for (int n = 0; n < imagesInfo.length(); n++)
    {
      JsonObject imageInfo = imagesInfo.getObject(n);
      AnimationImage image = new AnimationImage();
      image.layerIndex = (int)imageInfo.getNumber("layerIndex");
      if (imageInfo.hasKey("layerString"))
        image.layerString = imageInfo.getString("layerString");
      image.x = (int)imageInfo.getNumber("x");
      image.y = (int)imageInfo.getNumber("y");
      image.width = (int)imageInfo.getNumber("width");
      image.height = (int)imageInfo.getNumber("height");
      byte[] imageData = Base64EncoderDecoder.decodeBase64(imageInfo.getString("png").substring("data:image/png;base64,".length()));
  
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageData));
      image.data = new int[image.width * image.height];
      img.getRGB(0, 0, image.width, image.height, image.data, 0, image.width);
      src.addImage(image);
    }

    return src;
  }


  private static AnimationSequence jsonToAnim(JsonObject animJson, List<AnimationImageSource> imageSources, List<AnimationImage> images)
  {
    AnimationSequence anim = new AnimationSequence();
    anim.setName(animJson.getString("name"));
    anim.setWidth((int)animJson.getNumber("width"));
    anim.setHeight((int)animJson.getNumber("height"));

    // Read in the frames
    List<AnimationFrame> newFrames = new ArrayList<>();
    JsonArray animJsonFrames = animJson.getArray("frames");
    for (int k = 0; k < animJsonFrames.length(); k++)
    {
      AnimationFrame frame = new AnimationFrame();
      JsonObject frameJson = animJsonFrames.getObject(k);
      // Duration is optional; when it is missing, the frame keeps its default.
      if (frameJson.hasKey("duration"))
      {
        frame.setDuration(frameJson.getNumber("duration"));
      }
      
      // Read in the layers
      JsonArray layersJson = frameJson.getArray("layers");
      List<AnimationLayer> newLayers = new ArrayList<>();
      for (int l = 0; l < layersJson.length(); l++)
      {
        JsonObject layerJson = layersJson.getObject(l);
        AnimationLayer layer = new AnimationLayer();
        newLayers.add(layer);
        
        // -1 marks an old-format layer without "imageSrc"; its "image" number then indexes the
        // global list. Otherwise imageSrc 1 with image 2 means the third image of the second
        // source.
        int imageSrcIdx = -1;
        if (layerJson.hasKey("imageSrc"))
        {
          imageSrcIdx = (int)layerJson.getNumber("imageSrc");
        }
        int imgIdx = (int)layerJson.getNumber("image");
        if (imageSrcIdx >= 0)
        {
          layer.setImage(imageSources.get(imageSrcIdx).getImages().get(imgIdx));
        }
        else
        {
          layer.setImage(images.get(imgIdx));
        }
        
        // Old-format layers stored only an offset, which becomes an identity matrix with that
        // translation.
        if (layerJson.hasKey("x"))
        {
          // Old format
          layer.setAffineTransform(
              new CanvasMatrix(1, 0, 0, 1, layerJson.getNumber("x"), layerJson.getNumber("y")));
        }
        else
        {
          JsonArray affineJson = layerJson.getArray("affine");
          layer.setAffineTransform(
              new CanvasMatrix(affineJson.getNumber(0), affineJson.getNumber(1), affineJson.getNumber(2)
                  , affineJson.getNumber(3), affineJson.getNumber(4), affineJson.getNumber(5)));
        }
        // Layers saved without "isVisible" keep their default visibility.
        if (layerJson.hasKey("isVisible"))
        {
          layer.setVisible(layerJson.getBoolean("isVisible"));
        }
      }
      // The layers are collected first and set on the frame all at once, and frames are set on the
      // animation the same way below.
      frame.setNewLayerSet(newLayers);
      newFrames.add(frame);
    }
    anim.setNewFrameSet(newFrames);
    return anim;
  }



  public void exportAnimation(AnimationModel model, WindowFrame frame, ExportAnimationOptions options)
  {
    // The export dialog has no extension filter and does not touch the project's save location;
    // cancelling does nothing.
    File file = frame.saveFileDialog();
    if (file == null) return;
    try
    {
      ExportAnimationManager.saveAnimation(file, model, options);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // Export failures are reported the same way as save failures rather than thrown.
      AnimCompanion.showErrorReport(e, model);
    }
  }


  /**
   * Does the same work as the two-argument overload, then passes every changed or added image to
   * imagesForUi so their UI images are created.
   */
  public static void resyncModelWithFiles(AnimationModel model, UndoManager undoManager, ImagesForUi imagesForUi)
  {
    Collection<AnimationImageSource> allSrcs = gatherLinkedImageFiles(model);
    Map<AnimationImageSource, List<AnimationImage>> allImages = loadAllImageFiles(allSrcs);
    List<AnimationImage> newImages = new ArrayList<>();
    for (Map.Entry<AnimationImageSource, List<AnimationImage>> imagesToUpdate: allImages.entrySet())
    {
      newImages.addAll(resyncModelWithFile(model, undoManager, imagesToUpdate.getKey(), imagesToUpdate.getValue()));
    }
    imagesForUi.createImages(model, newImages);
  }
  
  /**
   * Lists all image sources that link to a filename
   */
  public static Collection<AnimationImageSource> gatherLinkedImageFiles(AnimationModel model)
  {
    List<AnimationImageSource> results = new ArrayList<>();
    for (AnimationImageSource imgSrc: model.getImageSources())
    {
      // Only linked sources are reloaded; "oldfile" sources have no file to read again.
      if (imgSrc.isFromFile())
        results.add(imgSrc);
    }
    return results;
  }
  
  /**
   * Loads all of the image sources listed in the files and returns the loaded
   * images. If any image source is missing, then instead an empty list for
   * that image source is returned.
   */
  public static Map<AnimationImageSource,List<AnimationImage>> loadAllImageFiles(Collection<AnimationImageSource> imgSrcs)
  {
    Map<AnimationImageSource,List<AnimationImage>> res = new HashMap<>();
    for (AnimationImageSource imgSrc: imgSrcs)
    {
      String filename = imgSrc.getFileName();
      AnimationImageSource src = null;
      // A fresh loader is used for each file.
      ImageLoader loader = new ImageLoader();
      try
      {
        src = loader.loadImages(new File(filename));
      }
      catch (IOException e)
      {
        // Image failed to load or some other error
      }
      List<AnimationImage> images;
      if (src == null)
        images = new ArrayList<>();
      else
        images = src.getImages();
      // Loaded images are pointed at the model's existing source object rather than the loader's,
      // so source-to-index lookups in the model keep working.
      for (AnimationImage img: images)
      {
        // Link this file with its image source
        img.source = imgSrc;
      }
      res.put(imgSrc, images);
    }
    return res;
  }
  
  /**
   * Resyncs all linked image sources with their files. Retain all layer
   * information so that UI components that try to access the data will
   * still work.
   * 
   * @return list of images that changed
   */
  public static List<AnimationImage> resyncModelWithFiles(AnimationModel model, UndoManager undoManager)
  {
    // Reloads every linked source and gathers the changed or added images from all of them.
    Collection<AnimationImageSource> allSrcs = gatherLinkedImageFiles(model);
    Map<AnimationImageSource, List<AnimationImage>> allImages = loadAllImageFiles(allSrcs);
    List<AnimationImage> newImages = new ArrayList<>();
    for (Map.Entry<AnimationImageSource, List<AnimationImage>> imagesToUpdate: allImages.entrySet())
    {
      newImages.addAll(resyncModelWithFile(model, undoManager, imagesToUpdate.getKey(), imagesToUpdate.getValue()));
    }
    return newImages;
  }

  
  /**
   * Reloads just one source; loadAllImageFiles always puts an entry for it, so images.get(src) is
   * never null.
   */
  public static List<AnimationImage> resyncModelWithFile(AnimationModel model, UndoManager undoManager, AnimationImageSource src)
  {
    Map<AnimationImageSource, List<AnimationImage>> images = loadAllImageFiles(Arrays.asList(src));
    return resyncModelWithFile(model, undoManager, src, images.get(src));
  }
  
  /**
   * We want to try to have some intelligent matching between loaded images and existing images so we can
   * update any scenes
   * 
   * @return list of images that changed or were added
   */
  public static List<AnimationImage> resyncModelWithFile(AnimationModel model, UndoManager undoManager, AnimationImageSource imgSrc, List<AnimationImage> newImages)
  {
    // A snapshot taken before the source is changed below, so the matching works on the original
    // set.
    List<AnimationImage> oldImages = new ArrayList<>(imgSrc.getImages());
    Map<AnimationImage, AnimationImage> mapping = findMappingToNewImages(oldImages, newImages);
    
    // Old images left unmatched lose their file counterpart; new images left unmatched are genuine
    // additions.
    Set<AnimationImage> unusedLocalImages = new HashSet<>(oldImages);
    Set<AnimationImage> unusedNewImages = new HashSet<>(newImages);
    for (Map.Entry<AnimationImage, AnimationImage> oldNewMapping: mapping.entrySet())
    {
      unusedLocalImages.remove(oldNewMapping.getKey());
      unusedNewImages.remove(oldNewMapping.getValue());
    }
    
    List<AnimationImage> changedImages = new ArrayList<>();
    for (Map.Entry<AnimationImage, AnimationImage> oldNewMapping: mapping.entrySet())
    {
      // A changed image is replaced in the model and, when there is an undo manager, in the undo
      // history, so undo steps refer to the new object. Undo history is skipped when undoManager
      // is null.
      if (oldNewMapping.getKey().isChangedFrom(oldNewMapping.getValue()))
      {
        model.replaceImage(imgSrc, oldNewMapping.getKey(), oldNewMapping.getValue());
        if (undoManager != null)
          undoManager.updateImage(oldNewMapping.getKey(), oldNewMapping.getValue());
        oldNewMapping.getValue().isUnsynced = false;
        changedImages.add(oldNewMapping.getValue());
      }
      else
      {
        // Unchanged images keep the old image, which is now in sync again
        oldNewMapping.getKey().isUnsynced = false;
      }
    }
    
    // Deal with any images that were in the old image set that weren't used at all anymore
    // Mark them as unsynced, so that the UI knows to deal with this
    for (AnimationImage oldUnused: unusedLocalImages)
    {
      // Unmatched old images stay in the source and in any layers that use them; they are only
      // flagged.
      oldUnused.isUnsynced = true;
    }
    
    // Example: with old images {A, B} and new images {A2, C}, where A matches a changed A2, the
    // result is [A2, C] and B is marked unsynced.
    imgSrc.addAllImages(unusedNewImages);
    changedImages.addAll(unusedNewImages);
    return changedImages;
  }
  
  /**
   * Tries to match up images when given an old set of images and a
   * new set
   */
  private static Map<AnimationImage, AnimationImage> findMappingToNewImages(Collection<AnimationImage> oldImagesCol, Collection<AnimationImage> newImagesCol)
  {
    // Matches in three passes of falling priority. A matched new image is removed so it is never
    // used twice, and in each pass the first candidate in list order wins.
    Map<AnimationImage, AnimationImage> mapping = new HashMap<>();
    List<AnimationImage> newImagesToMatch = new ArrayList<>(newImagesCol);
    List<AnimationImage> oldImagesToMatch = new ArrayList<>(oldImagesCol);
    
    // First priority is to find old images and new images that have the same
    // non-empty layerString
    for (AnimationImage oldImg: oldImagesToMatch)
    {
      // layerString is expected to be non-null here, since isEmpty is called on it; empty strings
      // never match in this pass.
      if (oldImg.layerString.isEmpty())
        continue;
      
      AnimationImage matchImg = null;
      for (AnimationImage img: newImagesToMatch)
      {
        if (oldImg.layerString.equals(img.layerString))
        {
          matchImg = img;
          break;
        }
      }
      if (matchImg != null)
      {
        mapping.put(oldImg, matchImg);
        newImagesToMatch.remove(matchImg);
      }
    }
    // Matched old images are dropped so the later, weaker passes cannot map them again.
    oldImagesToMatch.removeAll(mapping.keySet());

    // Second priority is to find an exactly matching unmapped image
    for (AnimationImage oldImg: oldImagesToMatch)
    {
      AnimationImage matchImg = null;
      for (AnimationImage img: newImagesToMatch)
      {
        // Requires the same size and identical pixels, for example a layer that was renamed but
        // not redrawn.
        if (oldImg.width == img.width && oldImg.height == img.height &&
            Arrays.equals(oldImg.data, img.data))
        {
          matchImg = img;
          break;
        }
      }
      if (matchImg != null)
      {
        mapping.put(oldImg, matchImg);
        newImagesToMatch.remove(matchImg);
      }
    }
    oldImagesToMatch.removeAll(mapping.keySet());

    // Third priority is unmapped images without a layerString that have the same layer index
    for (AnimationImage oldImg: oldImagesToMatch)
    {
      // Index matching is tried only when both the old and the new image lack a layerString, so
      // two named layers are never paired by index alone; such a pair can still differ in pixels
      // and then counts as changed.
      if (!oldImg.layerString.isEmpty())
        continue;
      
      AnimationImage matchImg = null;
      for (AnimationImage img: newImagesToMatch)
      {
        if (img.layerString.isEmpty() && oldImg.layerIndex == img.layerIndex)
        {
          matchImg = img;
          break;
        }
      }
      if (matchImg != null)
      {
        mapping.put(oldImg, matchImg);
        newImagesToMatch.remove(matchImg);
      }
    }
    
    return mapping;
  }
}
