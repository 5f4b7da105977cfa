import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

// *** Interface :
//     Au départ, une fenêtre JFrame est générée.
//
//     Les paramètres du programme sont entrés à travers divers champs de texte :
//	   On entre d'abord l'ORIENTATION au départ du dessin, par une lettre N, O, S ou E
//	   On entre ensuite le NOMBRE D'ITERATIONS désiré
//	   Et la LONGUEUR D'UN MOUVEMENT (élémentaire)
//
//     Chaque clic sur l'image relance le calcul et le dessin à partir du point cliqué.
//
//     Pour arrêter le calcul, cliquer sur Stop.

public class sp2run extends JPanel implements java.awt.event.MouseListener, Runnable, ActionListener {
    static final long serialVersionUID=200502L;
    int xmax, ymax;
    int Niter;
    int X0, Y0;

    int dir, Xp, Yp;
    int NiterOld;
    double l;
    double x, y;
    double ls2;
    char or;

    TextField tfn, tfl, tor, lcalc;
    /**
     * Masks bit b of a byte, most significant first (-128 is 0x80).
     */
    byte[] bits = {-128, 64, 32, 16, 8, 4, 2, 1};
    int fin;
    byte[] mvt;
    volatile boolean stop;     // lu par le thread de calcul, posé par Stop
    Thread calcul;             // thread de calcul lancé par le dernier clic

    Button btstop;

// CONSTRUCTION DE LA FENETRE

    public sp2run() {
       Label label2, label3;
       Font font=new Font("SansSerif",Font.PLAIN,10);

       (label3=new Label("Orientation initiale (N, S, O, E)")).setFont(font);
       label3.setBackground(Color.black);
       label3.setForeground(Color.white);
       add(label3);

       tor=new TextField("E",1);
       tor.setFont(font);
       add(tor);
       or='E';
       dir=2;

       (label2=new Label("Itérations : ")).setFont(font);
       label2.setBackground(Color.black);
       label2.setForeground(Color.white);
       add(label2);

       tfn=new TextField("2",10);
       tfn.setFont(font);
       add(tfn);
       NiterOld=2;
       Niter=2;

       mvt=new byte[1];
       // Order-2 sequence "110", the same as run builds from order 1.
       mvt[0]=-64;

       (label2=new Label("Longueur d'un pas (en pixels)")).setFont(font);
       label2.setBackground(Color.black);
       label2.setForeground(Color.white);
       add(label2);
       tfl=new TextField("8.0",10);
       tfl.setFont(font);
       add(tfl);
       l=8.; ls2=l/2;

       lcalc=new TextField("",20);
       lcalc.setFont(font);
       lcalc.setBackground(Color.black);
       lcalc.setForeground(Color.white);
       add(lcalc);

       addMouseListener(this);

       btstop=new Button("Stop");
       btstop.addActionListener(this);
       btstop.setFont(font);
       add(btstop);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btstop) stop=true;
    }

// FONCTIONS AUXILIAIRES

    public void avance(Graphics g, double L) {   // trace un segment de (Xp,Yp) vers (x,y)
        // dir counts eighths of a turn clockwise from N (0 N, 2 E, 4 S, 6 O). Odd values move
        // diagonally, so both switches apply.
        switch (dir) {
            case 0:
            case 1:
            case 7:  y=y-L;  break;
            case 3:
            case 4:
            case 5:  y=y+L;  break;
        }
        switch(dir) {
            case 1:
            case 2:
            case 3:  x=x+L;  break;
            case 5:
            case 6:
            case 7:  x=x-L;  break;
        }
        int xi=(int) x, yi=(int) y;
        // Moves that round to the same pixel are not drawn, and Xp/Yp keep the last pixel drawn.
        if ((xi != Xp)||(yi != Yp)) {
            g.drawLine(Xp, Yp, xi, yi);
            Xp=xi; Yp=yi;
        }
    }

    public void trace(Graphics g) {         // trace la suite à remplir
        int i, k, b, dirp, fin;
        // This fin hides the field used by run.
        avance(g,l); i=0; b=0; fin=(1<<NiterOld)-1;
        for (k=0; k<fin; k++) {
            // A 0 bit turns clockwise by 45° twice and a 1 bit turns the other way (7 is -1 modulo
            // 8). Each bit therefore makes a right angle cut by a half-length diagonal.
            dirp = ((mvt[i] & bits[b]) == 0) ? 1 : 7;
            avance(g,l); dir = (dir + dirp) & 7;
            avance(g,ls2); dir = (dir + dirp) & 7;
            avance(g,l); b++; if (b >= 8) {b=0; i++;}
        }
        avance(g,l);
     }

// CONTROLE DU DESSIN

    private int dimbyte(int Niter){
		// Bytes needed for 2^Niter-1 bits: Niter=5 gives 31 bits in 4 bytes.
		if(Niter<=3){return(1);}
		else{
			return(1<<(Niter-3));
		}
	}

