import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.Test;

// *** Un test par fonction : démarrage, clic, champs, Stop, redessin.
//     Les champs AWT demandent un affichage (xvfb-run).

public class sp2runTest {

// OUTILS

    // clic sur l'image ; le thread de calcul vide lcalc en finissant
    static void clic(sp2run p, int x, int y) {
        // Setting a non-empty text first keeps attendre from returning before the computing thread
        // has even started.
        p.lcalc.setText("?");
        p.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
    }

    static void attendre(sp2run p) throws InterruptedException {     // attente bornée de la fin du thread
        // The wait is bounded at 6000 × 10 ms, one minute; the assertion fails if the label is
        // still not empty.
        for (int t=0; t<6000 && p.lcalc.getText().length()>0; t++) Thread.sleep(10);
        assertEquals("", p.lcalc.getText());
    }

    static BufferedImage dessin(sp2run p, int largeur, int hauteur) {
        p.setSize(largeur, hauteur);
        BufferedImage img=new BufferedImage(largeur, hauteur, BufferedImage.TYPE_INT_RGB);
        p.paint(img.getGraphics());
        return img;
    }

    static boolean blanc(BufferedImage img, int x, int y) { return img.getRGB(x, y) == Color.white.getRGB(); }

    // le premier pas part de (x,y) dans la direction (dx,dy), et d'aucune autre
    static void premierPas(BufferedImage img, int x, int y, int dx, int dy, int l) {
        // Only the step at distance l along (dx,dy) may be white; the other three directions must
        // not be.
        assertTrue(blanc(img, x+dx*l, y+dy*l));
        assertTrue(!blanc(img, x-dx*l, y-dy*l) && !blanc(img, x+dy*l, y+dx*l) && !blanc(img, x-dy*l, y-dx*l));
    }

    // virage n (compté depuis 1), n = 2^a.(2b+1) : bit à 1 quand b est pair
    static void pliage(byte[] mvt, int niter) {
        // Bit k of mvt, most significant bit first, holds turn k+1, and niter iterations give
        // 2^niter − 1 turns. Turn 6 = 2·3 and 3%4 is 3, so bit 5 is 0.
        for (int k=0; k<(1<<niter)-1; k++) {
            int n=k+1;
            while (n%2 == 0) n/=2;
            assertEquals("virage "+(k+1), n%4 == 1, (mvt[k/8] & (0x80>>(k%8))) != 0);
        }
    }

// DEMARRAGE

    @Test public void demarrage() {
        sp2run.main(new String[0]);
        JFrame frame=null;
        for (Frame f : Frame.getFrames())
            if ("La symétrie perturbée v2run".equals(f.getTitle())) frame=(JFrame) f;
        assertNotNull(frame);
        try {
            assertTrue(frame.isVisible());
            assertTrue(frame.getContentPane().getComponent(0) instanceof sp2run);
        } finally { frame.dispose(); }
    }

// CLIC : calcul de la suite, dessin à partir du point cliqué

    @Test public void clic() throws InterruptedException {
        sp2run p=new sp2run();
        dessin(p, 400, 300);
        p.tor.setText("s"); p.tfn.setText("12"); p.tfl.setText("3");
        clic(p, 100, 80); attendre(p);
        assertEquals(12, p.NiterOld);
        pliage(p.mvt, 12);
        premierPas(dessin(p, 400, 300), 100, 80, 0, 1, 3);

        p.tfn.setText("5"); clic(p, 100, 80); attendre(p);      // moins : le tampon resservira
        assertEquals(5, p.NiterOld);
        p.tfn.setText("16"); clic(p, 100, 80); attendre(p);     // plus : le tampon grandit
        assertEquals(16, p.NiterOld);
        // 2^16 bits at eight per byte need 2^13 bytes.
        assertEquals(1<<13, p.mvt.length);
        pliage(p.mvt, 16);

        Thread second;                  // second clic pendant le calcul : le premier calcul s'arrête d'abord
        // The locks are released in reverse order: lcalc first, so the first computation can go on
        // and stop, then tfl, so the second click continues. Each sleep gives the threads time to
        // reach the lock.
        synchronized (p.tfl) {          // le second clic attendra à la lecture de tfl
            synchronized (p.lcalc) {    // le premier calcul attend à son premier lcalc.setText
                p.tfn.setText("20"); clic(p, 100, 80);
                (second=new Thread(() -> p.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 9, 9, 1, false)))).start();
                Thread.sleep(200);
            }
            Thread.sleep(200);
        }
        second.join();
        // This wait is bounded at six seconds.
        for (int t=0; t<600 && p.NiterOld != 20; t++) Thread.sleep(10);
        assertEquals(20, p.NiterOld);
        pliage(p.mvt, 20);
    }

// CHAMPS : valeurs invalides ignorées et réécrites

    @Test public void champs() throws InterruptedException {
        sp2run p=new sp2run();
        p.tor.setText("x"); p.tfn.setText("douze"); p.tfl.setText("-3");
        clic(p, 10, 10); attendre(p);
        assertEquals("E", p.tor.getText()); assertEquals("2", p.tfn.getText()); assertEquals("8.0", p.tfl.getText());
        p.tor.setText("n"); p.tfn.setText("0"); p.tfl.setText("trois");
        clic(p, 10, 10); attendre(p);
        assertEquals("N", p.tor.getText()); assertEquals("2", p.tfn.getText()); assertEquals("8.0", p.tfl.getText());
    }

// STOP : interrompt le calcul

    @Test public void stop() throws InterruptedException {
        sp2run p=new sp2run();
        p.tfn.setText("30");
        clic(p, 10, 10);
        for (int t=0; t<500 && !p.lcalc.getText().equals("Calcul en cours"); t++) Thread.sleep(10);
        Thread.sleep(200);      // le calcul tourne encore (30 itérations : plus d'une seconde)
        p.actionPerformed(new ActionEvent(p.btstop, ActionEvent.ACTION_PERFORMED, "Stop"));
        attendre(p);
        assertEquals(1, p.Niter);
        // After one iteration there is a single turn with its bit set, so the signed byte 0x80
        // reads -128.
        assertEquals(-128, p.mvt[0]);
    }

// REDESSIN : même image à même taille, nouveau centre après changement de taille

    @Test public void redessin() {
        sp2run p=new sp2run();
        BufferedImage a=dessin(p, 200, 200), b=dessin(p, 200, 200);
        assertArrayEquals(a.getRGB(0, 0, 200, 200, null, 0, 200), b.getRGB(0, 0, 200, 200, null, 0, 200));
        // The default drawing starts at the centre of 300×240, heading +x with a step of 8.
        premierPas(dessin(p, 300, 240), 150, 120, 1, 0, 8);
        synchronized (p.lcalc) {        // le calcul attend à son premier lcalc.setText
            p.tfn.setText("22"); clic(p, 50, 50);
            premierPas(dessin(p, 300, 240), 50, 50, 1, 0, 8);       // redessin avec la suite déjà calculée
        }
        // The loop repaints without pause while the buffer is being filled, and stops after 6000
        // draws at most.
        for (int t=0; t<6000 && p.NiterOld != 22; t++) dessin(p, 300, 240);     // redessins pendant le calcul
        pliage(p.mvt, 22);
    }
}
