/*
 * Keeps a browser image element for each AnimationImage and builds thumbnails from those elements.
 * createImages turns raw pixels into data URLs on AnimCompanion.backgroundExecutor and builds the
 * image elements on the JavaFX application thread with Platform.runLater. It then waits on a latch
 * until each element has loaded or failed, and runs the image creation listeners on the
 * application thread. uiImages is read and written only while holding this object's lock, because
 * it is filled from the application thread while other callers query it.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;

import elemental.dom.Document;
import elemental.html.CanvasElement;
import elemental.html.CanvasRenderingContext2D;
import elemental.html.ImageElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

import org.solneren.my2iu.gradients.elemental.WindowFrame;

public class ImagesForUi
{
    private WindowFrame util;
    private Document doc;
    private Map<AnimationImage, ImageElement> uiImages = new HashMap<>();

    /**
     * Run once after each non-empty batch from createImages has finished; adding and removing hold
     * this object's lock.
     */
    List<Runnable> imageCreationListeners = new ArrayList<>();
    
    public ImagesForUi(WindowFrame util)
    {
        this.util = util;
        this.doc = util.getDocument();
    }
    
    public synchronized boolean hasImage(AnimationImage img)
    {
        return uiImages.containsKey(img);
    }
    
    public synchronized ImageElement getImage(AnimationImage img)
    {
        return uiImages.get(img);
    }
    
    public String createThumbnailImageString(AnimationSequence sequence, AnimationFrame frame, int size)
    {
        // The thumbnail keeps the sequence's aspect ratio with its longer side at size: a 200 by
        // 100 sequence at size 64 gives scale 0.32 and a 64 by 32 canvas, with the casts dropping
        // any fraction.
        double scale = Math.min(size / (double)sequence.getWidth(), size / (double)sequence.getHeight());
        int canvasWidth = (int)(scale * sequence.getWidth());
        int canvasHeight = (int)(scale * sequence.getHeight());
        CanvasElement canvas = doc.createCanvasElement();
        canvas.setWidth(canvasWidth);
        canvas.setHeight(canvasHeight);
        CanvasRenderingContext2D canvasContext = (CanvasRenderingContext2D)canvas.getContext("2d");
        // save, together with the restore in finally, undoes the scale even when drawing throws.
        canvasContext.save();
        try
        {
            canvasContext.scale((float)scale, (float)scale);
            AnimationUi.drawAnimationOnCanvas(canvasContext, frame, this);
        }
        finally
        {
            canvasContext.restore();
        }
        return canvas.toDataURL("image/png");
    }
    
    public void createImages(final AnimationModel model, 
            List<AnimationImage> images)
    {
        // An empty list returns at once, so no listeners run for it.
        if (images.isEmpty()) return;
        // The copy keeps later changes to the caller's list from affecting this batch. It holds
        // each image once, as the map below does, so the latch counts one load per map entry.
        final List<AnimationImage> imagesToCreate = new ArrayList<>(new LinkedHashSet<>(images));
        // First create data image strings in a background thread
        AnimCompanion.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run()
            {
                final Map<AnimationImage, String> dataImages = new HashMap<>();
                // The latch starts at the number of distinct images; each image counts it down
                // once, either when its element finishes loading or when creating the element
                // throws.
                final CountDownLatch doneSignal = new CountDownLatch(imagesToCreate.size()); 
                for (AnimationImage img : imagesToCreate)
                {
                    String dataUrl = dataImageFromRawData(img.data, img.width, img.height);
                    dataImages.put(img, dataUrl);
                }
                // Then convert the image strings into real images on an
                // application thread
                Platform.runLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        for (Map.Entry<AnimationImage, String> image : dataImages.entrySet())
                        {
                            // TODO: If the image doesn't load, still signal the countdown latch
                            try {
                                ImageElement uiImage = imageFromDataUrl(image.getValue(),
                                        new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                doneSignal.countDown();
                                            }
                                        });
                                synchronized(ImagesForUi.this)
                                {
                                    // The element is stored as soon as it is created, before its
                                    // load callback, so hasImage can report true for an image that
                                    // is still loading.
                                    uiImages.put(image.getKey(), uiImage);
                                }
                            } catch (Throwable t)
                            {
                                doneSignal.countDown();
                            }
                        }
                    }
                });
                // Notify any listeners once all of the images are loaded
                try {
                    // The background thread blocks here until every image is done; an interrupt
                    // ends the wait early, and the listeners are still scheduled.
                    doneSignal.await();
                } catch (InterruptedException e) {}
                Platform.runLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        try {
                            for (Runnable listener : imageCreationListeners)
                            {
                                listener.run();
                            }
                        } catch (Throwable t) {
                            // An error from a listener is reported with the model and then
                            // rethrown, and later listeners in the list do not run.
                            AnimCompanion.showErrorReport(t, model);
                            throw t;
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Pixel encoding and element creation are both delegated to the WindowFrame.
     */
    private String dataImageFromRawData(int[] data, int width, int height)
    {
        return util.imageUrlFromRawDataJava(data, width, height);
    }

    private ImageElement imageFromDataUrl(String dataUrl, Runnable onLoaded)
    {
        return util.imageFromDataUrl(dataUrl, onLoaded);
    }

    public synchronized void addImageCreationListener(Runnable listener)
    {
        imageCreationListeners.add(listener);
    }

    public synchronized void removeImageCreationListener(Runnable listener)
    {
        imageCreationListeners.remove(listener);
    }
}
