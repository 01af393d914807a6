/*
 * Turns an image file into an AnimationImageSource holding one AnimationImage of ARGB pixels per
 * picture. loadImages opens the file as an ImageIO stream and first offers it to the readers in
 * readerFactories through tryInternalReaderLoad. For Photoshop files, loadPsd walks the layer
 * metadata to name each layer by its group path and keep its offset. A null result from that path
 * sends loadImages to the first standard ImageIO reader, which loads each image at offset zero.
 * Every picture passes through addBufferedImage, which copies its pixels and ties it back to the
 * source.
 */
package com.seldevel.my2iu.animcompanion;

import com.twelvemonkeys.imageio.plugins.psd.PSDImageReaderSpi;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationImageSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageLoader
{
    /**
     * Readers tried, in order, before the standard ImageIO lookup; the constructor registers only
     * the PSD reader.
     */
    List<ImageReaderSpi> readerFactories = new ArrayList<>();
    
    public ImageLoader()
    {
        readerFactories.add(new PSDImageReaderSpi());
    }
    
    private List<AnimationImage> loadPsd(AnimationImageSource item, String fileName, ImageReader reader) throws IOException
    {
        List<AnimationImage> images = new ArrayList<>();
        IIOMetadata metadata = reader.getImageMetadata(0);
        IIOMetadataNode tree = (IIOMetadataNode)metadata.getAsTree("com_twelvemonkeys_imageio_psd_image_1.0");
        // Layer info is used only when exactly one Layers element exists; otherwise every image in
        // the file is read plainly.
        NodeList layersList = tree.getElementsByTagName("Layers");
        if (layersList.getLength() == 1)
        {
            NodeList layers = ((Element)layersList.item(0)).getChildNodes();
            List<String> layerStack = new ArrayList<String>();
            // Walks the child nodes from last to first. A group node pushes its name and a node
            // named "</Layer group>" pops the latest, so each pixel layer met in between gets a
            // slash path, such as "Body/Arm/Hand" for stack [Body, Arm] and layer Hand. The image
            // for child n is read at index n + 1, and images is reversed afterwards to restore
            // child order.
            for (int n = layers.getLength() - 1; n >= 0; n--)
            {
                if (layers.item(n).getNodeType() != Node.ELEMENT_NODE) continue;
                Element layerNode = (Element)layers.item(n);
                // Nodes flagged pixelDataIrrelevant carry no picture and only open or close
                // groups.
                if ("true".equals(layerNode.getAttribute("pixelDataIrrelevant")))
                {
                    if ("</Layer group>".equals(layerNode.getAttribute("name")))
                        layerStack.remove(layerStack.size() - 1);
                    else if ("true".equals(layerNode.getAttribute("group")))
                        layerStack.add(layerNode.getAttribute("name"));
                    continue;
                }
                // A missing left or top attribute leaves that offset at zero.
                int offsetX = 0;
                int offsetY = 0;
                if (layerNode.hasAttribute("left")) offsetX = Integer.parseInt(layerNode.getAttribute("left"));
                if (layerNode.hasAttribute("top")) offsetY = Integer.parseInt(layerNode.getAttribute("top"));
                String layerString = "";
                for (String layer : layerStack) layerString += layer + "/";
                layerString += layerNode.getAttribute("name");
                AnimationImage imgData = addBufferedImage(reader.read(n + 1), item, layerString, n + 1, offsetX, offsetY);
                if (imgData != null) images.add(imgData);
            }
            Collections.reverse(images);
        }
        else
        {
            // Couldn't find layer info, so just load every image
            final int numImages = reader.getNumImages(true);
            // Fallback images get index n, a null layer string and zero offsets.
            for (int n = 0; n < numImages; n++)
            {
                metadata = reader.getImageMetadata(n);
                AnimationImage imgData = addBufferedImage(reader.read(n), item, null, n, 0, 0);
                if (imgData != null) images.add(imgData);
            }
        }
        return images;
    }

    private AnimationImage addBufferedImage(BufferedImage img, AnimationImageSource item, String layerString, int layerIdx, int offsetX, int offsetY)
    {
        // A null image yields null, which the loops in loadPsd drop before adding.
        if (img == null) return null;
        int width = img.getWidth();
        int height = img.getHeight();
        // getRGB fills the array row by row with one packed ARGB int per pixel, so pixel (x, y)
        // sits at y * width + x; a 3 by 2 image gives 6 ints, with pixel (2, 1) at index 5.
        int[] imgData = new int[width * height];
        img.getRGB(0, 0, width, height, imgData, 0, width);
        AnimationImage imgItem = new AnimationImage();
        imgItem.data = imgData;
        imgItem.x = offsetX; imgItem.y = offsetY;
        imgItem.width = width; imgItem.height = height;
        imgItem.layerIndex = layerIdx;
        imgItem.layerString = layerString;
        imgItem.source = item;
        return imgItem;
    }
    
    public List<AnimationImage> tryInternalReaderLoad(ImageInputStream iis, AnimationImageSource item, File file) throws IOException
    {
        // Try the internal list of image readers first
        ImageReader reader = null;
        // ImageReaderSpi.canDecodeInput is expected to leave the stream position unchanged, so the
        // same stream can still be read by the chosen reader or, on fallback, by the standard
        // readers.
        for (ImageReaderSpi readerSpi : readerFactories)
        {
            if (readerSpi.canDecodeInput(iis))
            {
                reader = readerSpi.createReaderInstance();
                break;
            }
        }
        // null tells loadImages to try the standard ImageIO readers instead.
        if (reader == null) return null;
        reader.setInput(iis);

        if (reader.getFormatName().equals("psd"))
        {
            return loadPsd(item, file.getCanonicalPath(), reader);
        }
        else
        {
            // No other custom readers yet, so just fall-back on any other
            // formats that the standard reader might pick up
            return null;
        }
    }
    
    public AnimationImageSource loadImages(File file) throws IOException
    {
        AnimationImageSource item = new AnimationImageSource(file.getCanonicalPath(), true);
        // try-with-resources closes the stream whichever loading path runs or throws; ImageIO
        // returns null when it cannot make a stream for the file.
        try (ImageInputStream iis = ImageIO.createImageInputStream(file))
        {
            if (iis == null) throw new IOException("Could not decode the file");
            
            List<AnimationImage> images = tryInternalReaderLoad(iis, item, file);
            if (images == null)
            {
                // Couldn't load with internal/custom loaders, so try a standard loading method
                Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
                if (readers.hasNext())
                {
                    images = new ArrayList<>();
                    // Only the first reader ImageIO offers is tried; its images get an empty layer
                    // string rather than null, and zero offsets.
                    ImageReader reader = readers.next();
                    reader.setInput(iis);
                    final int numImages = reader.getNumImages(true);
                    for (int n = 0; n < numImages; n++)
                    {
                        images.add(addBufferedImage(reader.read(n), item, "", n, 0, 0));
                    }
                    item.addAllImages(images);
                    return item;
                }
                else
                    throw new IOException("Could not decode the file");
            }
            else
            {
                item.addAllImages(images);
                return item;
            }
        }
    }
}