// THREAD

    public void run() {
        int pos, dimb, lmvt;

        lcalc.setText("Calcul en cours");
        // A lower order needs no work, because its sequence is a prefix of the stored one.
        if (Niter > NiterOld) {
            lcalc.setText("Calcul en cours");
            dimb=dimbyte(Niter);
            lmvt=mvt.length;
            int lancien=dimbyte(NiterOld);

            if (dimb > lmvt) {
                byte[] m2=new byte[dimb];
                System.arraycopy(mvt,0,m2,0,lancien);
                mvt=m2;
            }
            for(int k=NiterOld;k<Niter;k++){
                // An order-k sequence holds 2^k-1 bits, and the next holds 2^(k+1)-1, so pos is
                // its last index.
                fin=(1<<k)-1; pos=(2<<k)-2;
                int i=0, b=0, ipos=pos/8, bpos=pos % 8;
                for(int j=0;j<fin;j++){
                    // The old bits are written complemented and in reverse order, from pos
                    // downward. Bits are only ever set, because new bytes start at zero. Starting
                    // from "1", k=1 writes nothing at index 2, then the middle bit gives "110",
                    // which is -64.
                    if ((mvt[i] & bits[b])==0) { mvt[ipos] |= bits[bpos]; }
                    if (++b>=8) {b=0; i++;}
                    if (--bpos<0) {bpos=7; ipos--;}
                    if (stop) break;
                }
                if (stop) break;
                // After fin steps, ipos and bpos point at index 2^k-1, the middle bit, which is
                // always 1.
                mvt[ipos] |= bits[bpos];
            }
        }

        // A stopped run leaves a partial sequence, so falling back to order 1 ("1") lets the next
        // run rebuild from there.
        if (stop){ Niter=1; mvt[0]=-128; }
        NiterOld=Niter;
        lcalc.setText("");
        if (!stop) repaint();
    }

// AFFICHAGE RAFRAICHI

    public void update(Graphics g) { paint(g); }

    public void paint(Graphics g) {

       // The origin returns to the centre only when the size changes; otherwise the clicked point
       // is kept.
       if(xmax != this.getWidth()||ymax != this.getHeight()){
		   xmax=this.getWidth(); ymax=this.getHeight();
		   X0=xmax/2;
		   Y0=ymax/2;
       }
// X0, Y0 étant les coordonnées du point à partir duquel la construction commence

       x=Xp=X0;
       y=Yp=Y0;
       dir=2*"NESO".indexOf(or);    // chaque dessin part de l'orientation en vigueur

       g.setColor(Color.black);
       g.fillRect(0,0,xmax,ymax);
       g.setColor(Color.white);

// Dessin :
       lcalc.setText("Dessin en cours");       
       trace(g);
       lcalc.setText("");
     }

// RECUPERATION DES VALEURS DES CHAMPS DE TEXTE
// REMISE A ZERO DU DESSIN

    public void mousePressed(MouseEvent e) {
       stop=true;
       // Waiting here keeps two threads from writing mvt, Niter and NiterOld at once.
       try { if (calcul!=null) calcul.join(); }     // le calcul précédent s'arrête avant tout
       catch (InterruptedException ie) {}

// ORIENTATION 
       String t=tor.getText().toUpperCase();
       if (t.length()>0) {
          char c=t.charAt(0);
          // or only ever holds N, S, O or E, so the indexOf below is never -1.
          if ("NSOE".indexOf(c)!=-1) or=c;
       }
       tor.setText(Character.toString(or));
       dir=2*"NESO".indexOf(or);    // N=0 E=2 S=4 O=6

// ITERATIONS
        try {
          int k=Integer.parseInt(tfn.getText());
          if (k>0) Niter=k;
        }
        catch (NumberFormatException nfe) {}
// les valeurs de Niter <= 0 sont ignorées
        tfn.setText(Integer.toString(Niter));

// LONGUEUR DU PAS
        try {
          double r=Double.parseDouble(tfl.getText());
          if (r>0.) l=r;
        }
        catch (NumberFormatException nfe) {}
// les valeurs de l <= 0 sont ignorées
        tfl.setText(Double.toString(l));

        ls2=l/2.;

// LANCEMENT DU THREAD DE CALCUL
       X0=e.getX(); Y0=e.getY(); 
       stop=false;
       (calcul=new Thread(this)).start();
     }

    public void mouseReleased(MouseEvent e) {}    
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    
// MAIN INITIALISATION FENETRE

    public static void main(String[] arg) {
      int xmax=1000, ymax=1000;
      sp2run panel = new sp2run();
      JFrame frame = new JFrame("La symétrie perturbée v2run");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.add(panel);
      frame.setSize(xmax, ymax);
      frame.setVisible(true);
    }
}
