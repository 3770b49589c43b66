/*
 * Calls the popup's Swing helpers directly, without the launcher: ImageFactory scaling, the
 * welcome panel's focus policy and the double progress bar card.
 */
package renmenia.swingui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

/**
 * Rules beneath the popup: image scaling, focus order and the progress card.
 */
class SwingRulesTest
{
    static final String SPLASH = "/images/splash/image_chargement.png";

    @Test
    void scaledImageFitsInsideAndKeepsTheRatio()
    {
        // Both boxes give 375 × 200: in 375 × 400 the width bounds, in 750 × 200 the height
        // bounds, so the ratio is kept either way.
        ImageIcon widthBound = ImageFactory.getScaledImage(SPLASH, 375, 400, true);
        assertEquals(375, widthBound.getIconWidth());
        assertEquals(200, widthBound.getIconHeight());
        ImageIcon heightBound = ImageFactory.getScaledImage(SPLASH, 750, 200, true);
        assertEquals(375, heightBound.getIconWidth());
        assertEquals(200, heightBound.getIconHeight());
        // A missing resource gives null rather than an exception.
        assertNull(ImageFactory.getScaledImage("/images/missing.png", 750, 400, true));
    }

    @Test
    void focusWrapsAtBothEnds()
    {
        JButton online = new JButton();
        JButton offline = new JButton();
        JPanelWelcomeWithOffline.MyOwnFocusTraversalPolicy policy =
                new JPanelWelcomeWithOffline.MyOwnFocusTraversalPolicy(new ArrayList<Component>(List.of(online, offline)));
        // With two buttons, after the last comes the first and before the first comes the last;
        // the container argument may be null.
        assertEquals(offline, policy.getComponentAfter(null, online));
        assertEquals(online, policy.getComponentAfter(null, offline));
        assertEquals(offline, policy.getComponentBefore(null, online));
        assertEquals(online, policy.getComponentBefore(null, offline));
    }

    @Test
    void setValueGeneralDrivesTheGeneralBarAndShowsTheRunningMessage()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("i18n.bundle");
        JPanelDoubleProgressBar card = new JPanelDoubleProgressBar(bundle);
        card.setValueGeneral(42);
        Container panel = (Container) card.getComponent(0);
        // Components 1, 2 and 3 of the inner panel are the message label, the general bar and a
        // second bar that setValueGeneral leaves at 0.
        assertEquals(bundle.getString("popup.progress.message.running") + " ...", ((JLabel) panel.getComponent(1)).getText());
        assertEquals(42, ((JProgressBar) panel.getComponent(2)).getValue());
        assertEquals(0, ((JProgressBar) panel.getComponent(3)).getValue());
    }
}
