package renmenia.swingui;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Factory used to retrieve images.
 *
 */
public class ImageFactory
{
    public static final ImageIcon ICONE_LOGICIEL        = new ImageIcon(ImageFactory.class.getResource("/images/icone_Grad.png"));

    /**
     * Scaled (Size Adaptable) image.
     *
     * @param url : image url.
     * @param maxW : maximum width.
     * @param maxH : maximum height.
     * @param imgSoft : true to load the image from the classpath, false from a file path.
     * @return scaled image, or null if the classpath resource is missing.
     */
    public static ImageIcon getScaledImage(String url, int maxW, int maxH, boolean imgSoft)
    {
        ImageIcon imageBase;
        if(imgSoft)
        {
            // A missing classpath resource yields null rather than an icon.
            if(ImageFactory.class.getResource(url)==null)
                return null;
            imageBase = new ImageIcon(ImageFactory.class.getResource(url));
        }
        else
        {
            imageBase = new ImageIcon(url);
        }
        return getScaledImage(imageBase,maxW, maxH);
    }

    /**
     * Scaled (Size Adaptable) image.
     *
     * @param imageBase : ImageIcon
     * @param maxW : maximum width.
     * @param maxH : maximum height.
     * @return scaled image.
     */
    public static ImageIcon getScaledImage(ImageIcon imageBase, int maxW, int maxH)
    {
        // Fits inside maxW x maxH, keeping the aspect ratio. For example, 1000x800 into 750x400
        // first gives height 600, which is over 400, so the result is 400 high and 500 wide.
        int wImage = maxW;
        int hImage = Math.round(maxW / (float) imageBase.getIconWidth() * imageBase.getIconHeight());
        if(hImage>maxH)
        {
            hImage = maxH;
            wImage = Math.round(maxH / (float)imageBase.getIconHeight() * imageBase.getIconWidth());
        }
        return new ImageIcon(imageBase.getImage().getScaledInstance(wImage, hImage, Image.SCALE_SMOOTH));
    }
}
